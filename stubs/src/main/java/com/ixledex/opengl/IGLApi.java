// Stand-in for the engine's com.ixledex.opengl.IGLApi: the graphics API handed to scenes and renderers; here it reaches a GL that draws nothing.
package com.ixledex.opengl;

import com.ixledex.scene.ISceneTarget;

public interface IGLApi
{
    IGL getGL();

    ISceneTarget getSceneTarget();
}
