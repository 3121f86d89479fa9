// Stand-in for the engine's com.ixledex.threading.WorkerDispatcher: runs queued tasks on a fixed
// pool of daemon threads.
package com.ixledex.threading;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WorkerDispatcher implements IWorker
{
    private final ExecutorService executor;

    public WorkerDispatcher(int threads)
    {
        executor = Executors.newFixedThreadPool(threads, runnable -> {
            Thread thread = new Thread(runnable, "worker");
            thread.setDaemon(true);
            return thread;
        });
    }

    @Override
    public void queue(Task<?> task)
    {
        task.markQueued();
        executor.execute(task);
    }

    @Override
    public void stop()
    {
        executor.shutdownNow();
    }
}
