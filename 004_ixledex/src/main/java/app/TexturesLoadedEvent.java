package app;

/**
 * Marker event with no payload; only its type carries meaning. AssetLoader2 posts it when pending
 * textures were loaded.
 */
public final class TexturesLoadedEvent implements Resource {
}
