// Stand-in for the engine's com.ixledex.pipeline.IPipelineRenderable: what a render pipeline asks to set up views
// and to draw geometry of a named type.
package com.ixledex.pipeline;

import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.Renderer;
import com.ixledex.scene.SceneView;

public interface IPipelineRenderable extends IDestroyable
{
    /** Loads the matrices of the named view type ("scene", "screen"...) into the context's stacks. */
    void getView(GLc gl, SceneView view, String type);

    void renderGeometry(Renderer renderer, SceneView view, String type);

    void renderGeometryExt(IGLApi api, SceneView view, String type);
}
