package app;

/**
 * Factory of the application instance.
 */
public final class ComponentFactory {

    /**
     * Creates the application instance.
     *
     * @return system instance
     */
    private static ToolHost createSystem() {
        // Returns a new AppFactory on every call.
        return new DefaultRenderer();
    }
}
