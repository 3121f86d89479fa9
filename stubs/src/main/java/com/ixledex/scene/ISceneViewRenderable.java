// Stand-in for the engine's com.ixledex.scene.ISceneViewRenderable: what a scene view draws each frame.
package com.ixledex.scene;

import com.ixledex.opengl.IGLApi;

public interface ISceneViewRenderable
{
    void render(IGLApi api, SceneView view);
}
