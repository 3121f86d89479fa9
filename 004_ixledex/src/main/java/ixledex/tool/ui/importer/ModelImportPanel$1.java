package ixledex.tool.ui.importer;

import java.io.File;
import java.util.function.Predicate;

/**
 * The file filter of the import panel's animation rows: folders and the files of one extension
 * (not case-sensitive), shown under the label "*.ext".
 */
final class ModelImportPanel$1 implements Predicate<File> {

	private final ModelImportPanel owner;
	private final String extension;

	ModelImportPanel$1(ModelImportPanel owner, String extension) {
		this.owner = owner;
		this.extension = extension;
	}

	@Override
	public final String toString() {
		return "*." + extension;
	}

	@Override
	public final boolean test(File file) {
		return file.isDirectory() || file.getName().toLowerCase().endsWith("." + extension.toLowerCase());
	}
}
