/*
 * Builds a HUD file callback for a ModelViewer and leaves the handling to a ViewerHudFileHandler
 * that is given this factory and the viewer.
 */
package app;

import ixledex.tool.plugin.ui.Hud;
import ixledex.viewer.ModelViewer;

public final class ViewerHudFactory extends NotificationAction {

	final TextureProvider module;
	
	@Override
	protected final Hud.FileCallback buildNotification(ContextAware z) {
		ModelViewer viewer = (ModelViewer) z;

		return new Hud.FileCallback(new ViewerHudFileHandler(this, viewer));
	}
	
	public ViewerHudFactory(TextureProvider module) {
		this.module = module;
	}
}
