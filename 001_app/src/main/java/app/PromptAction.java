package app;

import ixledex.tool.plugin.ui.Hud;

/**
 * Builds the input request and shows it; the filter checks each entry.
 */
public abstract class PromptAction<T extends SceneAppProvider> implements Action<T> {

  @Override
  public final void run(T g) {
    Hud.InputRequest data = createPrompt();
    g.getSceneApp().getHud().showInputDialog(data.getCallback(), data.getData(), data.getTitle(), data.getFilter());
  }

  protected abstract Hud.InputRequest createPrompt();
}
