package ixledex.tool.plugin.ui.component.browser;

import java.io.File;

/**
 * One row of the browser's file or drive list: the file and the name shown for it (e.g. ".." for
 * the parent folder, "> name" for a folder).
 */
public final class FileEntry {

    public final File file;

    public final String name;

    public FileEntry(File file, String name) {
        this.file = file;
        this.name = name;
    }

    @Override
    public String toString() {
        // The list shows the display name, such as "..", not the path.
        return name;
    }
}
