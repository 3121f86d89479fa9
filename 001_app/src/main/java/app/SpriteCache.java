/*
 * Builds at most one Sprite per texture path and reuses it on every later request.
 */
package app;

import com.ixledex.ui.Sprite;
import com.ixledex.ui.UI;

import java.util.HashMap;
import java.util.Map;

/**
 * Cache of sprites by texture path.
 */
final class SpriteCache {

    private final Map<String, Sprite> sprites = new HashMap<>();


    public Sprite get(UI ui, String path) {
        // The UI passed on the first request for a path supplies the texture; later calls get the
        // cached sprite.
        return this.sprites.computeIfAbsent(path, p -> new Sprite(ui.getAssets().textures.get(path)));
    }
}
