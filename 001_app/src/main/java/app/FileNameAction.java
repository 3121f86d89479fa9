/*
 * Prompts for a new or renamed file name and passes the validated text to the stored callback.
 */
package app;

import ixledex.tool.plugin.ui.Hud;

public final class FileNameAction extends PromptAction<ContextAware> {
	private final boolean isRename;
	private final String currentName;
	private final ValidCallback<String> callback;

	private FileNameAction(boolean isRename, String name, ValidCallback<String> callback) {
		this.isRename = isRename;
		this.currentName = name;
		this.callback = callback;
	}

	@Override
	protected final Hud.InputRequest createPrompt() {
		if (isRename) {
			return new Hud.InputRequest(callback, Strings.askRenameFileName, currentName, this::isValidName);
		}
		// When currentName is null, the default is the newFile string; otherwise no default (null)
		// is passed.
		String defaultName = currentName != null ? null : Strings.newFile.toString();
		return new Hud.InputRequest(callback, Strings.askNewFileName, defaultName, this::isValidName);
	}

	private final boolean isValidName(String filename) {
		boolean isValidAction = filename != null && !filename.trim().isEmpty();
		if (isValidAction && isRename) {
			// For a rename, the trimmed input must also differ from currentName; for example, " a
			// " is refused when the name is "a".
			isValidAction &= !filename.trim().equals(currentName);
		}
		return isValidAction;
	}
}
