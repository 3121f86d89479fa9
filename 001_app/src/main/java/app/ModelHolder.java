package app;

/**
 * Attribute wrapping a model store.
 */
public final class ModelHolder implements Attribute {
    private final ModelStore model;
    public ModelHolder(ModelStore modelStore) {
        this.model = modelStore;
    }
}
