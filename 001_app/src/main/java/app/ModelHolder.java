package app;

/**
 * Attribute wrapping a module state.
 */
public final class ModelHolder implements Attribute {
    private final ModuleState state;
    public ModelHolder(ModuleState state) {
        this.state = state;
    }
}
