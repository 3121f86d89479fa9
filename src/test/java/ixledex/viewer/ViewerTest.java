/*
 * Starts one model viewer for the whole class from command-line arguments that load a one-face
 * OBJ, then drives it the way a user would: keys sent to its root widget, actions on widgets, and
 * files chosen through the file browser. The tests share the static dir, app and viewer, so each
 * one captures the model shown when it starts and waits for a different Model object rather than
 * expecting a fixed one. Loads finish asynchronously, so every check polls through await. UI
 * changes go through FrameThread.run, and dialogs are closed after each test.
 */
package ixledex.viewer;

import app.AppContext;
import app.FrameThread;
import app.ApplicationOptions;
import app.CommandLineParser;
import app.DefaultRenderer;
import app.LaunchSettings;
import app.ModelLoadCommand;
import app.ShaderEditor;
import com.ixledex.io.Stream;
import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.model.Model;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.List;
import com.ixledex.ui.widget.TabPanel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.Widget;
import com.ixledex.ui.widget.WidgetTraversal;
import ixledex.tool.plugin.ui.component.browser.FileBrowserController;
import ixledex.tool.plugin.ui.component.browser.FileEntry;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The model viewer's jobs, driven as a user drives them (keys, menu entries, dialog widgets) on the viewer
 * started the way IxleDexToolApp starts it, with OBJ files made for the test.
 */
class ViewerTest
{
    /**
     * TRI has one face and QUAD has two, so the face counts asserted later (1 or 2) show which
     * file the viewer holds.
     */
    static final String TRI = "o tri\nv 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n";
    static final String QUAD = "o quad\nv 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nf 1 2 3\nf 1 3 4\n";

    /**
     * Every file the tests write, including the startup model, goes into this temporary folder.
     */
    static Path dir;
    static Path tri;
    static AppContext app;
    static ModelViewer viewer;

    @BeforeAll
    static void startViewerWithAModel() throws Exception
    {
        dir = Files.createTempDirectory("viewer-test");
        tri = write("tri.obj", TRI);
        app = startViewer("-tool=viewer", "-model=" + tri);
        viewer = app.getCurrentModule();
        // With null as the previous model, any loaded model satisfies the first wait.
        awaitShown(null);
    }

    /** Starts the viewer as IxleDexToolApp.main does with these arguments, and waits for its start task. */
    static AppContext startViewer(String... args) throws InterruptedException
    {
        // The -model= argument becomes options.modelPath, which the start action below reads.
        LaunchSettings options = CommandLineParser.parseArgs(args);
        AppContext started = DefaultRenderer.createApplication(new ApplicationOptions(options));
        started.addModule(ModelViewer.class);
        started.addModule(ShaderEditor.class);
        // The action IxleDexToolApp.main runs for -model=.
        started.startModule(ModelViewer.class, v -> {
            ModelReaderSettings settings = new ModelReaderSettings();
            settings.stream = new Stream(options.modelPath);
            settings.animated = options.animated;
            settings.lighting = options.lighting;
            new ModelLoadCommand(settings).loadModel(v);
        });
        await(started::isReady, "the start task ends");
        return started;
    }

    @AfterAll
    static void stop()
    {
        // Guards against startup having failed before app was assigned.
        if (app != null) app.getApplication2().destroy();
    }

    @AfterEach
    void closeDialogs()
    {
        // Without this, lastDialog and the checks for no open dialogs in the next test would see
        // dialogs left over from the previous one.
        app.getUi().closeAllDialogs();
    }

    static Path write(String name, String text) throws Exception
    {
        Path file = dir.resolve(name);
        Files.writeString(file, text);
        return file;
    }

    static void await(BooleanSupplier condition, String what) throws InterruptedException
    {
        // Polls at most 200 times at 25 ms each, about five seconds, then evaluates the condition
        // once more, so a condition that turns true during the last sleep still passes.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(25);
        assertTrue(condition.getAsBoolean(), what);
    }

    /** Waits until the viewer holds a model other than the one given and its menu shows it (refreshed). */
    static Model awaitShown(Model before) throws InterruptedException
    {
        // Compares by identity, so any newly loaded Model counts even if its content matches the
        // old one.
        await(() -> viewer.getModel() != null && viewer.getModel() != before, "a new model is loaded");
        // An enabled Save entry is taken as the sign that the GUI has been refreshed for the new
        // model.
        await(() -> viewer.getGui().getMenu().getSave().isEnabled(), "the viewer is refreshed for the model");
        return viewer.getModel();
    }

    static Widget root()
    {
        return viewer.createWidget();
    }

