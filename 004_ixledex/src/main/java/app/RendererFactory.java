package app;

public final class RendererFactory {

    /**
     * Default renderer implementation.
     */
    private static Renderer3 createDefault() {
        return new DefaultRenderer();
    }
}
