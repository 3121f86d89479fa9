/*
 * Prompts for a new folder name, prefilled with the default folder text, and sends the accepted
 * name to the callback.
 */
package app;

import ixledex.tool.plugin.ui.Hud;

public final class NewFolderDialogAction extends HudPromptAction<ContextAware> {

  private final ValidCallback<String> callback;

  @Override
  protected Hud.InputRequest buildPrompt() {
    return new Hud.InputRequest(this.callback, Strings.askNewFolderName, Strings.newFolder.getText(), this::isValidName);
  }

  private boolean isValidName(String arg) {
    // Rejects null and blank input: "   " trims to empty and is refused.
    if (arg != null && !arg.trim().isEmpty()) return true;
    return false;
  }

  public NewFolderDialogAction(ValidCallback<String> callback) {
    this.callback = callback;
  }
}
