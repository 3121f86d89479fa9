/*
 * Drives the shared editor, which EditorDriver starts once for the class, through project jobs.
 * Each test opens its own folder under the temporary root and checks files, titles, menus,
 * versions or widgets. State is shared through EditorDriver's static app and editor and through
 * this class's static fields. Those fields are filled in @BeforeAll, which then closes the start
 * project. @AfterEach answers any message box left open and closes the project, so each test
 * begins with nothing open. Tests that need an editor of their own save the shared app and editor,
 * start another, and restore both in a finally block.
 */
package ixledex.editor;

import app.AppContext;
import app.CameraController;
import app.Strings;
import app.AttachableComponent;
import app.Commit;
import app.EditorHub;
import app.GitVersionManager;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.threading.Task;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.TreeTable;
import com.ixledex.ui.widget.Widget;
import com.ixledex.util.Tree;
import com.ixledex.util.Trees;
import ixledex.editor.gl.level.LevelsPanel;
import ixledex.editor.gl.level.popup.LevelsPopup;
import ixledex.editor.gl.versioning.history.HistoryPanel;
import ixledex.editor.ui.screen.editor.options.clip.ClipPlaneEditor;
import ixledex.editor.ui.screen.editor.options.misc.MiscPanel;
import ixledex.tool.ui.widget.NameWidget;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import ixledex.tool.plugin.ui.widget.PanelToogle;
import ixledex.editor.gl.versioning.validation.ValidationPanel;
import ixledex.tool.plugin.ui.component.browser.FileBrowserPanel;
import ixledex.tool.plugin.ui.popup.MessageBox;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

import static ixledex.editor.EditorDriver.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The world editor's project jobs, each reached from the started editor as a user reaches it: the
 * -project= and -plugin= arguments, the File menu keys, the file browser, the message boxes and the
 * versioning panels, driven on the frame thread through {@link EditorDriver}.
 */
class ProjectTest
{
    /** A plug-in given with -plugin=: attached when the project opens. */
    public static final class CountingPlugin implements AttachableComponent
    {
        /**
         * Counts attach calls over all instances and is never reset, so tests compare it with a
         * value they read earlier rather than with a fixed number. It is volatile because the
         * editor attaches plug-ins on its own thread while the test thread polls it.
         */
        static volatile int attached;
        /**
         * Non-null from attach until detach; isAttached reports exactly that.
         */
        private EditorHub hub;

        @Override
        public boolean isAttached()
        {
            return hub != null;
        }

        @Override
        public void attach(EditorHub hub)
        {
            this.hub = hub;
            // Counts every attach, including a second attach when undo opens the same project
            // folder again (checked near the end of the plug-in undo test).
            attached++;
        }

        @Override
        public void detach()
        {
            hub = null;
        }
    }

    /**
     * One JUnit temporary directory for the whole class; each test works in a subfolder of its
     * own, so tests do not see each other's projects.
     */
    @TempDir
    static Path root;
    static Path startProject;
    static Project openedAtStart;
    static int attachedAtStart;

    @BeforeAll
    static void startEditor() throws Exception
    {
        // The project file declares compatibility version 17. The older-project tests write 16 to
        // force a conversion.
        startProject = Files.createDirectories(root.resolve("start"));
        writeJson(startProject.resolve("project.worldproject.json"), "world_project", "{ \"xml_version\": { \"value\": \"17\" } }");
        // The settings hide the grid, pick FreeCamera and set axis-angle radians.
        // projectGivenOnTheCommandLine... asserts each of these values.
        writeJson(startProject.resolve("project.worldeditorsettings.json"), "worldeditor_settings",
                "{ \"rotationInfo\": { \"type\": \"AxisAnglesRadians\" } }, "
                + "{ \"misc\": { \"#children\": [ { \"showGrid\": { \"value\": \"false\" } } ] } }, "
                + "{ \"camera\": { \"type\": \"FreeCamera\" } }");
        // One platform named "default"; getPlatformNames must return exactly that one-element
        // array.
        Files.writeString(startProject.resolve("project.assetrepo.json"),
                "{ \"asset_repository\": { \"name\": \"project\", \"version\": \"1\", \"#children\": [ { \"platform\": { \"name\": \"default\" } } ] } }");
        // The user file gives the committer; the first git commit's committer name is checked
        // against it.
        writeJson(startProject.resolve("user.json"), "user",
                "{ \"userName\": { \"value\": \"Ann\" } }, { \"userEmail\": { \"value\": \"ann@example.com\" } }");
        // Two plug-in arguments are given, and the second names no class. Startup must still open
        // the project, and only the first plug-in may count an attach, so attachedAtStart is 1.
        start("-project=" + startProject, "-plugin=" + CountingPlugin.class.getName(), "-plugin=no.such.Plugin");
        // Save being enabled is also awaited, as the sign that the menu has taken the opened
        // project in, not just that it is ready.
        until(() -> editor.getActiveWorld() != null && editor.getActiveWorld().isReady() && menu().getSave().isEnabled(), "the -project folder opens");
        openedAtStart = editor.getActiveWorld();
        // Attaching can follow readiness, so the wait is for the count itself; the value is then
        // frozen in attachedAtStart.
        until(() -> CountingPlugin.attached > 0, "the start callback registers the -plugin classes");
        attachedAtStart = CountingPlugin.attached;
        // Closes the start project through the same path that runs after each test. An instance is
        // needed because closeWhatIsOpen is an instance method.
        new ProjectTest().closeWhatIsOpen();
    }

