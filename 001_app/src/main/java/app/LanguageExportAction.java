package app;

import ixledex.tool.plugin.ui.Hud;
import ixledex.tool.plugin.ui.PopupType;

import java.util.Locale;

/**
 * Asks the user to confirm a translation export before any folder is chosen; the locale picks the
 * language written.
 */
public final class LanguageExportAction extends DialogAction {

	final Locale locale;

	public LanguageExportAction(Locale locale) {
		this.locale = locale;
	}

	@Override
	protected final Hud.ActionCallback createDialog(ContextAware g) {
		// The provider must also be a Module, or this cast fails before the dialog is shown.
		Module module = (Module) g;
		AppContext sceneApp = module.getApplication();
		return new Hud.ActionCallback(ixledex.tool.plugin.ui.DialogAction.askForTradDialog, new ExportCallback(this, sceneApp));
	}
}
