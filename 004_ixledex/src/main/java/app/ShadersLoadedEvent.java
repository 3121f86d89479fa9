package app;

/**
 * Marker event with no payload; only its type carries meaning. PendingAssetLoader posts it when pending
 * shaders were loaded.
 */
public final class ShadersLoadedEvent implements Resource {
}
