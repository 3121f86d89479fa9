// Stand-in for the engine's com.ixledex.gamekit.util.PhysicRenderer: draws collision objects and shapes for
// debugging (nothing is drawn).
package com.ixledex.gamekit.util;

import com.ixledex.light.Lights;
import com.ixledex.math.Mat4x4;
import com.ixledex.opengl.IGLApi;
import com.ixledex.physics.CollisionObject;
import com.ixledex.physics.CollisionShape;
import com.ixledex.renderer.RenderState;
import com.ixledex.renderer.Renderer;

public class PhysicRenderer
{
    private final boolean shaded;
    private final Object resources;

    /** resources: the asset resources the drawing materials come from. */
    public PhysicRenderer(boolean shaded, Object resources)
    {
        this.shaded = shaded;
        this.resources = resources;
    }

    public void drawCollisionObjectDebug(Renderer renderer, CollisionObject object, RenderState state, boolean wire, float alpha, Lights<?> lights, boolean depthTest)
    {
    }

    public void drawCollisionShapeDebug(Renderer renderer, CollisionShape shape, Mat4x4 matrix, RenderState state, boolean wire, Lights<?> lights, boolean filled, boolean depthTest)
    {
    }

    public void destroy(IGLApi api)
    {
    }
}
