/*
 * A template for actions that show content in the HUD: the subclass builds the message box from
 * the owner, and run displays it.
 */
package app;

import ixledex.tool.plugin.ui.Hud;

public abstract class MessageBoxAction<T extends ContextAware> implements Action<T> {
  protected abstract Hud.MessageBoxContent buildMessageBox(T owned);

  @Override
  public final void run(T owned) {
    Hud.MessageBoxContent content = buildMessageBox(owned);
    owned.getApplication().getHud().showContent(content);
  }
}
