package app;

import ixledex.tool.plugin.ui.Hud;

/**
 * Builds the confirm request and shows it; the callback gets the answer.
 */
public abstract class DialogAction<T extends SceneAppProvider> implements Action<T> {

  @Override
  public final void run(T g) {
    Hud.ConfirmRequest data = createDialog(g);
    g.getSceneApp().getHud().showPopupWithResult(data.getPopup(), data.getCallback());
  }

  protected abstract Hud.ConfirmRequest createDialog(T g);
}