    @AfterAll
    static void stopEditor()
    {
        // Ends the shared application once all tests are done.
        app.getApplication2().destroy();
    }

    @AfterEach
    void closeWhatIsOpen() throws Exception
    {
        // Every box left open is answered, then the project is closed with Ctrl+W.
        for (Widget dialog : dialogs())
        {
            // Only dialogs holding a MessageBox are answered. Each gets "yes", so no box from a
            // finished test is left for the next test's box() lookup to find.
            MessageBox box = find(dialog, MessageBox.class);
            if (box != null) click(box.findWidget("messagebox-yes"));
        }
        // Tests that end with the project already closed, such as the failed conversions, skip the
        // close.
        if (editor.getActiveWorld() != null) close();
    }

    // ---- helpers of these tests

    static void writeJson(Path file, String rootTag, String children) throws Exception
    {
        // Children are raw JSON object texts joined by commas. For example, rootTag "user" with
        // two objects writes { "user": { "#children": [ obj1, obj2 ] } }.
        Files.writeString(file, "{ \"" + rootTag + "\": { \"#children\": [ " + children + " ] } }");
    }

    /** The open message box whose text starts with the given one, once it opens. */
    static MessageBox box(Object prefix) throws Exception
    {
        // eventually retries openBox until it returns a box. The prefix is an Object so EditorText
        // entries can be passed as well as plain strings.
        return eventually(() -> openBox(prefix), "the box \"" + prefix + "\" opens");
    }

