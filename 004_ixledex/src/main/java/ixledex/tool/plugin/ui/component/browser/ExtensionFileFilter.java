package ixledex.tool.plugin.ui.component.browser;

import app.Translatable;

import java.io.File;
import java.util.function.Predicate;

/**
 * File browser filter on one extension, given without its dot (e.g. "anim.json" matches
 * "walk.anim.json"), not case-sensitive; directories always pass so they can be browsed. The
 * description is what the filter list shows: a Translatable is formatted with the extension.
 */
public final class ExtensionFileFilter implements Predicate<File> {

    private final String extension;

    private final Object description;

    public ExtensionFileFilter(String extension, Object description) {
        this.extension = extension;
        this.description = description;
    }

    /**
     * The extension as given, which the save mode appends to a typed name after a dot.
     */
    public String getExtension() {
        return extension;
    }

    @Override
    public boolean test(File file) {
        // A folder passes whatever its name, so it can be opened.
        if (file.isDirectory()) return true;
        // Both sides are lower-cased and the dot is required: with extension "OBJ", "mesh.obj"
        // passes and "meshobj" does not.
        return file.getName().toLowerCase().endsWith("." + extension.toLowerCase());
    }

    @Override
    public String toString() {
        if (description instanceof Translatable) return ((Translatable) description).format(extension);
        // With no description, the list shows a pattern such as "*.stl".
        return description != null ? description.toString() : "*." + extension;
    }
}
