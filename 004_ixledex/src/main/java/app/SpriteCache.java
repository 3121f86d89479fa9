/*
 * Caches Sprites by path: the first request builds one from the UI's textures, and later requests
 * return that same instance.
 */
package app;

import com.ixledex.ui.Sprite;
import com.ixledex.ui.UI;

import java.util.HashMap;
import java.util.Map;

/**
 * Simple cache for sprites.
 */
final class SpriteCache {
	private final Map<String, Sprite> sprites = new HashMap<>();

	public Sprite getSprite(UI ui, String path) {
		return sprites.computeIfAbsent(
				path,
				(k) -> new Sprite(ui.getAssets().textures.get(k)));
	}
}
