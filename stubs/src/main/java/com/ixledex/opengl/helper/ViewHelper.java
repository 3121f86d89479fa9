// Stand-in for the engine's com.ixledex.opengl.helper.ViewHelper: sets up and restores a pixel-space
// orthographic projection (drawing nothing; the GL state is not touched).
package com.ixledex.opengl.helper;

import com.ixledex.camera.Viewport;
import com.ixledex.math.Area;
import com.ixledex.opengl.IGLApi;

public final class ViewHelper
{
    private ViewHelper()
    {
    }

    public static void beginOrtho(IGLApi api, Viewport viewport)
    {
    }

    public static void beginOrtho(IGLApi api, Area area, float zNear, float zFar)
    {
    }

    public static void endOrtho(IGLApi api)
    {
    }
}
