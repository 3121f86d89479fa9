/*
 * Hands the SceneMaterial's assets to the PendingAssetLoader once a GL api is available, through
 * initGl.
 */
package app;

import com.ixledex.opengl.IGLApi;

public final class Renderer2 {
    private final SceneMaterial provider;
    private final PendingAssetLoader loader;

    public final void initGl(IGLApi api) {
        loader.loadPendingAssets(api, provider.getAssets());
    }

    private Renderer2(SceneMaterial provider, PendingAssetLoader loader) {
        this.provider = provider;
        this.loader = loader;
    }
}
