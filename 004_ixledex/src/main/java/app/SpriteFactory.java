/*
 * Builds Sprite objects from textures in the UI asset manager of the AppContext, with an optional
 * explicit size. Every public method ends up in the three-argument createSprite.
 */
package app;

import com.ixledex.font.IFont;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.ui.Sprite;
import com.ixledex.ui.layout.Insets;

/**
 * Create some 2d sprite.
 */
public final class SpriteFactory {

    private final AppContext engine;

    private IFont getDefaultFont() {
        // Looks up the theme font named "default" only if it is already loaded.
        return engine.getUi().getTheme().getFontIfLoaded("default");
    }

    public Sprite createSprite(String path) {
        return createSprite(path, -1, -1);
    }

    public Sprite createSprite(String path, int width, int height) {
        AssetManager assets = engine.getUi().getAssets();
        // A size is used only when both values are positive; for example (64, 0) or (-1, -1) uses
        // the texture's own size.
        if (width > 0 && height > 0) {
            return new Sprite(assets.textures.get(path), width, height, new Insets());
        } else {
            return new Sprite(assets.textures.get(path));
        }
    }

    /**
     * Same as createSprite with the same arguments.
     */
    public Sprite load(String path, int width, int height) {
        return createSprite(path, width, height);
    }

    private SpriteFactory(AppContext engine) {
        this.engine = engine;
    }
}
