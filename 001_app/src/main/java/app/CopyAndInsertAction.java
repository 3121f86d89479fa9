package app;

import com.ixledex.io.input.Clipboard;

/**
 * Puts the text on the clipboard, then inserts it through the loader rather than appending it.
 */
public final class CopyAndInsertAction implements Action {
	private final String text;

	public CopyAndInsertAction(String text) {
		this.text = text;
	}

	@Override
	public final void run(SceneAppProvider g) {
		copyText((AssetType) g);
	}

	public final void copyText(AssetType g) {
		Clipboard.set(text);
		g.getSceneApp().getLoader().insertText(text);
	}
}
