package app;

import com.ixledex.opengl.IGLApi;

/**
 * Draws the scene, fetching the asset manager from the scene source on every call.
 */
public final class ShaderRenderer {
    private final SceneSource shaderSource;
    private final Renderer renderer;

    public final void render(IGLApi gl) {
        this.renderer.draw(gl, this.shaderSource.getAssetManager());
    }

    private ShaderRenderer(SceneSource shaderSource, Renderer renderer) {
        this.shaderSource = shaderSource;
        this.renderer = renderer;
    }
}
