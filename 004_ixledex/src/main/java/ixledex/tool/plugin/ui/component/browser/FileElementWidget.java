package ixledex.tool.plugin.ui.component.browser;

import com.ixledex.ui.widget.Label;

/**
 * The label drawing each FileEntry of the browser's lists; one is made for the drive list and one
 * for the file list.
 */
final class FileElementWidget extends Label {

    /**
     * True for the widget made for the drive list.
     */
    private final boolean drive;

    FileElementWidget(boolean drive) {
        this.drive = drive;
    }
}
