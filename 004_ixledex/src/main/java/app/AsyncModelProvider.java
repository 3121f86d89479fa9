/*
 * Holds a ValidCallback for an AsyncModel together with the AssetManager that is exposed through
 * Cacheable; both are fixed at construction and never change.
 */
package app;

import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.AsyncModel;

public final class AsyncModelProvider implements Cacheable {

    /**
     * Callback handed in by the creator and returned unchanged by getModelHandle.
     */
    private final ValidCallback<AsyncModel> modelHandle;
    private final AssetManager assetManager;

    public AsyncModelProvider(ValidCallback<AsyncModel> modelHandle, AssetManager assetManager) {
        this.modelHandle = modelHandle;
        this.assetManager = assetManager;
    }

    public ValidCallback<AsyncModel> getModelHandle() {
        return modelHandle;
    }

    @Override
    public AssetManager getAssetManager() {
        return assetManager;
    }
}
