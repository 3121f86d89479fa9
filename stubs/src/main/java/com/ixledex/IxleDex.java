// Stand-in for the engine's com.ixledex.IxleDex: the process-wide engine settings and the worker.
package com.ixledex;

import com.ixledex.threading.IWorker;
import com.ixledex.threading.WorkerDispatcher;

public final class IxleDex
{
    private static final IxleDex INSTANCE = new IxleDex();

    private IWorker worker;

    private IxleDex()
    {
    }

    public static IxleDex get()
    {
        return INSTANCE;
    }

    public synchronized void setWorker(IWorker worker)
    {
        this.worker = worker;
    }

    public synchronized IWorker getWorker()
    {
        return worker;
    }

    /** The worker, created with two threads when none was set. */
    public synchronized IWorker requestWorker()
    {
        if (worker == null) worker = new WorkerDispatcher(2);
        return worker;
    }
}
