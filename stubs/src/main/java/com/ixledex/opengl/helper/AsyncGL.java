// Stand-in for the engine's com.ixledex.opengl.helper.AsyncGL: a queue of GL actions posted from any thread
// and run, in order, by the render thread at its next update; one posted on the render thread runs at once.
package com.ixledex.opengl.helper;

import com.ixledex.opengl.IGLApi;

import java.util.concurrent.ConcurrentLinkedQueue;

public class AsyncGL
{
    private final ConcurrentLinkedQueue<GLAction> actions = new ConcurrentLinkedQueue<>();
    private volatile Thread renderThread;
    private volatile IGLApi api;

    public void runInGLContext(GLAction action)
    {
        if (Thread.currentThread() == renderThread) action.run(api);
        else actions.add(action);
    }

    public void update(IGLApi api)
    {
        this.api = api;
        renderThread = Thread.currentThread();
        GLAction action;
        while ((action = actions.poll()) != null) action.run(api);
    }
}
