/*
 * BlockingValue is a one-shot result that a waiting thread reads after a callback settles it.
 * onValid or onInvalid records the outcome under lock and wakes every waiter. awaitValue and
 * isValid block until that happens. The value is null after onInvalid.
 */
package app;

public final class BlockingValue<T> implements ValidCallback<T> {
    private final Object lock = new Object();
    private volatile T value;
    private volatile boolean resolved;
    private volatile boolean valid;

    @Override
    public final void onValid(T value) {
        synchronized (this.lock) {
            // valid and value are written before resolved, so a reader that sees resolved as true
            // also sees both of them.
            this.valid = true;
            this.value = value;
            this.resolved = true;
            this.lock.notifyAll();
        }
    }

    @Override
    public final void onInvalid() {
        synchronized (this.lock) {
            this.valid = false;
            this.value = null;
            this.resolved = true;
            this.lock.notifyAll();
        }
    }

    // Blocks until onValid or onInvalid has been called; interrupts are ignored.
    public final T awaitValue() {
        while (!this.resolved) {
            synchronized (this.lock) {
                // resolved is checked again while holding the lock. Without this, a callback could
                // set it and notify between the loop test and wait(), and this thread would then
                // wait with no notify to wake it.
                if (!this.resolved) {
                    try {
                        this.lock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
        return this.value;
    }

    public final boolean isValid() {
        // awaitValue is called only for its blocking, so valid is read after the outcome is known.
        this.awaitValue();
        return this.valid;
    }
}
