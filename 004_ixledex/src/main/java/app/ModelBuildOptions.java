package app;

/**
 * Build options of a model for one platform: a single flag, LZMA compression of the built file.
 */
public final class ModelBuildOptions {
    /**
     * Constructs an option set, not compressed by default.
     */
    public ModelBuildOptions() {
    }

    /**
     * Whether the built file is LZMA compressed.
     */
    public boolean lzma;

    /**
     * Copies the only state, the lzma flag, from the other instance.
     */
    private void copyFrom(ModelBuildOptions other) {
        this.lzma = other.lzma;
    }
}
