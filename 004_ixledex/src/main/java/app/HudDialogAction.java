/*
 * A template for actions that show a HUD dialog: the subclass builds the action and callback pair
 * from the owner, and run displays it.
 */
package app;

import ixledex.tool.plugin.ui.Hud;

public abstract class HudDialogAction<T extends ContextAware> implements Action<T> {
  protected abstract Hud.ActionCallback buildDialog(T owned);

  @Override
  public final void run(T owned) {
    Hud.ActionCallback dialog = buildDialog(owned);
    owned.getApplication().getHud().showDialogWithCallback(dialog.getAction(), dialog.getCallback());
  }
}
