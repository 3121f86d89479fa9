// Stand-in for the engine's com.ixledex.opengl.helper.LoaderGL: runs loading work with a GL context; here
// the given API is the context, so the action runs at once on the calling thread.
package com.ixledex.opengl.helper;

import com.ixledex.opengl.IGLApi;

public final class LoaderGL
{
    private LoaderGL()
    {
    }

    public static void loadInGLContext(IGLApi api, GLAction action)
    {
        action.run(api);
    }
}
