// Stand-in for the engine's com.ixledex.threading.WorkerQueue: one daemon thread running queued
// tasks in order; it can be paused.
package com.ixledex.threading;

import java.util.ArrayDeque;

public class WorkerQueue implements IWorker
{
    private final ArrayDeque<Task<?>> queue = new ArrayDeque<>();
    private final Thread thread;
    private boolean paused;
    private boolean stopped;

    public WorkerQueue(String name)
    {
        thread = new Thread(this::loop, name);
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void queue(Task<?> task)
    {
        task.markQueued();
        synchronized (this)
        {
            if (stopped) return;
            queue.add(task);
            notifyAll();
        }
    }

    /** While paused, queued tasks wait. */
    public synchronized void pause(boolean paused)
    {
        this.paused = paused;
        notifyAll();
    }

    public synchronized boolean isPaused()
    {
        return paused;
    }

    /** True while tasks are queued or one runs. */
    public synchronized boolean isBusy()
    {
        return !queue.isEmpty() || running != null;
    }

    @Override
    public void stop()
    {
        synchronized (this)
        {
            stopped = true;
            for (Task<?> t : queue) t.reset();
            queue.clear();
            notifyAll();
        }
    }

    private Task<?> running;

    private void loop()
    {
        while (true)
        {
            Task<?> task;
            synchronized (this)
            {
                while (!stopped && (paused || queue.isEmpty()))
                {
                    try
                    {
                        wait();
                    } catch (InterruptedException ex)
                    {
                        return;
                    }
                }
                if (stopped) return;
                task = queue.poll();
                running = task;
            }
            try
            {
                task.run();
            } finally
            {
                synchronized (this)
                {
                    running = null;
                    notifyAll();
                }
            }
        }
    }
}
