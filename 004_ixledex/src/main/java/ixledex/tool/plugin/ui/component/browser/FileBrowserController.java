/*
 * Drives a file-chooser dialog built from FileBrowserPanel. initialize loads the panel and wires
 * its listeners, so it must run before open or any accessor, since they all dereference panel.
 * open stores the callback and the open, save and clear modes, sets up filters and buttons, shows
 * the panel and calls refresh. refresh runs refreshTask on a worker, which rebuilds the file list
 * from the folder text and the active filter. complete reports the chosen file, or a cancel, to
 * the callback exactly once and hides the panel.
 */
package ixledex.tool.plugin.ui.component.browser;

import app.AppContext;
import app.DefaultLoadable;
import app.GlobPatterns;
import app.NewFolderDialogAction;
import app.Strings;
import app.Subscribes;
import app.ToolHost;
import app.ValidCallback;

import ixledex.tool.io.FileUtils;
import ixledex.tool.plugin.ui.WidgetLoader;

import com.ixledex.IxleDex;
import com.ixledex.io.Stream;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.KeyListener;
import com.ixledex.threading.IWorker;
import com.ixledex.threading.Task;
import com.ixledex.ui.widget.Label;
import com.ixledex.util.Array;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;

public final class FileBrowserController {

    private final AppContext appContext;

    private ValidCallback<File> callback;

    private boolean saveMode, openMode, clearIfNotEmpty;

    private FileBrowserPanel panel;

