/*
 * Prompts for a new folder name, prefilled with the newFolder string, and sends accepted input to
 * the callback.
 */
package app;

import ixledex.tool.plugin.ui.Hud;

public final class NewFolderAction extends PromptAction<ContextAware> {
	private final ValidCallback<String> callback;

	public NewFolderAction(ValidCallback<String> callback) {
		this.callback = callback;
	}

	@Override
	protected final Hud.InputRequest createPrompt() {
		return new Hud.InputRequest(callback, Strings.askNewFolderName, Strings.newFolder.toString(),
				this::isValidName);
	}

	private boolean isValidName(String filename) {
		// Only null or whitespace-only names are refused; for example, "  " trims to empty.
		return filename != null && !filename.trim().isEmpty();
	}
}
