package ixledex.tool.ui.animeditor;

import app.Strings;

import java.io.File;
import java.util.function.Predicate;

/**
 * Filters are a list of file types that you can select from the load / store dialog.
 *
 */
final class AnimGraphFileFilter implements Predicate<File> {
	private String[] extensions;

	AnimGraphFileFilter (String[] extensions) {
		this.extensions = extensions;
	}

	@Override
	public final String toString () {
		String list = "";
		for (String extension : this.extensions) {
			if (list.length() > 0) {
				list += ",";
			}
			list += extension;
		}
		return Strings.supportedAnimGraphs.format(list);
	}

	/**
	 * Directories always pass so the browser can navigate; the match is case-sensitive and
	 * requires the dot before the extension.
	 */
	private boolean accepts (File file) {
		if (file.isDirectory()) {
			return true;
		}
		for (String extension : this.extensions) {
			if (file.getName().endsWith("." + extension)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param file File
	 * @return boolean
	 */
	@Override
	public final boolean test(File file) {
		return this.accepts(file);
	}
}
