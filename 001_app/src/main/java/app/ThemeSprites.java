/*
 * Makes sprites from UI textures, looked up by name in the SceneApp's assets on each call. The
 * default font is taken from the theme only if it is already loaded.
 */
package app;

import com.ixledex.font.IFont;
import com.ixledex.ui.Sprite;

/** creates sprites from ui textures */
public final class ThemeSprites  {
	private final SceneApp sceneApp;


	private IFont getDefaultFont() {
		return sceneApp.getUi().getTheme().getFontIfLoaded("default");
	}

	public Sprite createSprite(String name) {
		return new Sprite(sceneApp.getUi().getAssets().textures.get(name));
	}

	private Sprite createTextureSprite(String name) {
		return new Sprite(sceneApp.getUi().getAssets().textures.get(name));
	}

	private ThemeSprites(SceneApp sceneApp) {
		this.sceneApp = sceneApp;
	}
}
