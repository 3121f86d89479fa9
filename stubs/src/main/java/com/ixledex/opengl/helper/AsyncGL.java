// Stand-in for the engine's com.ixledex.opengl.helper.AsyncGL: a queue of GL actions posted from any thread
// and run, in order, by the render thread at its next update.
package com.ixledex.opengl.helper;

import com.ixledex.opengl.IGLApi;

import java.util.concurrent.ConcurrentLinkedQueue;

public class AsyncGL
{
    private final ConcurrentLinkedQueue<GLAction> actions = new ConcurrentLinkedQueue<>();

    public void runInGLContext(GLAction action)
    {
        actions.add(action);
    }

    public void update(IGLApi api)
    {
        GLAction action;
        while ((action = actions.poll()) != null) action.run(api);
    }
}
