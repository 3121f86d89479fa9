/*
 * A template for actions that open a HUD folder browser: the subclass supplies a file callback,
 * and run passes only its callback, with null as the second argument.
 */
package app;

import ixledex.tool.plugin.ui.Hud;

public abstract class NotificationAction<T extends ContextAware> implements Action<T> {
  protected abstract Hud.FileCallback buildNotification(T owned);

  @Override
  public final void run(T owned) {
    Hud.FileCallback fileDialog = buildNotification(owned);
    owned.getApplication().getHud().browseFolder(fileDialog.getCallback(), null);
  }
}
