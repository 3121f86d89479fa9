/*
 * Base for input prompts: createPrompt supplies the callback, initial value, title and validator,
 * which run passes to the HUD's showInput.
 */
package app;

import ixledex.tool.plugin.ui.Hud;

public abstract class PromptAction<T extends ContextAware> implements Action<T> {

  @Override
  public final void run(T g) {
    Hud.InputRequest data = createPrompt();
    g.getApplication().getHud().showInput(data.getCallback(), data.getValue(), data.getTitle(), data.getValidator());
  }

  protected abstract Hud.InputRequest createPrompt();
}
