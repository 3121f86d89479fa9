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
}
