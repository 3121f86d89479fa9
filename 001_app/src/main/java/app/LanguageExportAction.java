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
	protected final Hud.ConfirmRequest createDialog(SceneAppProvider g) {
		// The provider must also be an AssetType, or this cast fails before the dialog is shown.
		AssetType asset = (AssetType) g;
		SceneApp sceneApp = asset.getSceneApp();
		return new Hud.ConfirmRequest(PopupType.ASK_FOR_TRAD, new ExportCallback(this, sceneApp));
	}
}
