/*
 * Base for actions that build a dialog and its callback from the provider, then pass both to the
 * HUD.
 */
package app;

import ixledex.tool.plugin.ui.Hud;

public abstract class DialogAction<T extends ContextAware> implements Action<T> {

  @Override
  public final void run(T g) {
    Hud.ActionCallback data = createDialog(g);
    g.getApplication().getHud().showDialogWithCallback(data.getAction(), data.getCallback());
  }

  protected abstract Hud.ActionCallback createDialog(T g);
}
