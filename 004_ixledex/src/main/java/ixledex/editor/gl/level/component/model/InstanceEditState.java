/*
 * Holds the panel's choice: a model asset or a scene node to duplicate. copy and clone return a
 * shallow copy holding the same two references.
 */
package ixledex.editor.gl.level.component.model;

import app.SceneNode;
import app.ModelAsset2;

public final class InstanceEditState
{
    public ModelAsset2 model;

    public SceneNode gameObject;

    public final InstanceEditState copy()
    {
        final InstanceEditState cpy = new InstanceEditState();
        cpy.model = model;
        cpy.gameObject = gameObject;
        return cpy;
    }

    final boolean hasValue()
    {
        // True when at least one of the two references is set.
        return !(model == null && gameObject == null);
    }

    @Override
    public final Object clone() throws CloneNotSupportedException
    {
        return copy();
    }
}
