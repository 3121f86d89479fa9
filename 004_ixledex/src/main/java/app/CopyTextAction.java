/*
 * Copies fixed text to the clipboard and shows it in the application's text history. The owner
 * passed to run must be a Module.
 */
package app;

import com.ixledex.io.input.Clipboard;

public final class CopyTextAction implements Action {
  private final String text;
  @Override
  public void run(ContextAware owner) {
    this.copyText((Module) owner);
  }

  public void copyText(Module module) {
    Clipboard.set(this.text);
    module.getApplication().getTextHistory().show(this.text);
  }

  public CopyTextAction(String text) {
    this.text = text;
  }
}
