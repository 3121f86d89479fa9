package ixledex.tool.plugin.ui.component.browser;

import app.Strings;

import ixledex.tool.plugin.ui.widget.PanelToogle;

import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.List;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.MenuPopup;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

import java.io.File;
import java.util.function.Predicate;

/**
 * The layout file must define widgets with every BindToName name below, or the matching field
 * stays unbound.
 */
@WidgetXml("/ixledex/tool/plugin/ui/component/browser/file-browser-panel.ui.xml")
public class FileBrowserPanel extends Panel {

    /**
     * Message shown in the file browser
     */
    private @BindToName("filebrowse-message") Label message;

    /**
     * Folder navigation text field
     */
    private @BindToName("filebrowse-folder") TextField folder;

    /**
     * Combo Box, containing file filters
     */
    private @BindToName("filebrowse-fileFilters") ComboBox<Predicate<File>> fileFilters;

    /**
     * Text filter, shown instead of {@link #fileFilters} when no filters are given
     */
    private @BindToName("filebrowse-fileFilter") TextField fileFilter;

    /**
     * Display a text if the browser is in select mode or browse mode
     */
    private @BindToName("filebrowse-open") Label open;

    /**
     * List containing all files in the current directory
     */
    private @BindToName("filebrowse-files") List<FileEntry> files;

    /**
     * Toggle drives list visibility
     */
    private @BindToName("filebrowse-drivestoogle") PanelToogle drivesToogle;

    /**
     * List containing all existing drives in the OS as fast navigation options
     */
    private @BindToName("filebrowse-drives") List<FileEntry> drives;

    /**
     * Panel showing in save mode a filename field and a save button
     */
    private @BindToName("filebrowse-savepanel") Panel newFilePanel;

    /**
     * Label for the new file name field
     */
    private @BindToName("filebrowse-newfilelabel") Label newFileLabel;

    /**
     * Text Field holding the new filename in save mode
     */
    private @BindToName("filebrowse-newfile") TextField newFile;

    /**
     * Save button in save mode
     */
    private @BindToName("filebrowse-save") Label newFileSave;

    /**
     * Popup, used to create a new folder
     */
    private @BindToName("filebrowse-popup") MenuPopup newFolderPopup;

    /**
     * Menu item, holding the 'New folder' text Object and action
     */
    private @BindToName("filebrowse-newfolder") Menu newFolder;

    /**
     * Runs after the XML tree is bound; the fields below are used here, so this must not run
     * before the bindings are resolved.
     */
    @BindAutoInit
    public final void widgetAutoInit() {
        // Fills the annotated fields from this panel's own subtree before any of them is touched
        // below.
        bindTo(this);

        drivesToogle.setTitle(Strings.drives);
        newFolder.setTextObject(Strings.newFolder);
        newFileLabel.setTextObject(Strings.saveFileName);
        newFileSave.setTextObject(Strings.save);
        // Drives and files use separately configured element widgets, true for the drive list and
        // false for the file list.
        drives.setElementWidget(new FileElementWidget(true));
        files.setElementWidget(new FileElementWidget(false));
    }

    public Label getMessage() {
        return message;
    }

    public TextField getFolder() {
        return folder;
    }

    public ComboBox<Predicate<File>> getFileFilters() {
        return fileFilters;
    }

    public TextField getFileFilter() {
        return fileFilter;
    }

    public Label getOpen() {
        return open;
    }

    public List<FileEntry> getFiles() {
        return files;
    }

    public PanelToogle getDrivesToogle() {
        return drivesToogle;
    }

    public List<FileEntry> getDrives() {
        return drives;
    }

    public Panel getNewFilePanel() {
        return newFilePanel;
    }

    public Label getNewFileLabel() {
        return newFileLabel;
    }

    public TextField getNewFile() {
        return newFile;
    }

    public Label getNewFileSave() {
        return newFileSave;
    }

    public MenuPopup getNewFolderPopup() {
        return newFolderPopup;
    }

    public Menu getNewFolder() {
        return newFolder;
    }

    /**
     * Package-private so instances come from the widget loader rather than outside code.
     */
    FileBrowserPanel() {
    }

}
