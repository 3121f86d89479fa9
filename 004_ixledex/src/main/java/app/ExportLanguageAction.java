package app;

import ixledex.tool.plugin.ui.DialogAction;
import ixledex.tool.plugin.ui.Hud;

import java.util.Locale;

/**
 * Export language file
 */
public final class ExportLanguageAction extends HudDialogAction {

  final Locale locale;

  @Override
  protected Hud.ActionCallback buildDialog(ContextAware owner) {
    // The owner must be a Module; any other ContextAware fails this cast with a ClassCastException.
    Module module = (Module) owner;
    AppContext application = module.getApplication();
    // Confirming the translation dialog continues into LanguageExportCallback, which opens the
    // save browser.
    return new Hud.ActionCallback(DialogAction.askForTradDialog, new LanguageExportCallback(this, application));
  }

  public ExportLanguageAction(Locale locale) {
    this.locale = locale;
  }
}
