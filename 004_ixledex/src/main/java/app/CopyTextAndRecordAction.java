/*
 * Copies fixed text to the clipboard and records it in the application's text history instead of
 * showing it. The owner must be a Module.
 */
package app;

import com.ixledex.io.input.Clipboard;

public final class CopyTextAndRecordAction implements Action {
  private final String text;
  @Override
  public void run(ContextAware owner) {
    this.copyTextAndRecord((Module) owner);
  }

  public void copyTextAndRecord(Module module) {
    Clipboard.set(this.text);
    module.getApplication().getTextHistory().record(this.text);
  }

  public CopyTextAndRecordAction(String text) {
    this.text = text;
  }
}