    /**
     * Rebuilds the file list on a worker thread. It clears the list first, so a folder text that
     * is empty or points at no directory leaves the list empty, and every path returns true.
     */
    private final Task<Boolean> refreshTask = new Task<>(task -> {

        this.panel.getFiles().removeAll();

        String folderAddress;

        if ((folderAddress = this.panel.getFolder().getText()) != null && folderAddress.length() != 0) {

            File directory = new File(folderAddress);

            Pattern pathPattern = null;

            // A non-existing path is taken as a name pattern inside its parent folder
            if (!directory.exists()) {
                pathPattern = GlobPatterns.compile(directory.getName().toLowerCase());
                directory = directory.getParentFile();
            }

            if (directory != null && directory.exists() && directory.isDirectory()) {

                File[] subFiles;

                final Predicate<File> fileFilter;
                final boolean filteredMode;

                final Pattern filter2Pattern; {

                    // The visibility of the filter combo decides which filter applies. When the
                    // combo is visible, its selected predicate is used and the text filter is
                    // ignored, and the reverse when it is hidden.
                    filteredMode = this.panel.getFileFilters().isVisibleHerited();

                    final String fileFilter2Name;

                    filter2Pattern = ((fileFilter2Name = this.panel.getFileFilter().getText()) != null && fileFilter2Name.length() > 0)
                        ? GlobPatterns.compile(fileFilter2Name.toLowerCase())
                        : null;
                }

                final Map<File, Boolean> indexedIsDirectoryMap;

                {
                    // listFiles returns null when the directory cannot be read. That case is
                    // treated as an empty folder.
                    if ((subFiles = directory.listFiles()) == null) {
                        subFiles = new File[0];
                    }

                    fileFilter = this.panel.getFileFilters().getSelectedElement();

                    // isDirectory is looked up once per file here, so the comparator reads cached
                    // values instead of querying the filesystem on every comparison.
                    indexedIsDirectoryMap = new HashMap<>(subFiles.length);

                    for (File f : subFiles) {
                        indexedIsDirectoryMap.put(f, f.isDirectory());
                    }

                    // Directories sort before files, and within each group names sort
                    // case-insensitively. Example: [b.txt, Src, a.txt] with Src a directory gives
                    // [Src, a.txt, b.txt].
                    Arrays.sort(subFiles,
                        (File f1, File f2) -> {

                            boolean t1, t2;

                            t1 = indexedIsDirectoryMap.get(f1);
                            t2 = indexedIsDirectoryMap.get(f2);


                            if (t1 && !t2) {
                                return -1;
                            } else if (!t1 && t2) {
                                return 1;
                            } else {
                                return f1.getName().compareToIgnoreCase(f2.getName());
                            }
                        });
                }

                final Array<FileEntry> indexedFileElements;
                final Array<Boolean> indexedEnabledElements;

                {
                    final File parentFile;
                    indexedFileElements = new Array<>(subFiles.length + 1);
                    indexedEnabledElements = new Array<>(indexedFileElements.size());

                    // A ".." entry for the parent always comes first, except at a filesystem root,
                    // where getParentFile is null.
                    if ((parentFile = directory.getParentFile()) != null) {
                        indexedFileElements.add(new FileEntry(parentFile, ".."));
                        indexedEnabledElements.add(true);
                    }

                    for (File file : subFiles) {

                        String name = file.getName();

                        if (pathPattern == null ||
                            pathPattern.matcher(name.toLowerCase()).matches()) {

                            boolean enabled = true;

                            // An entry that passes the selected predicate, or any entry when no
                            // predicate is selected, is listed and enabled, with directories
                            // prefixed "> ".
                            if (filteredMode) {
                                if (fileFilter == null || fileFilter.test(file)) {
                                    if (file.isDirectory()) {
                                        name = "> " + name;
                                    }
                                } else {
                                    // In openMode a directory that fails the predicate is still
                                    // listed but disabled. A failing file, or any failing entry
                                    // outside openMode, is skipped.
                                    if (!this.openMode || !file.isDirectory()) {
                                        continue;
                                    }

                                    if (file.isDirectory()) {
                                        name = "> " + name;
                                    }

                                    enabled = false;
                                }
                            } else {
                                // In text-filter mode directories are always listed, and files are
                                // listed only if they match the glob. Example: a filter of "*.png"
                                // keeps "Icon.PNG" because both sides are lowercased.
                                if (file.isDirectory()) {
                                    name = "> " + name;
                                } else if (filter2Pattern != null) {
                                    if (!filter2Pattern.matcher(name.toLowerCase()).matches()) {
                                        continue;
                                    }
                                }
                            }

                            indexedFileElements.add(new FileEntry(file, name));
                            indexedEnabledElements.add(enabled);
                        }
                    }
                }

                // The list is empty only at a root with no entry passing the filters. A ".." entry
                // for "/" is then added so the list always has something to select.
                if (indexedFileElements.isEmpty()) {
                    indexedFileElements.add(new FileEntry(new File("/"), ".."));
                    indexedEnabledElements.add(true);
                }

                this.panel.getFiles().setElements(indexedFileElements);

                {
                    // The enabled flags were collected in the same order as the entries, so index
                    // i here matches element i set just above.
                    int len = indexedEnabledElements.size();
                    for (int i = 0; i < len; i++) {
                        this.panel.getFiles().setElementEnabled(i, indexedEnabledElements.get(i));
                    }
                }

                // When a predicate is active, Open is enabled only if that predicate accepts the
                // current directory itself. Otherwise open's own setEnabled(true) stands.
                if (filteredMode && fileFilter != null) {

                    this.panel.getOpen().setEnabled(fileFilter.test(directory));
                }

                return true;
            }

            return true;
        }

        return true;
    });


