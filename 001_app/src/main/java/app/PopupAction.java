package app;

import ixledex.tool.plugin.ui.Hud;

/**
 * Opens the file browser with the callback and data built by the subclass.
 */
public abstract class PopupAction<T extends SceneAppProvider> implements Action<T> {

  @Override
  public final void run(T g) {
    Hud.PendingCallback data = createPopup();
    g.getSceneApp().getHud().browseFile(data.getCallback(), data.getData());
  }

  protected abstract Hud.PendingCallback createPopup();
}
