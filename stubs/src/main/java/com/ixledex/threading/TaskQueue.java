// Stand-in for the engine's com.ixledex.threading.TaskQueue: keeps track of tasks handed to
// workers, to ask whether any still runs or to wait for all of them.
package com.ixledex.threading;

import com.ixledex.IxleDex;
import java.util.ArrayList;
import java.util.List;

public class TaskQueue<T>
{
    private final List<Task<?>> tasks = new ArrayList<>();

    /** Hands the task to worker (the engine's worker when null). */
    public void queue(Task<? extends T> task, IWorker worker)
    {
        synchronized (tasks)
        {
            tasks.removeIf(t -> !t.isComputing());
            tasks.add(task);
        }
        (worker != null ? worker : IxleDex.get().requestWorker()).queue(task);
    }

    public void queue(Task<? extends T> task)
    {
        queue(task, null);
    }

    /** True while a queued task waits or runs. */
    public boolean isComputing()
    {
        synchronized (tasks)
        {
            tasks.removeIf(t -> !t.isComputing());
            return !tasks.isEmpty();
        }
    }

    /** Blocks until every queued task has finished. */
    public void waitQueueEmpty()
    {
        while (isComputing())
        {
            try
            {
                Thread.sleep(5);
            } catch (InterruptedException ex)
            {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
