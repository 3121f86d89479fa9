/*
 * Wraps one model format as a file predicate whose printed text is that format's description.
 */
package ixledex.tool.ui.importer;

import java.io.File;
import java.util.function.Predicate;

final class FormatFilter implements Predicate<File> {
	private ModelFormat format;

	FormatFilter (ModelFormat format) {
		this.format = format;
	}

	@Override
	public String toString () {
		return format.description;
	}

	private boolean matchesFile (File f) {
		// Directories always pass; otherwise the name must end in "." plus the extension, ignoring
		// case (for "obj", "a.OBJ" passes), and "*" accepts every file.
		return f.isDirectory() || f.getName().toLowerCase().endsWith("." + format.extension.toLowerCase()) || format.extension.equals("*");
	}

	@Override
	public boolean test(File input) {
		return matchesFile(input);
	}
}