    /**
     * Runs when a DefaultLoadable event is delivered. It loads the panel strictly, so a missing or
     * broken layout throws instead of leaving panel null.
     */
    @Subscribes(eventType = DefaultLoadable.class)
    public final void initialize() {

        this.panel = WidgetLoader.loadWidgetByClass(this.appContext, FileBrowserPanel.class, true);

        this.panel.addKeyListener(new KeyListener() {

            @Override
            public final boolean keyPressed(KeyEvent event) {

                boolean consume = false;

                switch (event.getKeyCode()) {

                    // Escape completes with null, which calls callback.cancel and hides the panel.
                    case 27: // Escape
                        FileBrowserController.this.complete(null);
                        consume = true;
                        break;

                    // F5 re-reads the roots before refreshing, so drives added since the dialog
                    // opened appear.
                    case 116: // F5
                        FileBrowserController.this.loadDrives();
                        FileBrowserController.this.refresh();
                        consume = true;
                        break;
                }

                return consume;
            }
        });

        this.panel.getFolder().addChangeListener(event -> {

            refresh();
        });
        this.panel.getFileFilters().addChangeListener(event -> {

            // The appender depends on the selected filter, so it is updated before the list is
            // rebuilt.
            updateNewFileAppender();

            refresh();
        });
        this.panel.getFileFilter().addChangeListener(event -> {

            refresh();
        });
        this.panel.getOpen().addActionListener(event -> {

            // Open does nothing outside openMode. A missing folder is created only after the user
            // confirms, and completion happens only if it then exists.
            if (this.openMode) {
                File folder;
                if (!(folder = new File(this.panel.getFolder().getText())).exists()) {
                    this.appContext.getHud().confirm((r) -> {
                        FileUtils.createDirectories(folder);
                        if (folder.exists()) {
                            FileBrowserController.this.complete(folder);
                        } else {
                            this.appContext.getHud().showMessage(Strings.failToCreateX.format(folder.getPath()));
                        }
                    }, Strings.folderNotExistsCreate);
                } else {
                    // With clearIfNotEmpty and a non-empty folder, the user must confirm. The
                    // folder is then deleted recursively and recreated, and completion requires it
                    // to exist afterwards.
                    if (!clearIfNotEmpty || FileUtils.isDirectoryEmpty(folder)) {
                        complete(folder);
                    } else {
                        this.appContext.getHud().confirm((r) -> {
                            FileUtils.deleteRecursively(folder);
                            FileUtils.createDirectories(folder);
                            if (folder.exists()) {
                                FileBrowserController.this.complete(folder);
                            } else {
                                this.appContext.getHud().showMessage(Strings.failToClearX.format(folder.getPath()));
                            }

                        }, Strings.folderNotEmptyDoClear);
                    }
                }
            }
        });
        this.panel.getDrives().addActionListener(event -> {

            FileEntry element = this.panel.getDrives().getSelectedElement();

            // Selecting a drive moves the folder text to that root and rebuilds the list.
            this.panel.getFolder().setText(element.file.getPath());

            refresh();
        });

        this.panel.getFiles().addActionListener(event -> {
            File selected;

            final FileEntry at = this.panel.getFiles().getSelectedElement();

            selected = at.file;

            // Activating a directory entry, including ".." and the "/" fallback, navigates by
            // replacing the folder text with its absolute path.
            if (selected.isDirectory()) {
                this.panel.getFolder().setText(selected.getAbsolutePath());
            } else {
                // In saveMode, picking an existing file copies its name without extension into the
                // new-file field and asks before overwriting. In other modes the file is returned
                // at once.
                if (saveMode) {
                    final String text = (new Stream(selected.getName())).getNameWithoutExtension();
                    this.panel.getNewFile().setText(text);
                    confirmSave(selected);
                } else {
                    complete(selected);
                }
            }
        });
        // New-folder stays disabled until open is called with saveMode.
        this.panel.getNewFolderPopup().setEnabled(false);
        this.panel.getNewFolder().addActionListener(event -> {

            (new NewFolderDialogAction(text -> {

                File file;

                // The new folder is created under the current folder text. Success is judged only
                // by whether it exists afterwards.
                FileUtils.createDirectories(file = new File(this.panel.getFolder().getText(), text));

                if (!file.exists()) {
                    this.appContext.getHud().showMessage(Strings.failToCreateX.format(file.getPath()));
                } else {
                    FileBrowserController.this.refresh();
                }

            })).run(this.appContext);
        });
        this.panel.getNewFile().addChangeListener(event -> {
            updateSaveState();
        });
        this.panel.getNewFileSave().addActionListener(event -> {
            // The target is built from the folder text and getFullText of the name field, and
            // confirmSave asks before replacing an existing file.
            File file = new File(this.panel.getFolder().getText(), this.panel.getNewFile().getFullText());

            confirmSave(file);
        });
        this.panel.getDrivesToogle().init(this.appContext);

        String path;

        // The dialog starts in the tool host's home directory.
        path = this.appContext.getToolHost().getHomeDirectory().getAbsolutePath();

        this.panel.getFolder().setText(path);

        loadDrives();

        refresh();
    }

