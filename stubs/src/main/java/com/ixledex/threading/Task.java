// Stand-in for the engine's com.ixledex.threading.Task: a unit of work run by a worker (or by the
// thread that asks for its result). Waiting -> (Queued) -> Computing -> Done or Failed; reset makes
// it Waiting again; queueing a finished task runs it again. Dependencies run (or are waited for)
// before the work; a task invalidated while computing runs once more before it is done.
package com.ixledex.threading;

import com.ixledex.util.Array;
import java.util.concurrent.ExecutionException;

public class Task<T> implements Runnable
{
    public enum TaskState
    {
        Waiting, Queued, Computing, Done, Failed
    }

    /** The work of a task; its result is the task's result. */
    public interface TaskProcessor<T>
    {
        Object processTask(Task<T> task) throws Throwable;
    }

    /** The work of a task, as a typed function. */
    public interface Work<T> extends TaskProcessor<T>
    {
        T run(Task<T> task) throws Throwable;

        @Override
        default Object processTask(Task<T> task) throws Throwable
        {
            return run(task);
        }
    }

    private final TaskProcessor<T> work;
    private final Array<Task<?>> dependencies = new Array<>();
    private TaskState state = TaskState.Waiting;
    private Thread runner;
    private boolean invalidated;
    private T result;
    private Throwable exception;

    public Task(TaskProcessor<T> work)
    {
        this.work = work;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run()
    {
        // The dependencies run first, while this task is not computing yet (a dependency may wait
        // for this task to stop computing). Read again each step: a dependency may add more.
        boolean ready;
        synchronized (this)
        {
            ready = state == TaskState.Waiting || state == TaskState.Queued;
        }
        if (ready)
        {
            Array<Task<?>> dependencies;
            for (int i = 0; i < (dependencies = getDependencies()).size(); i++) dependencies.get(i).complete();
        }
        synchronized (this)
        {
            while (state == TaskState.Computing && runner != Thread.currentThread()) waitQuietly();
            if (state != TaskState.Waiting && state != TaskState.Queued) return;
            state = TaskState.Computing;
            runner = Thread.currentThread();
        }
        while (true)
        {
            T value = null;
            Throwable failure = null;
            try
            {
                value = (T) work.processTask(this);
            } catch (Throwable ex)
            {
                failure = ex;
                com.ixledex.io.log.Log.printStack(ex);
            }
            synchronized (this)
            {
                if (invalidated)
                {
                    invalidated = false;
                    continue;
                }
                result = value;
                exception = failure;
                state = failure == null ? TaskState.Done : TaskState.Failed;
                runner = null;
                notifyAll();
                return;
            }
        }
    }

    /** Runs the task here unless it already runs (a queued task is taken over), then waits for it. */
    void complete()
    {
        boolean runHere;
        synchronized (this)
        {
            runHere = state == TaskState.Waiting || state == TaskState.Queued;
        }
        if (runHere) run();
        synchronized (this)
        {
            while (state == TaskState.Computing && runner != Thread.currentThread()) waitQuietly();
        }
    }

    /** Marks the task as handed to a worker; a finished task is made ready to run again. */
    synchronized void markQueued()
    {
        if (state != TaskState.Computing) state = TaskState.Queued;
    }

    private void waitQuietly()
    {
        try
        {
            wait(50);
        } catch (InterruptedException ex)
        {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(ex);
        }
    }

    /** True while queued or running. */
    public synchronized boolean isComputing()
    {
        return state == TaskState.Queued || state == TaskState.Computing;
    }

    /** True when it has run without failing. */
    public synchronized boolean isReady()
    {
        return state == TaskState.Done;
    }

    public synchronized boolean isFailed()
    {
        return state == TaskState.Failed;
    }

    public synchronized TaskState getState()
    {
        return state;
    }

    /** What the work threw, or null. */
    public synchronized Throwable getException()
    {
        return exception;
    }

    /** The result when done, else null. */
    public synchronized T getResult()
    {
        return result;
    }

    /** Makes a task that is not running Waiting again, forgetting its result. */
    public synchronized void reset()
    {
        if (state == TaskState.Computing) return;
        state = TaskState.Waiting;
        result = null;
        exception = null;
        invalidated = false;
    }

    /** A running task runs again when its work ends; any other task is reset. */
    public synchronized void invalidate()
    {
        if (state == TaskState.Computing) invalidated = true;
        else if (state != TaskState.Queued) reset();
    }

    public synchronized void addDependency(Task<?> task)
    {
        if (task != null && task != this && !dependencies.contains(task)) dependencies.add(task);
    }

    public synchronized void removeDependencies()
    {
        dependencies.clear();
    }

    public synchronized Array<Task<?>> getDependencies()
    {
        return new Array<>(dependencies);
    }

    /**
     * Waits for the work and gives its result, running it in this thread when it has not started;
     * a failure of the work is thrown wrapped.
     */
    public T get() throws ExecutionException, InterruptedException
    {
        complete();
        synchronized (this)
        {
            if (state == TaskState.Failed) throw new ExecutionException(exception);
            return result;
        }
    }
}
