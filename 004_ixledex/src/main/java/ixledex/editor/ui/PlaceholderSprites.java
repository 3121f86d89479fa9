/*
 * Holds the placeholder sprites for material and animation graphs, created once from classpath
 * image paths in a post-construct hook. The hook takes the sprite factory from the application
 * context's state manager. Both getters return null until that hook has run.
 */
package ixledex.editor.ui;

import app.AppContext;
import app.SpriteFactory;
import app.PostConstruct;

import com.ixledex.ui.Sprite;

public final class PlaceholderSprites {
	private final static String animGraphPlaceholderPath = "/ixledex/editor/ui/screen/asset/browser/animgraph-placeholder.png";
	private final static String materialGraphPlaceholderPath = "/ixledex/editor/ui/screen/asset/browser/materialgraph-placeholder.png";
	private static String reloadIcon = "/ixledex/editor/gl/level/component/reload.png";
	private static String reloadOverIcon = "/ixledex/editor/gl/level/component/reload-over.png";
	private static String keyboardImage = "/ixledex/editor/ui/screen/editor/keyboard.tga";
	private static String menuActiveImage = "/ixledex/editor/ui/screen/editor/menu-active.png";
	private static String menuInactiveImage = "/ixledex/editor/ui/screen/editor/menu-inactive.png";
	
	private Sprite materialGraphPlaceholder;
	private Sprite animGraphPlaceholder;
	

	/**
	 * Both sprites are created from the constant paths above; neither field is reassigned later.
	 */
	@PostConstruct private void loadSprites(AppContext tool) {
		SpriteFactory spriteFactory = tool.getStateManager();
		animGraphPlaceholder = spriteFactory.createSprite(animGraphPlaceholderPath);
		materialGraphPlaceholder = spriteFactory.createSprite(materialGraphPlaceholderPath);
	}
	
	
	public final Sprite getMaterialGraphPlaceholder() {
		return materialGraphPlaceholder;
	}
	public final Sprite getAnimGraphPlaceholder() {
		return animGraphPlaceholder;
	}

}
