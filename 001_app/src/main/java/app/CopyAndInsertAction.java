/*
 * Copies fixed text to the clipboard, then records it, rather than showing it, in the
 * application's text history.
 */
package app;

import com.ixledex.io.input.Clipboard;

public final class CopyAndInsertAction implements Action {
	private final String text;

	public CopyAndInsertAction(String text) {
		this.text = text;
	}

	@Override
	public final void run(ContextAware g) {
		copyText((Module) g);
	}

	public final void copyText(Module g) {
		Clipboard.set(text);
		g.getApplication().getTextHistory().record(text);
	}
}
