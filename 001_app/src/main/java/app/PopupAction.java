/*
 * Opens the HUD file browser with the callback from createPopup, passing null as its second
 * argument.
 */
package app;

import ixledex.tool.plugin.ui.Hud;

public abstract class PopupAction<T extends ContextAware> implements Action<T> {

  @Override
  public final void run(T g) {
    Hud.FileCallback data = createPopup();
    g.getApplication().getHud().browseFile(data.getCallback(), null);
  }

  protected abstract Hud.FileCallback createPopup();
}
