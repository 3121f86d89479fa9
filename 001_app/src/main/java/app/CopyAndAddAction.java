/*
 * Copies a fixed command string to the clipboard, then shows it through the application's text
 * history.
 */
package app;

import com.ixledex.io.input.Clipboard;

public final class CopyAndAddAction implements Action {
	private final String command;

	public CopyAndAddAction(String command) {
		this.command = command;
	}

	@Override
	public final void run(ContextAware g) {
		copyText((Module) g);
	}

	public final void copyText(Module g) {
		Clipboard.set(command);
		g.getApplication().getTextHistory().show(command);
	}
}