    /** The rows of the tree, read on the frame thread. */
    static String rows(TreeTable<?> tree)
    {
        // Both checked exceptions are wrapped so rows can be called inside until conditions and
        // failure-message concatenations, as the history sort test does.
        try
        {
            return onFrame(() -> {
                try
                {
                    // Reads the table's private "root" field by reflection on the frame thread. An
                    // empty table gives "".
                    Tree<?> root = (Tree<?>) get(tree, "root");
                    // The first listed value is the root's own, which shows as the empty first
                    // entry in the expected rows, for example "[, 0.1.0, 0.1.1, 0.2.0]".
                    return root == null ? "" : Trees.listValues(root).toString();
                } catch (ReflectiveOperationException e)
                {
                    throw new IllegalStateException(e);
                }
            });
        } catch (InterruptedException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Clicks "add" of the levels popup, as the user adds a level. */
    static void addLevel() throws Exception
    {
        // The count is taken first so the wait below needs exactly one more entry; a level that
        // was already there does not satisfy it.
        int levels = editor.getEntries().length;
        LevelsPopup popup = (LevelsPopup) get(find(editor.createWidget(), LevelsPanel.class), "levelsMenu");
        // The popup's first widget is its add entry.
        click(popup.getWidgets().get(0));
        until(() -> editor.getEntries().length == levels + 1 && editor.getLevel() != null, "a level is added");
    }

    /** The history panel, its versioning section pinned open as the user does (unpinned, it minimizes while the mouse is elsewhere). */
    static HistoryPanel historyPanel() throws Exception
    {
        PanelToogle versioning = (PanelToogle) get(editor.getEditorScreen().getEditorPanel(), "panelToogle5");
        onFrame(() -> {
            // Auto-minimize is turned off before un-minimizing; in the other order the section
            // could minimize again while the pointer is elsewhere.
            versioning.setAutoMinimize(false);
            versioning.setMinimized(false);
        });
        return (HistoryPanel) editor.getEditorScreen().getEditorPanel().findWidget("editor-history");
    }

    /** Waits until the editor's queue passes a task queued now, so what it queued before has run. */
    static void queuePassed() throws Exception
    {
        AtomicBoolean reached = new AtomicBoolean();
        // The submitted task only sets the flag. Once it has run, tasks queued before it have been
        // taken from the queue, which is what queuePassed waits for.
        app.getTaskQueue().submit(new Task<>(task -> { reached.set(true); return true; }));
        until(reached::get, "the editor's queue passes");
    }

    /** The versions of the project the editor opens in place of the given one, as undo and redo open the folder again. */
    static GitVersionManager reopened(Project before) throws Exception
    {
        return eventually(() -> {
            Project open = editor.getActiveWorld();
            // Identity with the old Project is what separates "opened again" from "still open":
            // undo and redo make a new Project for the same folder. The new one must also be ready
            // before its manager is returned.
            return open != before && open != null && open.isReady() ? open.getVersionManager() : null;
        }, "the folder opens again");
    }

    // ---- jobs

    @Test
    void projectGivenOnTheCommandLineOpensWithItsSettingsUserAndPlugins() throws Exception
    {
        Project project = openedAtStart;
        // Compares with the folder given after -project=.
        assertEquals(startProject.toFile(), project.getDirectory());
        assertEquals(17, project.getInfo().getCompatVersion());
        assertFalse(project.getEditorSettings().isGridVisible(), "the editor settings are read");
        assertEquals(CameraController.CameraMode.FreeCamera, project.getEditorSettings().getCameraMode());
        assertEquals(ixledex.tool.ui.widget.QuatField.Mode.AxisAnglesRadians, project.getEditorSettings().getRotationMode());
        assertEquals("Ann", project.getUserProfile().getName(), "the user profile is read");
        assertArrayEquals(new String[]{"default"}, project.getPlatformNames(), "the asset repository is read");
        // attachedAtStart was frozen before any other test re-attached the plug-in, so 1 means the
        // known class attached once and the unknown one added nothing.
        assertEquals(1, attachedAtStart, "the -plugin class is attached, the unknown one skipped");
        assertTrue(new File(startProject.toFile(), ".git").isDirectory(), "the folder becomes a git repository");
        RevCommit first = null;
        try (Git git = Git.open(startProject.toFile()))
        {
            // git log lists commits newest first, so keeping the last one seen yields the oldest,
            // the project's first version.
            for (RevCommit commit : git.log().call()) first = commit;
        }
        assertEquals("Ann", first.getCommitterIdent().getName(), "the first version is made by the folder's user");
    }

    @Test
    void ctrlOOpensAFolderCtrlSSavesItAndCtrlWClosesIt() throws Exception
    {
        Path folder = root.resolve("fresh");
        Project project = openNew(folder);
        // A folder with no project files becomes a JSON project; the XML test shows the other
        // case.
        assertTrue(project.usesDefaultFormat(), "a new project is JSON");
        // Saving first means the "*" awaited after addLevel comes from the added level.
        save();
        addLevel();
        until(() -> app.getWindow().getTitle().startsWith("*"), "an added level leaves the project unsaved: its title starts with *");

        save();
        // After saving, the title loses its "*". It shows the level's default name, then the
        // revision in brackets starting with 0.1.0.
        until(() -> app.getWindow().getTitle().matches("default_name \\[0\\.1\\.0 .*\\] - Bonzai Engine Editor"), "the saved title shows the level and the revision");
        NameWidget levelName = (NameWidget) get(find(editor.createWidget(), LevelsPanel.class), "levelNameWidget");
        type((TextField) get(levelName, "popupNameField"), "renamed");
        click((Widget) get(levelName, "applyLabel"));
        until(() -> app.getWindow().getTitle().startsWith("*renamed"), "a renamed level leaves the project unsaved");
        save();
        for (String name : new String[]{"project.worldproject.json", "project.worldeditorsettings.json", "project.assetrepo.json"})
            assertTrue(Files.exists(folder.resolve(name)), name);
        // Besides the three files existing, ProjectFiles must accept the folder as a valid
        // project.
        assertTrue(new ProjectFiles(folder.toFile()).isProjectValid());

        close();
        // Both checks are needed: Save disabled in the menu, and the Project object itself marked
        // closed.
        until(() -> !menu().getSave().isEnabled() && project.isClosed(), "closed, nothing to save");
    }

    @Test
    void olderProjectIsBackedUpReplayedAndRestoredWhenItsStepFails() throws Exception
    {
        Path old = Files.createDirectories(root.resolve("old"));
        // Version 16 is older than the 17 used elsewhere, so opening it asks for a backup folder
        // and starts a conversion.
        writeJson(old.resolve("project.worldproject.json"), "world_project", "{ \"xml_version\": { \"value\": \"16\" } }");
        writeJson(old.resolve("user.json"), "user", "{ \"userName\": { \"value\": \"Bo\" } }, { \"userEmail\": { \"value\": \"bo@example.com\" } }");
        // A marker file whose content is checked in both the backup and the restored folder.
        Files.writeString(old.resolve("notes.txt"), "old notes");
        Path backup = Files.createDirectories(root.resolve("backup"));

        openWithBrowser(old);
        answer(EditorText.backupDirForConvertQ, "yes");
        FileBrowserPanel browser = dialog(FileBrowserPanel.class);
        // Typed into the browser's folder field on the frame thread, then Open confirms it as the
        // backup target.
        onFrame(() -> browser.getFolder().setText(backup.toString()));
        click(browser.getOpen());

        // The failure box is only awaited, not answered; closeWhatIsOpen answers it after the
        // test.
        box(EditorText.convertFailedQ);
        until(() -> editor.getActiveWorld() == null, "the project is closed");
        assertEquals("old notes", Files.readString(backup.resolve("notes.txt")), "the backup holds the project");
        // The backup includes the .git folder that opening the project creates.
        assertTrue(Files.isDirectory(backup.resolve(".git")), "with its history");
        assertEquals("old notes", Files.readString(old.resolve("notes.txt")), "the project is restored from the backup");
        assertTrue(Files.readString(old.resolve("project.worldproject.json")).contains("16"));
    }

    @Test
    void undoRedoAndTheHistoryPanelOrderMoveBetweenVersions() throws Exception
    {
        Path folder = root.resolve("versions");
        Project project = openNew(folder);
        // A new project starts at version 0.1.0.
        Commit first = project.getVersionManager().getLatestVersion();
        assertEquals("0.1.0", first.getVersion().format());

        save();
        until(() -> menu().getUndo().isEnabled(), "saved changes can be undone");
        // Key 90 with Ctrl and without Shift is Ctrl+Z, undo; the same key with Shift is redo.
        key(90, true, false);
        GitVersionManager back = reopened(project);
        // Commits are compared by their text because the reopened manager builds new Commit
        // objects. isClean means no uncommitted changes remain.
        assertTrue(back.getLatestVersion().toString().equals(first.toString()) && back.isClean(), "Ctrl+Z commits the changes and goes back");
        // Version 0.1.0 predates the save, so going back to it removes the saved project file from
        // the folder.
        assertFalse(Files.exists(folder.resolve("project.worldproject.json")));
        until(() -> menu().getRedo().isEnabled(), "redo is offered");
        Project undone = editor.getActiveWorld();
        key(90, true, true);
        GitVersionManager versions = reopened(undone);
        Commit second = versions.getLatestVersion();
        // Redo reaches the commit that undo made of the saved changes, one patch above 0.1.0.
        assertEquals("0.1.1", second.getVersion().format());
        assertTrue(Files.exists(folder.resolve("project.worldproject.json")));

        // The history panel sorts the versions by version, date, tag and in tree order; 0.1.1 tagged, the next is 0.2.0.
        versions.createTag(first, "v1", "one", null);
        versions.createTag(second, "v2", "two", null);
        Files.writeString(folder.resolve("c.txt"), "c");
        assertTrue(versions.commitChanges(null, new java.util.Date()));
        HistoryPanel history = historyPanel();
        TreeTable<?> tree = (TreeTable<?>) history.findWidget("history-tree");
        ComboBox<?> sort = (ComboBox<?>) history.findWidget("history-sort");
        // Indexed by sort mode. Mode 1 gives version order. Mode 2 groups by minor, newest group
        // first. Mode 3 groups by date under "today". Mode 0 lists only the tagged versions,
        // newest tag first, so untagged 0.2.0 is absent.
        String[] rows = {"[, 0.1.0, 0.1.1, 0.2.0]", "[, 0.2.x, 0.2.0, 0.1.x, 0.1.0, 0.1.1]",
                "[, " + EditorText.today.getText() + ", 0.2.0, 0.1.1, 0.1.0]", "[, v2 [0.1.1], v1 [0.1.0]]"};
        for (int mode : new int[]{1, 2, 3, 0})
        {
            onFrame(() -> sort.setSelectedIndex(mode));
            // Polls because the tree rebuilds after the selection changes. The message reads the
            // rows again at failure time.
            until(() -> rows[mode].equals(rows(tree)), sort.getElement(mode) + ": " + rows[mode] + ", not " + rows(tree));
        }
    }

    @Test
    void undoWithDeleteUncommittedChangesTickedDropsTheEditsAndTheBoxShowsTheVersionOpenedAgain() throws Exception
    {
        Project project = openNew(root.resolve("drop-undo"));
        CheckBox option = (CheckBox) historyPanel().findWidget("history-deleteUnsaved");
        // Ticked before any edit, so the undo below drops the saved level instead of committing
        // it.
        click(option);
        addLevel();
        save();
        until(() -> menu().getUndo().isEnabled(), "saved changes can be undone");
        // The versioning section is folded, as it is while the mouse is elsewhere: its tree waits to be shown again.
        click((Widget) get(get(editor.getEditorScreen().getEditorPanel(), "panelToogle5"), "barToggleButton"));
        key(90, true, false);
        GitVersionManager versions = reopened(project);
        assertEquals(0, editor.getEntries().length, "the saved level is dropped, not committed");
        // Each version row holds a version and then, after a space, more text. The regex removes
        // the space and that text, so "[0.1.0 …]" becomes "[0.1.0]".
        assertEquals("[0.1.0]", Trees.listValues(versions.getVersionTree()).toString().replaceAll(" [^,\\]]*", ""));
        // The option lives in the project's save settings, and the version opened again has it
        // off.
        assertFalse(editor.getActiveWorld().getSaveSettings().isDeleteUnsaved(), "the version opened again has the option off");
        until(() -> !option.isSelected(), "and its box shows it");
    }

    @Test
    void deletingUncommittedChangesNowDropsTheEditsSoTheHistoryCanBeDeleted() throws Exception
    {
        Path folder = root.resolve("delete-now");
        Project project = openNew(folder);
        save();
        for (String file : new String[] {"a.txt", "b.txt"})
        {
            Files.writeString(folder.resolve(file), file);
            // After the first save, these commits become 0.1.1 and 0.1.2. The level added next is
            // saved but not committed.
            assertTrue(project.getVersionManager().commitChanges(null, new java.util.Date()));
        }
        addLevel();
        save();

        HistoryPanel history = historyPanel();
        click(history.findWidget("history-deleteUnsavedNow"));
        // Dropping now discards the uncommitted level and reopens the folder at 0.1.2.
        answer(EditorText.deleteSnapshotsQ, "yes");
        GitVersionManager versions = reopened(project);
        assertEquals(0, editor.getEntries().length, "the dropped level is gone from the editor too");
        // History deletion is offered only once the version is clean.
        until(() -> history.findWidget("history-delete").isEnabled(), "a clean version's history can be deleted");
        click(history.findWidget("history-delete"));
        answer(EditorText.deleteHistoyQ, "yes");
        // Only the first and newest versions remain: 0.1.1 between them is gone, and each row
        // still carries its date after a space.
        until(() -> Trees.listValues(versions.getVersionTree()).toString().matches("\\[0\\.1\\.0 [^,]*, 0\\.1\\.2 [^,]*\\]"),
                "the versions between the first and the newest are deleted: " + Trees.listValues(versions.getVersionTree()));
        assertEquals(0, editor.getEntries().length);
    }

    @Test
    void viewStateOfAProjectIsNotCarriedIntoTheNextOne() throws Exception
    {
        openNew(root.resolve("clip-a"));
        ClipPlaneEditor clip = editor.getEditorScreen().getClipPlaneEditor();
        CheckBox bounds = (CheckBox) get(find(editor.createWidget(), MiscPanel.class), "boundingVolume");
        // Both options are switched on in the first project through their own widgets.
        click((Widget) get(clip, "enabledCheck"));
        click(bounds);
        assertTrue(clip.isClipPlaneEnabled() && bounds.isSelected());
        close();
        Project next = openNew(root.resolve("clip-b"));
        // The widgets are shared by the editor screen, so they must reset when the next project
        // opens rather than keep the first project's state.
        until(() -> !clip.isClipPlaneEnabled() && !bounds.isSelected(), "the next project shows its own clip plane and bounding volumes");
        save();
        assertFalse(next.getEditorSettings().isAutoSave(), "and saves it");
    }

    @Test
    void validationPanelCreatesAndEditsTheReleaseTag() throws Exception
    {
        Project project = openNew(root.resolve("release"));
        GitVersionManager versions = project.getVersionManager();
        ValidationPanel validation = (ValidationPanel) editor.getEditorScreen().getEditorPanel().findWidget("editor-validation");
        until(() -> validation.findWidget("validation-panel").isEnabled(), "a committed version can be released");

        // The space in "first release" is stored as an underscore, as normalizeTag does in the
        // versions test.
        type((TextField) validation.findWidget("validation-tag"), "first release");
        type((TextField) validation.findWidget("validation-message"), "the first one");
        click(validation.findWidget("validation-ok"));
        assertEquals("first_release", versions.getVersionName(versions.getLatestVersion()));
        assertEquals("the first one", versions.getTagMessage("first_release"));

        // Confirming again on the same version replaces the tag: the new name is read back and the
        // old tag object no longer exists.
        type((TextField) validation.findWidget("validation-tag"), "v1");
        type((TextField) validation.findWidget("validation-message"), "renamed");
        click(validation.findWidget("validation-ok"));
        assertEquals("v1", versions.getVersionName(versions.getLatestVersion()), "editing deletes and creates the tag");
        assertNull(versions.getTagObject("first_release"));
    }

    @Test
    void userPanelSetsTheCommitterOfTheNextVersion() throws Exception
    {
        Path folder = root.resolve("user");
        Project project = openNew(folder);
        // A new project has no user yet: the user box asks for one; OK commits as that user.
        MessageBox box = box(EditorText.committerInfo);
        type((TextField) box.findWidget("user-username"), "Cleo");
        type((TextField) box.findWidget("user-useremail"), "cleo@example.com");
        // The box stays open while the project is saved; its yes button then commits the saved
        // files as the typed user.
        save();
        click(box.findWidget("messagebox-yes"));
        GitVersionManager versions = project.getVersionManager();
        // Saving plus OK makes 0.1.1, and the version must be clean afterwards.
        until(() -> versions.isClean() && "0.1.1".equals(versions.getLatestVersion().getVersion().format()), "OK commits the saved project");
        assertEquals("Cleo", versions.getLatestVersion().getIdent().getName());
        assertEquals("cleo@example.com", versions.getLatestVersion().getIdent().getEmailAddress());
        assertTrue(Files.readString(folder.resolve("user.json")).contains("Cleo"), "the user is saved with the project");
        try (Git git = Git.open(folder.toFile()))
        {
            // The user file is listed among ignored files, so it stays out of every commit.
            assertTrue(git.status().call().getIgnoredNotInIndex().contains("user.json"), "but kept out of its versions");
        }

        // The next new project asks once: the box answered before no longer listens.
        close();
        openNew(root.resolve("user-next"));
        box(EditorText.committerInfo);
        // Lets any second box queued for the new project open before the count.
        queuePassed();
        int boxes = 0;
        for (Widget dialog : dialogs())
            if (find(dialog, MessageBox.class) != null && text(find(dialog, MessageBox.class)).startsWith(EditorText.committerInfo.toString())) boxes++;
        assertEquals(1, boxes);
    }

    @Test
    void editorSettingsAreKeptWithTheProjectAndRestoredOnOpen() throws Exception
    {
        Path folder = root.resolve("settings");
        Project project = openNew(folder);
        EditorSettings settings = project.getEditorSettings();
        // These values are set straight on the settings object; the two boxes below are clicked
        // through the UI instead.
        settings.setCameraMode(CameraController.CameraMode.FreeCamera);
        settings.setUnlit(true);
        settings.setGridVisible(false);
        settings.setSplineVisible(false);
        settings.setClipEnabled(true);
        settings.setScriptClasspath("scripts");
        settings.setResourceClasspath("resources");
        // The bounding volumes box and the history's "delete uncommitted changes" box, clicked as the user does.
        click((Widget) get(find(editor.createWidget(), MiscPanel.class), "boundingVolume"));
        click(historyPanel().findWidget("history-deleteUnsaved"));
        // reopen closes and opens the folder; every value is then read from the new Project.
        Project reopened = reopen();
        EditorSettings read = reopened.getEditorSettings();
        assertTrue(read.getRenderOptions().isDrawBoundingVolume(), "the bounding volumes are kept");
        assertTrue(reopened.getSaveSettings().isDeleteUnsaved(), "the option is kept");
        // Polls because the checkbox is updated after the reopened project is ready.
        until(() -> ((CheckBox) editor.getEditorScreen().getEditorPanel().findWidget("history-deleteUnsaved")).isSelected(), "the option's box shows it");
        assertEquals(CameraController.CameraMode.FreeCamera, read.getCameraMode());
        assertTrue(read.isUnlit());
        assertFalse(read.isGridVisible());
        assertFalse(read.isSplineVisible());
        assertTrue(read.isClipEnabled());
        assertEquals("scripts", read.getScriptClasspath());
        assertEquals("resources", read.getResourceClasspath());
    }

    @Test
    void pluginsLoadAndUnloadTheLevelExportMenu() throws Exception
    {
        Project project = openNew(root.resolve("plugins"));
        Menu plugins = menu().getPlugins();
        // The Plugins menu gets entries only while the level export plug-in is attached; its
        // widget count follows detachAll and attachAll.
        assertTrue(plugins.getNumWidgets() > 0, "the level export plug-in is attached on open");
        project.getPluginManager().detachAll();
        assertEquals(0, plugins.getNumWidgets(), "unloaded");
        project.getPluginManager().attachAll();
        assertTrue(plugins.getNumWidgets() > 0, "loaded again");
    }

    /** Takes the place of System.exit while a job that ends the program runs. */
    @SuppressWarnings("removal")
    static final class ExitTrap extends SecurityManager
    {
        /**
         * Null until an exit is tried. It is volatile because the exiting thread writes it and the
         * test thread polls it.
         */
        volatile Integer status;

        @Override
        public void checkExit(int status)
        {
            // Records the status, then throws so the JVM keeps running; the thread that called
            // exit unwinds with a SecurityException.
            this.status = status;
            throw new SecurityException("exit " + status);
        }

        /**
         * Empty checks grant every other permission, so installing this manager stops only exits.
         */
        @Override
        public void checkPermission(java.security.Permission permission)
        {
        }

        @Override
        public void checkPermission(java.security.Permission permission, Object context)
        {
        }
    }

    /**
     * Starts an editor of its own on the folder (the job ends the program), runs the body on it and returns the
     * exit status; the shared editor is driven again after.
     */
    @SuppressWarnings("removal")
    static int exitStatusOfAnEditorOn(Path folder, Executable body) throws Throwable
    {
        // start replaces EditorDriver's static app and editor, so the shared ones are kept here
        // and put back in finally.
        AppContext shared = app;
        BonzaiEditor sharedEditor = editor;
        ExitTrap trap = new ExitTrap();
        try
        {
            start("-project=" + folder);
            // Installed after start, so only exits from the body and what follows are trapped.
            System.setSecurityManager(trap);
            body.execute();
            // Exiting can happen on another thread after the body returns, so the status is
            // polled.
            until(() -> trap.status != null, "the program exits");
            return trap.status;
        } finally
        {
            // The manager is removed before the local editor is destroyed, and the shared editor
            // is restored so later tests drive it again.
            System.setSecurityManager(null);
            app.getApplication2().destroy();
            EditorDriver.app = shared;
            EditorDriver.editor = sharedEditor;
        }
    }

    @Test
    void pluginClassesStayWithTheProjectThatUndoOpensAgain() throws Exception
    {
        AppContext shared = app;
        BonzaiEditor sharedEditor = editor;
        try
        {
            // A separate editor is started here because the shared one was started with a plug-in
            // list this test must not depend on.
            start("-project=" + Files.createDirectories(root.resolve("plugin-undo")), "-plugin=" + CountingPlugin.class.getName());
            until(() -> editor.getActiveWorld() != null && editor.getActiveWorld().isReady() && menu().getSave().isEnabled(), "the project opens");
            Project project = editor.getActiveWorld();
            // The count is read after opening, so the +1 awaited below comes only from the undo's
            // reopen.
            int attached = CountingPlugin.attached;
            save();
            until(() -> menu().getUndo().isEnabled(), "saved changes can be undone");
            key(90, true, false);
            reopened(project);
            until(() -> CountingPlugin.attached == attached + 1, "the -plugin class is attached to the project opened again");
        } finally
        {
            app.getApplication2().destroy();
            EditorDriver.app = shared;
            EditorDriver.editor = sharedEditor;
        }
    }

    @Test
    void quitAsksToSaveClosesTheProjectAndExits() throws Throwable
    {
        Path folder = Files.createDirectories(root.resolve("quit"));
        // A one-element array lets the lambda hand the opened project out, since lambdas can only
        // capture effectively final locals.
        Project[] project = new Project[1];
        assertEquals(0, exitStatusOfAnEditorOn(folder, () -> {
            until(() -> editor.getActiveWorld() != null && editor.getActiveWorld().isReady(), "opened");
            project[0] = editor.getActiveWorld();
            addLevel();
            // Escape, as the window's close does, goes to the editor's quit handling.
            onFrame(() -> app.getPluginUi().keyPressed(new KeyEvent(null, KeyEvent.KEY_PRESSED, 27, (char) 0, false, false, false)));
            answer(Strings.quitWithoutSave, "yes");
        }));
        // The project must be closed and its files written, even though the question mentions
        // quitting without saving.
        assertTrue(project[0].isClosed(), "the project is saved and closed");
        assertTrue(Files.exists(folder.resolve("project.worldproject.json")));
    }

    @Test
    void cancellingTheBackupChoiceOfAConversionAbortsIt() throws Exception
    {
        Path old = Files.createDirectories(root.resolve("old-cancelled"));
        writeJson(old.resolve("project.worldproject.json"), "world_project", "{ \"xml_version\": { \"value\": \"16\" } }");
        openWithBrowser(old);
        answer(EditorText.backupDirForConvertQ, "yes");
        FileBrowserPanel browser = dialog(FileBrowserPanel.class);
        // Escape closes the browser without picking a backup folder.
        onFrame(() -> browser.fireKeyPressed(new KeyEvent(null, KeyEvent.KEY_PRESSED, 27, (char) 0, false, false, false)));
        box(EditorText.convertFailedQ);
        // Only the project closes; the conversion stops before it touches the folder, so version
        // 16 stays in the file.
        until(() -> editor.getActiveWorld() == null, "the project is closed, the program goes on");
        assertTrue(Files.readString(old.resolve("project.worldproject.json")).contains("16"), "the project is left as it was");
    }

    // ---- rules

    @Test
    void xmlIsUsedWhenTheXmlWorldProjectExists() throws Exception
    {
        Path folder = Files.createDirectories(root.resolve("xml"));
        // The XML project file exists next to a JSON one, and the XML one wins.
        Files.writeString(folder.resolve("project.worldproject.xml"), "<world_project><xml_version value=\"17\"/></world_project>");
        Files.writeString(folder.resolve("project.worldeditorsettings.xml"), "<worldeditor_settings><misc><showGrid value=\"false\"/></misc></worldeditor_settings>");
        Files.writeString(folder.resolve("project.assetrepo.xml"), "<asset_repository name=\"project\" version=\"1\"><platform name=\"default\"/></asset_repository>");
        // Not valid JSON; it must be neither read nor overwritten by the save below.
        Files.writeString(folder.resolve("project.worldproject.json"), "not read");
        Project project = openNew(folder);
        assertFalse(project.usesDefaultFormat());
        assertFalse(project.getEditorSettings().isGridVisible(), "the XML settings are read");
        save();
        assertTrue(Files.readString(folder.resolve("project.worldeditorsettings.xml")).contains("<worldeditor_settings"));
        assertTrue(Files.exists(folder.resolve("project.assetrepo.xml")));
        assertEquals("not read", Files.readString(folder.resolve("project.worldproject.json")));
    }

    @Test
    void aFolderInsideAProjectIsNotOfferedToOpen() throws Exception
    {
        Path inner = Files.createDirectories(startProject.resolve("inner"));
        // Ctrl+O opens the file browser.
        key(79, true, false);
        FileBrowserPanel browser = dialog(FileBrowserPanel.class);
        onFrame(() -> browser.getFolder().setText(inner.toString()));
        // The inner folder lies under the start project, which has project files, so Open is
        // disabled.
        until(() -> !browser.getOpen().isEnabled(), "Open is refused for a folder inside a project");
        onFrame(() -> browser.getFolder().setText(root.toString()));
        until(() -> browser.getOpen().isEnabled(), "and offered for one outside");
        // Escape closes the browser without opening anything.
        onFrame(() -> browser.fireKeyPressed(new KeyEvent(null, KeyEvent.KEY_PRESSED, 27, (char) 0, false, false, false)));
    }

    @Test
    void unreadableOrVersionlessWorldProjectIsNotOpened() throws Exception
    {
        Path folder = Files.createDirectories(root.resolve("broken"));
        // Unreadable JSON, so opening gives the unknown-error box, and answering it closes the
        // project.
        Files.writeString(folder.resolve("project.worldproject.json"), "{ broken");
        openWithBrowser(folder);
        answer(EditorText.unknowOpenErrorQ, "yes");
        until(() -> editor.getActiveWorld() == null, "the project is closed again");
    }

    @Test
    void versionsFollowGitHistoryAndTagsBumpTheMinor() throws Exception
    {
        Path folder = root.resolve("git");
        Project project = openNew(folder);
        GitVersionManager versions = project.getVersionManager();
        Commit first = versions.getLatestVersion();
        // normalizeTag trims the name and turns the inner space into an underscore, giving "a_b".
        versions.createTag(first, GitVersionManager.normalizeTag(" a b "), "msg", null);
        assertEquals("a_b", versions.getVersionName(first));
        Files.writeString(folder.resolve("a.txt"), "a");
        assertTrue(versions.commitChanges(null, new java.util.Date()));
        // Tagging 0.1.0 makes the next commit 0.2.0, not 0.1.1.
        assertEquals("0.2.0", versions.getLatestVersion().getVersion().format(), "after a release the minor goes up");
        // With nothing changed since, the commit is refused and returns false.
        assertFalse(versions.commitChanges(null, new java.util.Date()), "nothing to commit");
        versions.deleteTag("a_b");
        // Once its tag is deleted, the version has no name.
        assertNull(versions.getVersionName(first));
        Files.writeString(folder.resolve("b.txt"), "b");
        assertTrue(versions.commitChanges(null, new java.util.Date()));
        // Deleting the tag does not renumber: the next commit follows 0.2.0 as 0.2.1.
        assertEquals("0.2.1", versions.getLatestVersion().getVersion().format());
        // The regex removes each row's space and date text from the year onward, leaving only the
        // version numbers.
        assertEquals("[0.1.0, 0.2.0, 0.2.1]", Trees.listValues(versions.getVersionTree()).toString().replaceAll(" \\d{4}-[^,\\]]*", ""));
    }
}
