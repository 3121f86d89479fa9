/*
 * Base for actions that build message-box content and show it on the HUD of the provider's scene
 * app.
 */
package app;

import ixledex.tool.plugin.ui.Hud;

public abstract class MessageBoxAction<T extends SceneAppProvider> implements Action<T> {

  @Override
  public final void run(T g) {
    Hud.MessageBoxContent box = createMessageBox();
    g.getSceneApp().getHud().showContent(box);
  }

  protected abstract Hud.MessageBoxContent createMessageBox();
}
