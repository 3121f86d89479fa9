// Stand-in for the engine's com.ixledex.threading.Task: a unit of work that a worker runs once and
// whose result can be waited for.
package com.ixledex.threading;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

public class Task<T> implements Runnable
{
    public interface Work<T>
    {
        T run(Task<T> task) throws Throwable;
    }

    private final Work<T> work;
    private final CompletableFuture<T> result = new CompletableFuture<>();

    public Task(Work<T> work)
    {
        this.work = work;
    }

    @Override
    public void run()
    {
        try
        {
            result.complete(work.run(this));
        } catch (Throwable ex)
        {
            result.completeExceptionally(ex);
        }
    }

    public boolean isComputing()
    {
        return !result.isDone();
    }

    /** Waits for the work and gives its result; a failure of the work is thrown wrapped. */
    public T get() throws ExecutionException, InterruptedException
    {
        return result.get();
    }
}