    static void key(int code, boolean ctrl, boolean shift) throws InterruptedException
    {
        // The event is fired on the frame thread. The constructor takes shift before ctrl, which
        // is why the two flags appear in this order.
        FrameThread.run(app, () -> root().fireKeyPressed(new KeyEvent(root(), KeyEvent.KEY_PRESSED, code, (char) 0, shift, ctrl, false)));
    }

    static void click(Widget widget) throws InterruptedException
    {
        // Fails with a clear assertion when findWidget returns null, instead of a later
        // NullPointerException on the frame thread.
        assertNotNull(widget);
        FrameThread.run(app, () -> widget.performAction(new ActionEvent(widget)));
    }

    static FileBrowserController browser()
    {
        return app.getHud().getBrowser();
    }

    /** In the open file browser: goes to the file's folder, refreshes it (F5) and clicks the file in the list. */
    static void pick(File file) throws InterruptedException
    {
        // The folder text is set before the refresh key in the same frame, so the refresh lists
        // the new folder.
        FrameThread.run(app, () -> {
            browser().getPanel().getFolder().setText(file.getParentFile().getAbsolutePath());
            browser().getPanel().fireKeyPressed(new KeyEvent(browser().getPanel(), KeyEvent.KEY_PRESSED, 116, (char) 0, false, false, false));
        });
        // The first wait only needs the name to appear in the list; found keeps that entry so its
        // file can be matched against the list as it is shown later.
        List<FileEntry> files = browser().getPanel().getFiles();
        FileEntry[] found = new FileEntry[1];
        await(() -> {
            for (FileEntry entry : files.getElements())
                if (entry.file.getName().equals(file.getName())) found[0] = entry;
            return found[0] != null;
        }, "the browser lists " + file);
        boolean[] clicked = new boolean[1];
        // Read once; the same task object is then checked for isComputing on every attempt.
        com.ixledex.threading.Task<?> listing = listing();
        await(() -> {
            // The browser may list the folder again meanwhile, on a worker that empties the list first: select the
            // entry of the list shown now, in a frame when no listing runs (only the frame thread queues one), and click it.
            if (clicked[0]) return true;
            try
            {
                FrameThread.run(app, () -> {
                    // Returning here leaves clicked false, so await simply tries again on a later
                    // poll.
                    if (listing.isComputing()) return;
                    for (FileEntry entry : files.getElements())
                        if (entry.file.equals(found[0].file)) files.setSelectedElement(entry);
                    // The assignment inside the condition records whether the entry was found and
                    // selected; the list's action runs only when it was.
                    if (clicked[0] = files.getSelectedElement() != null) files.performAction(new ActionEvent(files));
                });
            } catch (InterruptedException e)
            {
                throw new IllegalStateException(e);
            }
            return clicked[0];
        }, "the file is picked");
    }

