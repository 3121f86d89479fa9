package app;

import com.ixledex.opengl.IGLApi;

/**
 * Draws the scene, fetching the asset manager from the scene source on every call.
 */
public final class ShaderRenderer {
    private final SceneMaterial shaderSource;
    private final PendingAssetLoader renderer;

    public final void render(IGLApi gl) {
        this.renderer.loadPendingAssets(gl, this.shaderSource.getAssets());
    }

    private ShaderRenderer(SceneMaterial shaderSource, PendingAssetLoader renderer) {
        this.shaderSource = shaderSource;
        this.renderer = renderer;
    }
}
