/*
 * Builds the HUD file notification for saving by wrapping a SaveFileCallback that holds this
 * handler and the editor's application; the source must be a ShaderEditor.
 */
package app;

import ixledex.tool.plugin.ui.Hud;

public final class SaveEventHandler extends NotificationAction {
    final TextureProvider hudFactory;

    public SaveEventHandler(TextureProvider hudFactory) {
        this.hudFactory = hudFactory;
    }

	@Override
    protected final Hud.FileCallback buildNotification(ContextAware source) {

        ShaderEditor edt = (ShaderEditor) source;
        final AppContext application = edt.getApplication();
        return new Hud.FileCallback(new SaveFileCallback(this, application));
    }
}