    /** The file browser's listing of its folder. */
    static com.ixledex.threading.Task<?> listing()
    {
        try
        {
            // The listing task lives in a private field, so reflection reads it, and the string
            // must match that field's name.
            java.lang.reflect.Field refresh = FileBrowserController.class.getDeclaredField("refreshTask");
            refresh.setAccessible(true);
            return (com.ixledex.threading.Task<?>) refresh.get(browser());
        } catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    static Widget lastDialog()
    {
        var dialogs = app.getUi().getDialogs();
        assertFalse(dialogs.isEmpty(), "a dialog is shown");
        // The newest dialog is taken to be the last one in the UI's list.
        return dialogs.get(dialogs.size() - 1);
    }

    static String dialogTexts()
    {
        StringBuilder texts = new StringBuilder();
        for (Widget dialog : app.getUi().getDialogs())
            dialog.traverse(w -> {
                if (w instanceof Label && ((Label) w).getText() != null) texts.append(((Label) w).getText()).append('|');
                return WidgetTraversal.Status.DEEP_TRAVERSAL;
            });
        return texts.toString();
    }

    /** Loads a fresh model of the given text as quick open does, for the jobs that start from one. */
    static Model load(String name, String text) throws Exception
    {
        Model before = viewer.getModel();
        // Uses the same settings that createSettings builds for a file, then waits for a Model
        // other than the previous one.
        new ModelLoadCommand(ModelLoadCommand.createSettings(write(name, text).toFile())).loadModel(viewer);
        return awaitShown(before);
    }

    // --- 1. open a model

    @Test
    void theModelGivenAtStartIsShownWithItsInfo() throws Exception
    {
        assertNotNull(root().findWidget("viewer-menu"));
        assertTrue(viewer.getGui().getMenu().getDisplaymenu().isEnabled(), "the menus follow the loaded model");
        // Toggles the side panel, which opens on the model info label read below.
        click(root().findWidget("viewer-showhidepanel"));         // the side panel, which opens on the model info
        Label info = (Label) root().findWidget("viewer-modelinfo");
        await(() -> info.getText() != null && info.getText().contains(viewer.getModel().name), "the model info tells the model's name and counts");
    }

    @Test
    void fileOpenLoadsTheFilePickedInTheReaderOptions() throws Exception
    {
        Model before = viewer.getModel();
        File quad = write("open-quad.obj", QUAD).toFile();
        key(79, true, false);                                    // Ctrl+O
        Widget importer = viewer.getGui().getImportPanel().getPanel();
        assertTrue(app.getUi().getDialogs().contains(importer), "the import dialog opens");
        click(importer.findWidget("readersettings-modelB"));
        pick(quad);
        // Picking a file in the browser fills the reader options' model path field with that
        // file's path.
        assertEquals(quad.getPath(), ((TextField) importer.findWidget("readersettings-modelTF")).getText());
        click(importer.findWidget("modelimport-open"));
        Model model = awaitShown(before);
        // Two faces confirm that the quad file was loaded, not the startup triangle.
        assertEquals(2, com.ixledex.model.util.Utils.getNumTotalFaces(model, 0));
    }

    @Test
    void quickOpenLoadsThePickedFile() throws Exception
    {
        Model before = viewer.getModel();
        key(79, true, true);                                     // Ctrl+Shift+O
        // Ctrl+Shift+O puts the file browser dialog on top.
        assertSame(browser().getDialog(), lastDialog());
        pick(write("quick.obj", QUAD).toFile());
        awaitShown(before);
        assertTrue(app.getUi().getDialogs().isEmpty(), "the browser closes");
    }

    @Test
    void batchBrowseLoadsEachFileOfTheExtensionInTurn() throws Exception
    {
        // a.obj sits in a subfolder, b.OBJ has an upper-case extension, and c.txt does not match,
        // so the test covers recursion, case-insensitive matching and filtering at once.
        Path folder = Files.createDirectories(dir.resolve("batch/sub"));
        Files.writeString(folder.resolve("a.obj"), TRI);
        Files.writeString(folder.getParent().resolve("b.OBJ"), QUAD);
        Files.writeString(folder.getParent().resolve("c.txt"), "not a model");
        Model before = viewer.getModel();
        key(113, false, false);                                  // F2
        var prompt = viewer.getGui().getPrompt();
        assertTrue(prompt.isVisible());
        TextField command = (TextField) prompt.getWidget(0);
        command.setText("--autoBrowseByExt=obj");
        // Key code 10 with '\n' submits the command typed into the prompt.
        command.fireKeyPressed(new KeyEvent(command, KeyEvent.KEY_PRESSED, 10, '\n', false, false, false));
        browser().getPanel().getFolder().setText(folder.getParent().toString());
        click(browser().getPanel().getOpen());
        // Each count is read while its model is shown: the viewer frees a model it replaced at its next frame.
        Model first = awaitShown(before);
        assertEquals(1, com.ixledex.model.util.Utils.getNumTotalFaces(first, 0), "sub/a.obj is shown first");
        Label next = (Label) prompt.getWidgets().stream().filter(w -> "Next".equals(((Label) w).getText())).findFirst().orElseThrow();
        click(next);
        assertEquals(2, com.ixledex.model.util.Utils.getNumTotalFaces(awaitShown(first), 0), "then b.OBJ");
        click(next);
        // Clicking Next after the last matching file closes the prompt instead of loading another
        // one.
        await(() -> !prompt.isVisible(), "the prompt closes after the last file");
    }

    @Test
    void anEmptyOrMissingModelIsRefusedWithItsDialog() throws Exception
    {
        Model before = viewer.getModel();
        key(79, true, true);
        pick(write("empty.obj", "# nothing\n").toFile());
        await(() -> !app.getUi().getDialogs().isEmpty(), "a dialog tells the model is empty");
        // An empty OBJ shows a dialog, and the viewer keeps the same model object.
        assertSame(before, viewer.getModel(), "the model shown stays");
        app.getUi().closeAllDialogs();
        // Loads directly, without the browser, a path that was never written.
        new ModelLoadCommand(ModelLoadCommand.createSettings(dir.resolve("missing.obj").toFile())).loadModel(viewer);
        // The text is searched in all dialog labels as it stands.
        await(() -> dialogTexts().contains("modelNotFoundOrError"), "a dialog tells the model is not found");
        assertSame(before, viewer.getModel());
    }

    // --- 2. save / export

    static Widget export(String tabName, int tab, String name) throws InterruptedException
    {
        key(83, true, false);                                    // Ctrl+S
        Widget box = lastDialog();
        // The tab is selected on the frame thread before its panel is looked up by name.
        FrameThread.run(app, () -> ((TabPanel) box.findWidget("modelexport-tabs")).setTabSelected(tab));
        Widget panel = box.findWidget(tabName);
        // Clicking the output label opens the file browser, where the folder and new file name are
        // then filled in.
        click(panel.findWidget("exportpanel-outputLabel"));
        FrameThread.run(app, () -> {
            browser().getPanel().getFolder().setText(dir.toString());
            browser().getPanel().getNewFile().setText(name);
        });
        click(browser().getPanel().getNewFileSave());
        // Save is enabled only once an output file has been chosen.
        assertTrue(box.findWidget("messagebox-yes").isEnabled(), "an output file enables Save");
        return box;
    }

    @Test
    void saveAsObjJmfJma3dsOrStlWritesTheFileAndTheViewerReloadsIt() throws Exception
    {
        // Tab indices follow this array, and the 3ds panel's widget name uses "ds3", hence the
        // replace below.
        String[] formats = {"jmf", "jma", "obj", "3ds", "stl"};
        for (int tab = 0; tab < 5; tab++)
        {
            // A fresh QUAD is loaded on each pass, so the reload after saving is a new Model that
            // can be told apart from this one.
            Model before = load("to-export.obj", QUAD);
            Widget box = export("modelexport-" + formats[tab].replace("3ds", "ds3"), tab, "exported");
            click(box.findWidget("messagebox-yes"));
            Model reloaded = awaitShown(before);
            // The dialog is given the base name "exported", and the file is checked with the
            // format's extension.
            assertTrue(Files.exists(dir.resolve("exported." + formats[tab])));
            assertEquals(2, com.ixledex.model.util.Utils.getNumTotalFaces(reloaded, 0), formats[tab] + " is read back");
            app.getUi().closeAllDialogs();
        }
        assertTrue(Files.readString(dir.resolve("exported.obj")).contains("f "), "faces are written");
    }

    @Test
    void aJmfSavedWithAKeyFileIsEncryptedWithItAndReadBack() throws Exception
    {
        Model before = load("to-encrypt.obj", QUAD);
        Widget box = export("modelexport-jmf", 0, "encrypted");
        click(box.findWidget("modelexport-jmf").findWidget("exportpanel-keyLabel"));
        // The key file is chosen through the browser in the same way as the output file.
        pick(write("model.key", "a secret").toFile());
        click(box.findWidget("messagebox-yes"));
        assertEquals(2, com.ixledex.model.util.Utils.getNumTotalFaces(awaitShown(before), 0), "the viewer reads it back with the key");
        // Checks that the written bytes begin with this header text instead of plain model data.
        assertTrue(new String(Files.readAllBytes(dir.resolve("encrypted.jmf"))).startsWith("IXENC1"), "the file is encrypted");
    }

    // --- rules

    @Test
    void theGlobalAmbientColourIsReadBackFromTheSettingsFile() throws Exception
    {
        com.ixledex.light.Lights<?> lights = viewer.getOptions().getLights();
        // The original colour is kept and restored after saving, so the later load alone is what
        // brings 0.25 back.
        com.ixledex.math.Color3 kept = lights.getAmbientGlobal(new com.ixledex.math.Color3());
        lights.setAmbientGlobal(new com.ixledex.math.Color3(0.5f, 0.25f, 0.75f));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The format is chosen from the name passed to save; here it is the settings file's XML
        // name.
        new ViewerSettingsStore(viewer.getOptions()).save(out, "modelviewer.xml");
        lights.setAmbientGlobal(kept);
        Path file = dir.resolve("ambient.modelviewer.xml");
        Files.write(file, out.toByteArray());
        new ViewerSettingsStore(viewer.getOptions()).load(new Stream(file.toString()));
        assertEquals(0.25f, lights.getAmbientGlobal(new com.ixledex.math.Color3()).g, 1e-4f, "the saved ambient colour is read back");
        lights.setAmbientGlobal(kept);
    }

    @Test
    void viewerSettingsRoundTripThroughTheSettingsFileFormat() throws Exception
    {
        ViewerSettings settings = viewer.getOptions();
        boolean skeleton = settings.isWireframe();
        settings.setWireframe(!skeleton);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The format is derived from the real settings file's path, so the test writes the same
        // format the viewer uses.
        new ViewerSettingsStore(settings).save(out, com.ixledex.serialize.ModelLibraryIO.streamToFormat(
                new Stream(ViewerSettings.settingsFile.getAbsolutePath())));
        settings.setWireframe(skeleton);
        Path file = dir.resolve("default.modelviewer.xml");
        Files.write(file, out.toByteArray());
        new ViewerSettingsStore(settings).load(new Stream(file.toString()));
        assertEquals(!skeleton, settings.isWireframe(), "the saved value is read back");
        settings.setWireframe(skeleton);
        // A name with no supported settings format is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new ViewerSettingsStore(settings).save(new ByteArrayOutputStream(), "viewer.txt"));
    }
}
