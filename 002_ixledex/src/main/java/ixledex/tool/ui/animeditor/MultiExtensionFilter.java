/*
 * Accepts directories, and files whose name ends in a dot followed by one of the given extensions,
 * and shows the extension list as its label.
 */
package ixledex.tool.ui.animeditor;

import app.Strings;

import java.io.File;
import java.util.function.Predicate;

final class MultiExtensionFilter implements Predicate<File> {

	private String[] extensions;

	MultiExtensionFilter (final String[] extensions) {
		this.extensions = extensions;
	}
	
	@Override
	public final String toString () {
		// Joins the extensions with commas, e.g. anim.json,anim.xml, and puts the result into the
		// supportedAnimGraphs message.
		String result = "";
		for (String ext : extensions) {
			if (result.length() > 0) {
				result += ",";
			}
			result += ext;
		}
		return Strings.supportedAnimGraphs.format(new Object[] {result});
	}
	
	@Override
	public final boolean test(File file) {
		if (file.isDirectory()) return true;
		for (String ext : extensions) {
			// The check is case-sensitive, and the dot is prepended, so "a.anim.json" matches but
			// "aanim.json" does not.
			if (file.getName().endsWith("." + ext)) {
				return true;
			}
		}
		return false;
	}
	
	private boolean matchesExtension (final File file) {
		if (file.isDirectory()) return true;
		for (String ext : extensions) {
			if (file.getName().endsWith("." + ext)) {
				return true;
			}
		}
		return false;
	}
}
