/*
 * A template for HUD text prompts: the subclass builds an input request, and run passes its
 * callback, initial value, title and validator to the HUD.
 */
package app;

import ixledex.tool.plugin.ui.Hud;

public abstract class HudPromptAction<T extends ContextAware> implements Action<T> {
  protected abstract Hud.InputRequest buildPrompt();

  @Override
  public final void run(T owned) {
    Hud.InputRequest request = buildPrompt();
    owned.getApplication().getHud().showInput(
      request.getCallback(),
      request.getValue(),
      request.getTitle(),
      request.getValidator());
  }
}
