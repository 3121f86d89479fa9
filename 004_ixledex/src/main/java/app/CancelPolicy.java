package app;

/**
 * Two independent flags. changed can be set but never cleared.
 */
public final class CancelPolicy {
    private boolean enabled;
    private boolean changed;

    public final void markChanged() {
        changed = true;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean isChanged() {
        return changed;
    }

    /** Same as setEnabled: whether cancelling is still allowed. */
    public final void setAllowed(boolean allowed) {
        setEnabled(allowed);
    }

    /** Same as isChanged: whether the run was cancelled. */
    public final boolean isCancelled() {
        return isChanged();
    }

    /** Same as markChanged: the wait dialog's cancel button. */
    public final void cancel() {
        markChanged();
    }

    /** Same as isEnabled: whether the wait dialog offers to cancel. */
    public final boolean isCancellable() {
        return isEnabled();
    }
}
