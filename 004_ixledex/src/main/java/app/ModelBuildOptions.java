package app;

/**
 * Holds a single enabled flag.
 */
public final class ModelBuildOptions {
    /**
     * Constructs an option set, not enabled by default.
     */
    public ModelBuildOptions() {
    }

    /**
     * Whether the option is enabled.
     */
    public boolean enabled;

    /**
     * Copies the only state, the enabled flag, from the other instance.
     */
    private void copyFrom(ModelBuildOptions other) {
        this.enabled = other.enabled;
    }
}
