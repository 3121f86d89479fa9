// Stand-in for the engine's com.ixledex.gamekit.component.ModelComponent: a model instance drawn for a game object.
package com.ixledex.gamekit.component;

import com.ixledex.gamekit.annotation.SerializableField;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.visibility.ICullableNode;
import com.ixledex.visibility.IVolume;

public class ModelComponent extends RenderableComponent
{
    @SerializableField("Model")
    public ModelInstance modelInstance;

    /** The model instance is the node culled and drawn, once there is one. */
    @Override
    public ICullableNode getRenderable()
    {
        return modelInstance != null ? modelInstance : super.getRenderable();
    }

    /** The volume of the instance's model once loaded. */
    @Override
    public IVolume<?> getVolume(int options)
    {
        Model model = modelInstance == null ? null : modelInstance.getModelIfLoaded();
        return model == null ? null : model.getVolume(options);
    }
}
