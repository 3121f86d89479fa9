package app;

/**
 * One-shot latch. One thread reports a result, and another blocks in awaitValue until it arrives.
 * Nothing ever clears signaled.
 */
public final class ProgressReporter<T> implements ValidCallback<T> {
    private final Object lock = new Object();
    private volatile T value;
    private volatile boolean signaled;
    private volatile boolean valid;

    @Override
    public final void onValid(T value) {
        synchronized (lock) {
            valid = true;
            this.value = value;
            signaled = true;
            lock.notifyAll();
        }
    }

    @Override
    public final void onInvalid() {
        synchronized (lock) {
            valid = false;
            value = null;
            signaled = true;
            lock.notifyAll();
        }
    }

    public final T awaitValue() {
        // signaled is checked again under the lock, so a notify between the loop test and wait is
        // not missed. Interrupts are swallowed and waiting resumes.
        while (!signaled) {
            synchronized (lock) {
                if (!signaled) {
                    try {
                        lock.wait();
                    } catch (InterruptedException ignore) {
                    }
                }
            }
        }

        return value;
    }

    /**
     * Blocks until a result arrives, like awaitValue.
     */
    public final boolean isValid() {
        awaitValue();
        return valid;
    }

    /** Same as isValid (the name the editor's callers use). */
    public final boolean hasResult() {
        return isValid();
    }

    /** Same as awaitValue. */
    public final T getResult() {
        return awaitValue();
    }

    /** Same as awaitValue. */
    public final T waitFor() {
        return awaitValue();
    }

    /** Same as awaitValue (the name the Hud calls). */
    public final T waitResult() {
        return awaitValue();
    }

    /** Same as isValid (the name the Hud calls). */
    public final boolean waitValid() {
        return isValid();
    }
}
