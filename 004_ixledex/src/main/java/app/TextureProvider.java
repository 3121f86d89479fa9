/*
 * Holds a ValidCallback for a Texture together with the AssetManager that is exposed through
 * Cacheable; both are fixed at construction and never change.
 */
package app;

import com.ixledex.model.asset.AssetManager;
import com.ixledex.texture.Texture;

public final class TextureProvider implements Cacheable {

    /**
     * Callback handed in by the creator and returned unchanged by getTextureHandle.
     */
    private final ValidCallback<Texture> textureHandle;
    private final AssetManager assetManager;

    public TextureProvider(ValidCallback<Texture> textureHandle, AssetManager assetManager) {
        this.textureHandle = textureHandle;
        this.assetManager = assetManager;
    }

    public ValidCallback<Texture> getTextureHandle() {
        return textureHandle;
    }

    @Override
    public AssetManager getAssetManager() {
        return assetManager;
    }
}
