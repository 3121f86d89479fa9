// Stand-in for the engine's com.ixledex.scene.ISceneTarget: the surface a scene is shown on (window, canvas),
// with its GL API, render loop and application.
package com.ixledex.scene;

import com.ixledex.app.IApplication;
import com.ixledex.opengl.DisplayCapabilities;
import com.ixledex.opengl.GLApiName;
import com.ixledex.opengl.IGLApi;
import com.ixledex.util.TimerSystem;

public interface ISceneTarget
{
    /** The toolkit component showing the scene. */
    interface Component
    {
        /** The AWT canvas, or null when no AWT component backs the target (always, here). */
        Object getAwtCanvas();
    }

    /** The frame loop driving the scene. */
    interface RenderLoop
    {
        TimerSystem getTimer();
    }

    Scene getScene();

    IApplication getApplication();

    IGLApi getGLApi();

    GLApiName getGLApiName();

    DisplayCapabilities getCapabilities();

    Component getComponent();

    RenderLoop getRenderLoop();
}
