package app;

import com.ixledex.threading.Task;

/**
 * A action asynchronously executed.
 */
public abstract class AsyncAction<T extends ContextAware> implements Action<T> {

    @Override
    public final void run(T arg) {
        // Returns at once; perform runs later on a worker thread, and its boolean result is not
        // used here.
        arg.getApplication().getWorker2().queue(new Task(t -> perform(arg)));
    }

    /**
     * Perform action.
     * @param arg ref
     */
    protected abstract boolean perform(T arg);
}
