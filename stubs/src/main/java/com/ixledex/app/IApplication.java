// Stand-in for the engine's com.ixledex.app.IApplication: an application window running a scene.
package com.ixledex.app;

import com.ixledex.math.Point;
import com.ixledex.math.Size;
import com.ixledex.scene.ISceneTarget;

public interface IApplication
{
    /** Runs the scene's frame loop on the calling thread until exit() or destroy() is called. */
    void run();

    /** Ends the frame loop; the settings' closing hooks run. */
    void exit();

    /** Closes the window; the same as exit() here, as there is no window. */
    void destroy();

    ISceneTarget getSceneTarget();

    void setTitle(String title);

    String getTitle();

    FullscreenMode getFullscreenMode();

    void setFullscreenMode(FullscreenMode mode);

    Size getAppSize();

    void setAppSize(Size size);

    Point getAppLocation();

    void setAppLocation(Point location);
}
