package app;

/**
 * Marker event with no payload; only its type carries meaning. PendingAssetLoader posts it when pending
 * textures were loaded.
 */
public final class TexturesLoadedEvent implements Resource {
}
