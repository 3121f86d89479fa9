// Stand-in for the engine's com.ixledex.gamekit.component.RenderableComponent: the drawn part of a game object,
// giving the cullable node the scene culls and draws.
package com.ixledex.gamekit.component;

import com.ixledex.gamekit.GameObject;
import com.ixledex.math.Mat4x4;
import com.ixledex.visibility.ICullable;
import com.ixledex.visibility.ICullableNode;
import com.ixledex.visibility.IVolume;

public class RenderableComponent extends ScriptComponent implements ICullable
{
    private boolean culled;

    /** The node to cull and draw: always visible, its matrix relative to the game object the identity, its volume this component's. */
    public ICullableNode getRenderable()
    {
        return new ICullableNode()
        {
            @Override
            public boolean isVisible()
            {
                return true;
            }

            @Override
            public Mat4x4 getMatrix(Mat4x4 dest)
            {
                return dest.setIdentity();
            }

            @Override
            public void setCulled(boolean c)
            {
                culled = c;
            }

            @Override
            public boolean isCulled()
            {
                return culled;
            }

            @Override
            public IVolume<?> getVolume(int options)
            {
                return RenderableComponent.this.getVolume(options);
            }
        };
    }

    @Override
    public void setCulled(boolean culled)
    {
        this.culled = culled;
    }

    public boolean isCulled()
    {
        return culled;
    }

    @Override
    public IVolume<?> getVolume(int options)
    {
        return null;
    }
}