    public final String getFolder() {
        return this.panel.getFolder().getText();
    }

    public final void setFolder(String value) {
        // An empty string is ignored and keeps the current folder. A null value is not accepted,
        // because value.length() throws.
        if ((value.length() == 0)) {
            return;
        }

        this.panel.getFolder().setText(value);
    }

    public final String getFileFilterText() {
        return this.panel.getFileFilter().getText();
    }

    public final void setFileFilterText(String text) {
        this.panel.getFileFilter().setText(text);
    }

    /** Same as getFolder. */
    public final String getCurrentFolder() {
        return getFolder();
    }

    /** Same as setFolder. */
    public final void setCurrentFolder(String value) {
        setFolder(value);
    }

    /** Same as getFolder. */
    public final String getPath() {
        return getFolder();
    }

    /** Same as setFolder. */
    public final void setPath(String value) {
        setFolder(value);
    }

    /** Same as setFolder: the viewer keeps the browser's folder under the name title. */
    public final void setTitle(String value) {
        setFolder(value);
    }

    /** Same as getFileFilterText. */
    public final String getFilter() {
        return getFileFilterText();
    }

    /** Same as setFileFilterText. */
    public final void setFilter(String text) {
        setFileFilterText(text);
    }

    /** The panel, shown as a dialog by the Hud. */
    public final FileBrowserPanel getDialog() {
        return panel;
    }

    public final Predicate<File> getSelectedFilter() {
        return this.panel.getFileFilters().getSelectedElement();
    }

    private boolean hasCallback() {
        return (callback != null);
    }

    public final void open(
        ValidCallback<File> callback,
        Array<Predicate<File>> fileFilters,
        Predicate<File> selectedFilter,
        String fileFilterText, // optional fileFilter
        boolean editable, // if the filter text is editable
        boolean openMode,
        boolean clearIfNotEmpty, // Offer to clear the folder if openMode and folder not empty
        boolean saveMode, // enables creating folders and entering a new file name
        Object message
    ) {

        // The callback is replaced on every call. A previous caller that never completed gets
        // neither onValid nor cancel.
        this.callback = callback;

        this.openMode = openMode;
        this.clearIfNotEmpty = clearIfNotEmpty;
        this.saveMode = saveMode;

        final Label messageLabel;

        (messageLabel = this.panel.getMessage()).setTextObject(message);
        messageLabel.setVisible(message != null);


        final boolean filterOrSaveMode;
        // A non-empty filter list shows the combo and hides the text filter. A null or empty list
        // does the reverse.
        filterOrSaveMode = fileFilters != null && !fileFilters.isEmpty();
        this.panel.getFileFilters().setVisible(filterOrSaveMode);
        this.panel.getFileFilter().setVisible(!filterOrSaveMode);

        if (filterOrSaveMode) {
            this.panel.getFileFilters().setElements(fileFilters);
            this.panel.getFileFilters().setSelectedElement(selectedFilter);
        } else {
            // Only a given fileFilterText overwrites the text filter. An editable field keeps
            // whatever the user typed last time, and a non-editable one is cleared.
            if (fileFilterText != null) {

                this.panel.getFileFilter().setText(fileFilterText);
            } else if (this.panel.getFileFilter().isEditable()) {
                // Leave the editable fileFilter be what is there
            } else {
                // Clear not editable fileFilter
                this.panel.getFileFilter().setText(null);
            }

            // Editability is applied after the text decision because that decision reads the
            // field's previous editable state.
            this.panel.getFileFilter().setEditable(editable);
        }

        final Label open;

        (open = this.panel.getOpen()).setVisible(openMode);
        // Re-enabled on every open because refreshTask may have disabled it for the previous
        // folder.
        open.setEnabled(true);

        if (openMode) {
            open.setTextObject(Strings.open);
        } else {
            open.setTextObject(Strings.browseFS);
        }

        // saveMode controls both the new-folder menu and the file-name panel.
        this.panel.getNewFolderPopup().setEnabled(saveMode);
        this.panel.getNewFilePanel().setVisible(saveMode);

        if (saveMode) {
            updateSaveState();
        }

        this.panel.setVisible(true);

        // After set saveMode
        updateNewFileAppender();

        refresh(); // Loads files for starting directory
    }


