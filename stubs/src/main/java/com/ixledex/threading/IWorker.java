// Stand-in for the engine's com.ixledex.threading.IWorker.
package com.ixledex.threading;

public interface IWorker
{
    void queue(Task<?> task);

    /** Stops taking tasks; queued ones that have not started are dropped. */
    default void stop()
    {
    }
}
