/*
 * Builds the default ToolHost as a new DefaultRenderer.
 */
package app;

public final class RendererFactory {

    private static ToolHost createDefault() {
        return new DefaultRenderer();
    }
}