    private void complete(File file) {

        // A null file means cancel. With no callback the panel is still hidden.
        if (FileBrowserController.this.callback != null) {
            if (file != null) {
                callback.onValid(file);
            } else {
                callback.cancel();
            }
        }

        // Clearing the callback makes later completions only hide the panel without notifying
        // anyone.
        FileBrowserController.this.callback = null;

        this.panel.setVisible(false);
    }


    private void confirmSave(File outputFile) {

        // An existing target needs an erase confirmation before complete. A new file completes
        // immediately.
        if (outputFile.exists()) {
            this.appContext.getHud().confirm((r) -> {
                complete(outputFile);
            }, Strings.eraseFile);
        } else {
            complete(outputFile);
        }
    }


    private void loadDrives() {
        final Array<FileEntry> drivesList;
        drivesList = new Array<>();

        final ToolHost renderer;

        renderer = appContext.getToolHost();

        for (File root : File.listRoots()) {

            String name;

            name = root.getPath();

            // The last character of a root path longer than one character is dropped, so "C:\"
            // becomes "C:" while "/" stays "/".
            if (name.length() > 1) {
                name = name.substring(0, name.length() - 1);
            }

            // ensureRoot runs before getRootLabel, and a non-null label is appended after a space.
            renderer.ensureRoot(root);

            String label;

            if ((label = renderer.getRootLabel(root)) != null) {
                name += " " + label;
            }

            drivesList.add(new FileEntry(root, name));
        }

        this.panel.getDrives().setElements(drivesList);
        // The drives toggle is shown only with more than one root, so a single "/" root hides it.
        this.panel.getDrivesToogle().setVisible(drivesList.size() > 1);
    }

    private void refresh() {

        IWorker worker = IxleDex.get().requestWorker();

        // While refreshTask is running it is invalidated rather than queued a second time, so at
        // most one instance is submitted from here.
        if (this.refreshTask.isComputing()) {
            this.refreshTask.invalidate();
        } else {
            worker.queue(this.refreshTask);
        }
    }


    private void updateSaveState() {

        final File fileA = new File(this.panel.getFolder().getText(), this.panel.getNewFile().getFullText());

        // Save is enabled only when the name field is non-empty and the combined path is not an
        // existing directory.
        boolean enabled = !fileA.isDirectory() &&
            panel.getNewFile().getText() != null &&
            !panel.getNewFile().getText().isEmpty();

        final Predicate<File> fileFilter;
        if (enabled && this.panel.getFileFilters().isVisibleHerited() &&
            (fileFilter = this.panel.getFileFilters().getSelectedElement()) != null) {
            // When a predicate is active it must also accept the target. Example: with a .png
            // filter and name "a", the result depends on what getFullText adds.
            enabled &= fileFilter.test(fileA);
        }

        this.panel.getNewFileSave().setEnabled(enabled);
    }


    private void updateNewFileAppender() {

        String appender;

        appender = null;

        final Predicate<File> predicate;

        // The appender is set only in saveMode with an ExtensionFileFilter selected, giving "."
        // plus its extension, for example ".png". In any other case it is null.
        if (saveMode) {
            if (this.panel.getFileFilters().isVisibleHerited() &&
                (predicate = this.panel.getFileFilters().getSelectedElement()) instanceof ExtensionFileFilter) {
                appender = "." + ((ExtensionFileFilter) predicate).getExtension();
            }
        }

        this.panel.getNewFile().setAppender(appender);
    }


    private FileBrowserController(AppContext appContext) {
        this.appContext = appContext;
    }

    public final FileBrowserPanel getPanel() {
        return panel;
    }

}
