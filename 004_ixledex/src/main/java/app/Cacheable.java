package app;

/**
 * Marker for resources that can be cached.
 */
public interface Cacheable extends Resource {
    /**
     * The asset manager the resource is to be cached in.
     */
    com.ixledex.model.asset.AssetManager getAssetManager();

}
