package app;

/**
 * Attribute wrapping a model store.
 */
public final class ModelHolder implements Attribute {
    private final ModuleState model;
    public ModelHolder(ModuleState modelStore) {
        this.model = modelStore;
    }
}
