/*
 * Prompts for a file name, either to rename an existing file or to create one, and passes the
 * accepted name to the callback.
 */
package app;

import ixledex.tool.plugin.ui.Hud;

public final class RenameFileDialogAction extends HudPromptAction<ContextAware> {

  private final boolean rename;
  private final String currentName;
  private final ValidCallback<String> callback;

  @Override
  protected Hud.InputRequest buildPrompt() {
    if (this.rename) return new Hud.InputRequest(this.callback, Strings.askRenameFileName, this.currentName, this::isValidName);
    // For a new file, the default text is offered only when there is no current name; otherwise
    // null is passed as the value.
    return new Hud.InputRequest(this.callback, Strings.askNewFileName, currentName != null ? null : Strings.newFile.getText(), this::isValidName);
  }

  private boolean isValidName(String arg) {
    boolean result = arg != null && !arg.trim().isEmpty();
    // In rename mode the trimmed input must differ from the current name: with current name
    // "a.txt", the input " a.txt " is rejected.
    if (result && this.rename) result &= !arg.trim().equals(this.currentName);
    return result;
  }

  private RenameFileDialogAction(boolean rename, String currentName, ValidCallback<String> callback) {
    this.rename = rename;
    this.currentName = currentName;
    this.callback = callback;
  }
}
