/*
 * Resource holding a ModuleState set once at construction.
 */
package app;

public final class ResourceWrapper implements Resource {

    private final ModuleState state;

    public ResourceWrapper(ModuleState state) {
        this.state = state;
    }
}
