/*
 * Each render call passes the GL api and shaderSource's current assets to
 * assetLoader.loadPendingAssets; the class keeps no other state.
 */
package app;

import com.ixledex.opengl.IGLApi;

public final class ShaderRenderer {
    private final SceneMaterial shaderSource;
    private final PendingAssetLoader assetLoader;

    public final void render(IGLApi gl) {
        this.assetLoader.loadPendingAssets(gl, this.shaderSource.getAssets());
    }

    private ShaderRenderer(SceneMaterial shaderSource, PendingAssetLoader assetLoader) {
        this.shaderSource = shaderSource;
        this.assetLoader = assetLoader;
    }
}
