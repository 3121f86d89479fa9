package app;

import com.ixledex.io.input.Clipboard;

/**
 * Puts the command on the clipboard, then appends it through the loader.
 */
public final class CopyAndAddAction implements Action {
	private final String command;

	public CopyAndAddAction(String command) {
		this.command = command;
	}

	@Override
	public final void run(SceneAppProvider g) {
		copyText((AssetType) g);
	}

	public final void copyText(AssetType g) {
		Clipboard.set(command);
		g.getSceneApp().getLoader().addText(command);
	}
}
