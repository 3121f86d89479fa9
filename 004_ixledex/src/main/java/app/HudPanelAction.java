/*
 * A template for actions that open a HUD browser: the subclass builds the browse request without
 * the owner, and run shows it.
 */
package app;

import ixledex.tool.plugin.ui.Hud;

public abstract class HudPanelAction<T extends ContextAware> implements Action<T> {
  protected abstract Hud.BrowseRequest buildPanel();

  @Override
  public final void run(T owned) {
    Hud.BrowseRequest request = buildPanel();
    owned.getApplication().getHud().showBrowser(request);
  }
}
