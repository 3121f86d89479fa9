/*
 * Runs the tool's plug-in shell once across ordered tests, first writing a known settings file
 * into the working directory and putting the earlier file back at the end. The Order annotations
 * make the settings test run first and the nested-module, exit and world editor tests run last,
 * with all the others between them. The exit test destroys the application and clears app; the
 * last test then builds a world editor application, which stop destroys. Helpers press keys on the
 * UI root, find dialogs and menu items, read the browser's listing, and record callback results in
 * Answer.
 */
package ixledex.tool.plugin.ui;

import app.AppContext;
import app.FrameThread;
import app.ApplicationOptions;
import app.CommandLineParser;
import app.DefaultRenderer;
import app.GlobPatterns;
import app.Language;
import app.LaunchSettings;
import app.MaterialPreviewCommand;
import app.ShaderEditor;
import app.StudioSettings;
import app.SettingsFile;
import app.Strings;
import app.ValidCallback;
import com.ixledex.io.Stream;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.input.Clipboard;
import com.ixledex.material.MaterialShader;
import com.ixledex.math.Size;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.RadioButton;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.Widget;
import com.ixledex.util.Array;
import ixledex.tool.plugin.ui.component.browser.ExtensionFileFilter;
import ixledex.tool.plugin.ui.component.browser.FileBrowserPanel;
import ixledex.tool.plugin.ui.component.browser.FileEntry;
import ixledex.tool.plugin.ui.loading.dialog.WaitDialog;
import ixledex.tool.plugin.ui.popup.AboutPanel;
import ixledex.viewer.ModelViewer;
import ixledex.viewer.UiText;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The plug-in shell around the tool (model viewer) and the world editor, driven through its menu, keys and the
 * widgets of its dialogs. The tool starts once, from a ./default.app.xml written first (the settings file lives in
 * the working directory; the one there before is put back at the end); the last test exits it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ShellTest
{
    /**
     * The studio settings file lives in the working directory; start overwrites it, so its earlier
     * bytes are kept first.
     */
    static final File SETTINGS = StudioSettings.settingsFile;
    static final File VIEWER_SETTINGS = new File(".", "default.modelviewer.xml");
    /**
     * A null array means the file did not exist, and restore then deletes it.
     */
    static byte[] settingsBefore, viewerSettingsBefore;
    /** The temp folder, and in it the folder the browser tests list. */
    static Path dir, files;
    static AppContext app;

    // --- start and helpers

    @BeforeAll
    static void start() throws Exception
    {
        settingsBefore = SETTINGS.exists() ? Files.readAllBytes(SETTINGS.toPath()) : null;
        viewerSettingsBefore = VIEWER_SETTINGS.exists() ? Files.readAllBytes(VIEWER_SETTINGS.toPath()) : null;
        dir = Files.createTempDirectory("shell");
        files = Files.createDirectories(dir.resolve("files"));
        Files.createDirectories(files.resolve("sub"));
        // B.OBJ in upper case tests case-insensitive matching, and sub/c.obj lets the browser test
        // go into a folder and back.
        for (String name : new String[]{"a.obj", "B.OBJ", "notes.txt", "sub/c.obj"}) Files.writeString(files.resolve(name), "x");
        // The written settings set English, a window at 10,20 of 800×600, a stored false reply for
        // notSupported, the temp folder and a *.obj filter; the first test checks these.
        Files.writeString(SETTINGS.toPath(), "<studio_settings><lang value=\"en\"/>"
                + "<gui><guiX value=\"10\"/><guiY value=\"20\"/><guiWidth value=\"800\"/><guiHeight value=\"600\"/></gui>"
                + "<dialogDefaultReplies><dialogDefaultReply name=\"notSupported\" value=\"false\"/></dialogDefaultReplies>"
                + "<hud><folder value=\"" + dir + "\"/><filter value=\"*.obj\"/></hud></studio_settings>");
        // As IxleDexToolApp.main starts the viewer, with no model.
        LaunchSettings options = CommandLineParser.parseArgs(new String[0]);
        app = DefaultRenderer.createApplication(new ApplicationOptions(options));
        app.addModule(ModelViewer.class);
        app.addModule(ShaderEditor.class);
        // Starts the viewer with an empty setup, so no model is loaded.
        app.startModule(ModelViewer.class, viewer -> { });
        await(app::isReady);
        // Non-null contents mean the UI tree has been built, which key and menuItem depend on.
        await(() -> app.getUi().getContents() != null);
        // The settings' window and browser state is applied by a task on the actions queue.
        await(() -> app.getFileBrowser().getFolder().equals(dir.toString()));
    }

    @AfterAll
    static void stop() throws IOException
    {
        try
        {
            // The settings files are put back and the temp tree removed in finally, even if
            // destroying the window throws.
            if (app != null) app.getApplication2().destroy();
        } finally
        {
            restore(SETTINGS, settingsBefore);
            restore(VIEWER_SETTINGS, viewerSettingsBefore);
            try (java.util.stream.Stream<Path> files = Files.walk(dir))
            {
                // Reverse order deletes children before their folders; File.delete returns false
                // instead of throwing when it fails.
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    /** A failed test leaves no dialog open for the next. */
    @AfterEach
    void closeDialogs()
    {
        // The null check covers the gap after the exit test clears app and before the world editor
        // test creates a new one.
        if (app != null) app.getUi().closeAllDialogs();
    }

    static void restore(File file, byte[] before) throws IOException
    {
        if (before != null) Files.write(file.toPath(), before);
        else Files.deleteIfExists(file.toPath());
    }

    static void await(BooleanSupplier condition) throws InterruptedException
    {
        // Polls up to 400 times at 25 ms, about ten seconds, then asserts once more.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) Thread.sleep(25);
        assertTrue(condition.getAsBoolean());
    }

    static void click(Widget widget)
    {
        // Clicks through the UI's performAction, unlike ShaderEditorTest, which fires the widget's
        // action directly.
        app.getUi().performAction(widget, null, null);
    }

    static boolean key(int code)
    {
        Widget root = app.getUi().getContents();
        // A pressed event with no character, sent to the UI root; the return value tells whether
        // some handler took the key, which tests assert.
        return root.fireKeyPressed(new KeyEvent(root, KeyEvent.KEY_PRESSED, code, (char) 0, false, false, false));
    }

    static Widget topDialog()
    {
        Array<Widget> dialogs = app.getUi().getDialogs();
        // Returns null when no dialog is open, so await(() -> topDialog() != null) can wait for
        // one.
        return dialogs.isEmpty() ? null : dialogs.get(dialogs.size() - 1);
    }

    /** Clicks a button of the top message box. */
    static void answer(String button)
    {
        // Message box buttons are found by their widget names, such as messagebox-yes,
        // messagebox-no or messagebox-remember.
        click(topDialog().findWidget("messagebox-" + button));
    }

    static Label messageOf(Widget dialog)
    {
        return (Label) dialog.findWidget("messagebox-contents").getWidget(0);
    }

    static <T extends Widget> T inContents(Class<T> type)
    {
        Widget contents = topDialog().findWidget("messagebox-contents");
        // Returns the first widget of the type among the message box contents, or null when there
        // is none.
        for (Widget w : contents.getWidgets()) if (type.isInstance(w)) return type.cast(w);
        return null;
    }

    /** The item of the shell's menu (appended to the module's own menu) with this text. */
    static <T extends Menu> T menuItem(Class<T> type, String text)
    {
        Menu menu = app.getModule().createMenu();
        for (int i = 0; i < menu.getNumItems(); i++)
        {
            Widget item = menu.getItem(i);
            // A null text accepts the first item of the type; otherwise the item's label text must
            // match exactly.
            if (type.isInstance(item) && (text == null || text.equals(((Label) item).getText()))) return type.cast(item);
        }
        return null;
    }

    static FileBrowserPanel browser()
    {
        return app.getFileBrowser().getDialog();
    }

    /** The names the browser lists, once its refresh (on a worker) has run for the current folder. */
    static List<String> listed() throws InterruptedException
    {
        // Sleeps a fixed 150 ms instead of polling the refresh task, so a slower listing would be
        // read before it is filled.
        Thread.sleep(150);
        List<String> names = new ArrayList<>();
        for (FileEntry entry : browser().getFiles().getElements()) names.add(entry.name);
        return names;
    }

    static void open(String name)
    {
        com.ixledex.ui.widget.List<FileEntry> files = browser().getFiles();
        for (int i = 0; i < files.getNumElements(); i++)
            if (files.getElement(i).name.equals(name)) files.setSelectedIndex(i);
        click(files);
    }

    /**
     * Records how a callback was answered: "valid" followed by the value, or "cancel"; null means
     * it has not been called yet.
     */
    static final class Answer<T> implements ValidCallback<T>
    {
        String result;

        @Override
        public void onValid(T value)
        {
            result = "valid " + value;
        }

        @Override
        public void onInvalid()
        {
            result = "cancel";
        }
    }

    // --- 7. settings read at start

    @Test
    @Order(1)
    void theSettingsFileIsReadAtStart()
    {
        // Order 1 runs this before other tests change the language, filter or window, so the
        // values from the written settings are still in place.
        assertEquals(Language.en, app.getLanguageManager().getLanguage());
        Size size = app.getApplication2().getAppSize();
        assertEquals(800, size.width);
        assertEquals(600, size.height);
        assertEquals(10, app.getApplication2().getAppLocation().x);
        assertEquals("*.obj", app.getFileBrowser().getFileFilterText());
        // The reply kept for a dialog: it is not shown.
        assertFalse(app.getProjectStore().isDialogReply(DialogAction.notSupportedDialog));
        // notSupported holds a stored false reply, so showing it adds no dialog.
        app.getHud().show(DialogAction.notSupportedDialog);
        assertEquals(0, app.getUi().getNumDialogs());
    }

    // --- 1. main menu and Esc

    @Test
    void theMainMenuWrapsTheModuleMenuAndEscapeAsksToQuit() throws Exception
    {
        // Reading from the end, the module menu ends with the language menu fourth from last, the
        // about item second from last and exit last.
        Menu menu = app.getModule().createMenu();
        assertEquals("viewer-menu", menu.getName(), "the viewer's own menu");
        int n = menu.getNumItems();
        assertInstanceOf(LangMenu.class, menu.getItem(n - 4));
        // The English texts equal their keys, as the exported aboutSign=aboutSign line in the
        // export test also shows.
        assertEquals("aboutSign", ((Label) menu.getItem(n - 2)).getText());
        assertEquals("exit", ((Label) menu.getItem(n - 1)).getText());

        // Esc first closes a visible log, then asks to quit; "no" keeps the program running.
        app.getPluginUi().setLogVisible(true);
        // The first Esc is taken by hiding the log, and no quit dialog opens.
        assertTrue(key(27));
        assertFalse(app.getPluginUi().isLogVisible());
        assertEquals(0, app.getUi().getNumDialogs());
        assertTrue(key(27));
        assertEquals("quit", messageOf(topDialog()).getText());
        answer("no");
        assertEquals(0, app.getUi().getNumDialogs());
        // After answering no, the application is still ready.
        assertTrue(app.isReady());
    }

    // --- 2. dialogs

    @Test
    void informationAndConfirmDialogsAnswerTheirCallbacks()
    {
        app.getHud().showInfo("done");
        assertEquals("done", messageOf(topDialog()).getText());
        // An information box hides its no button and closes on yes.
        assertFalse(topDialog().findWidget("messagebox-no").isVisible());
        answer("yes");
        assertEquals(0, app.getUi().getNumDialogs());

        Answer<Void> yesNo = new Answer<>();
        app.getHud().showYesNo(yesNo, "sure?");
        answer("no");
        assertEquals("cancel", yesNo.result);
        app.getHud().showYesNo(yesNo, "sure?");
        answer("yes");
        // A Void callback is answered with null, giving "valid null".
        assertEquals("valid null", yesNo.result);

        String[] okCancel = new String[1];
        // The Ok/Cancel callback receives the kind of buttons and the choice made; the test stores
        // both as one string.
        app.getHud().showOkCancel(new Label("body"), (buttons, choice) -> {
            okCancel[0] = buttons + " " + choice;
            return true;
        });
        // In Ok/Cancel mode the no button is labelled cancel.
        assertEquals("cancel", ((Label) topDialog().findWidget("messagebox-no")).getText());
        answer("no");
        assertEquals("OkCancel No", okCancel[0]);
        assertEquals(0, app.getUi().getNumDialogs());
    }

    @Test
    void anInputIsRefusedUntilItsValidationPasses()
    {
        Answer<String> input = new Answer<>();
        // The validator accepts only non-empty lowercase letters, so "Bad name" fails on both its
        // capital letter and its space.
        app.getHud().showInput(input, Strings.name, "", text -> !text.isEmpty() && text.matches("[a-z]+"));
        Label ok = (Label) topDialog().findWidget("messagebox-yes");
        TextField field = inContents(TextField.class);
        assertFalse(ok.isEnabled(), "an empty entry is refused");
        // Clicking the disabled button neither calls the callback nor closes the dialog.
        click(ok);
        assertNull(input.result);
        assertEquals(1, app.getUi().getNumDialogs());
        field.setText("Bad name");
        assertFalse(ok.isEnabled(), "an invalid entry is refused");
        field.setText("cube");
        assertTrue(ok.isEnabled());
        click(ok);
        assertEquals("valid cube", input.result);

        // With a null validator the default text is accepted; answering no still reports a cancel.
        app.getHud().showInput(input, Strings.name, "sphere", null);
        answer("no");
        assertEquals("cancel", input.result);
        assertEquals(0, app.getUi().getNumDialogs());
    }

    @Test
    void aChoiceReturnsTheSelectedElement()
    {
        Answer<Object> choice = new Answer<>();
        // The options are model and mesh with model preselected; picking index 1 returns mesh.
        app.getHud().showChoice(choice, UiText.newModelMeshTitle, UiText.newModelMesh, new Object[]{"model", "mesh"}, "model");
        assertEquals("newModelMeshTitle", ((Label) topDialog().findWidget("messagebox-title")).getText());
        inContents(ComboBox.class).setSelectedIndex(1);
        answer("yes");
        assertEquals("valid mesh", choice.result);
    }

    @Test
    void dontAskAgainIsKeptInTheStudioSettings()
    {
        Answer<Boolean> reply = new Answer<>();
        // abortDialog is a rememberable dialog: ticking remember answers it and closes it at once.
        app.getHud().showDialogWithCallback(DialogAction.abortDialog, reply);
        CheckBox remember = (CheckBox) topDialog().findWidget("messagebox-remember");
        assertEquals("dontShowAgain", remember.getText());
        click(remember);
        assertEquals("valid true", reply.result, "a rememberable dialog answers true");
        assertEquals(0, app.getUi().getNumDialogs());
        // A false stored reply means the dialog is skipped from now on, as both the notSupported
        // check and the next lines show.
        assertFalse(app.getProjectStore().isDialogReply(DialogAction.abortDialog));

        // Asked again, it is not shown: the callback is answered at once.
        reply.result = null;
        app.getHud().showDialogWithCallback(DialogAction.abortDialog, reply);
        assertEquals(0, app.getUi().getNumDialogs());
        assertEquals("valid true", reply.result, "the remembered answer is true");
        // Resets the reply so that later tests and the settings saved at exit find the dialog
        // shown again.
        app.getProjectStore().setDialogReply(DialogAction.abortDialog, true);

        // "Always no" on a dialog that is not rememberable stores the reply and reports a cancel.
        app.getHud().showDialogWithCallback(DialogAction.askForTradDialog, reply);
        // Ticking remember on this dialog stores false as well, but its callback gets a cancel
        // instead of true.
        click(topDialog().findWidget("messagebox-remember"));
        assertEquals("cancel", reply.result);
        assertFalse(app.getProjectStore().isDialogReply(DialogAction.askForTradDialog));
        app.getProjectStore().setDialogReply(DialogAction.askForTradDialog, true);
    }

    @Test
    void escapeAnswersAMessageBoxWithItsLeastCommittalChoice()
    {
        Answer<Void> yesNo = new Answer<>();
        app.getHud().showYesNo(yesNo, "sure?");
        Widget dialog = topDialog();
        // Esc is taken by the dialog: a yes/no box answers cancel, while an Ok-only box answers
        // valid.
        assertTrue(dialog.fireKeyPressed(new KeyEvent(dialog, KeyEvent.KEY_PRESSED, 27, (char) 0, false, false, false)));
        assertEquals("cancel", yesNo.result);

        Answer<Void> info = new Answer<>();
        app.getHud().showInfoWithCallback("note", info);
        dialog = topDialog();
        dialog.fireKeyPressed(new KeyEvent(dialog, KeyEvent.KEY_PRESSED, 27, (char) 0, false, false, false));
        assertEquals("valid null", info.result, "an Ok box takes Esc as Ok");
        assertEquals(0, app.getUi().getNumDialogs());
    }

    @Test
    void anErrorIsShownAsAContactSupportMessageAndAWaitDialogShowsWhileItsWorkRuns()
    {
        app.getHud().showError(new IllegalStateException("boom"));
        // The text is the contactSupport key, then the exception's simple class name and message,
        // then its stack lines.
        assertTrue(messageOf(topDialog()).getText().startsWith("contactSupport IllegalStateException: boom\n\tat "), messageOf(topDialog()).getText());
        answer("yes");

        int[] during = new int[1];
        // WaitDialog.run shows one dialog while the work runs, returns the work's result and
        // closes the dialog afterwards.
        String result = WaitDialog.run(app, Strings.loading, Strings.loading, () -> {
            during[0] = app.getUi().getNumDialogs();
            return "done";
        });
        assertEquals("done", result);
        assertEquals(1, during[0]);
        assertEquals(0, app.getUi().getNumDialogs());
    }

    // --- 3. file browser

    @Test
    void theBrowserListsAFolderGoesIntoAndUpAndReturnsTheChosenFile() throws Exception
    {
        Answer<File> chosen = new Answer<>();
        app.getHud().browseFolder(chosen, null);
        assertSame(browser(), topDialog());
        // Clears the *.obj filter taken from the settings so that every file is listed.
        app.getFileBrowser().setFilter("");
        browser().getFolder().setText(files.toString());
        // .. comes first, folders follow with a "> " prefix, then files in case-insensitive order
        // (a.obj, B.OBJ, notes.txt).
        assertEquals(List.of("..", "> sub", "a.obj", "B.OBJ", "notes.txt"), listed());
        open("> sub");
        assertEquals(files.resolve("sub").toString(), browser().getFolder().getText());
        assertEquals(List.of("..", "c.obj"), listed());
        open("..");
        assertEquals(files.toString(), browser().getFolder().getText());
        // Waits for the parent folder's listing before opening, since open searches the current
        // entries.
        listed();
        open("notes.txt");
        assertEquals("valid " + files.resolve("notes.txt"), chosen.result);
        // Opening a file answers the callback and closes the browser.
        assertEquals(0, app.getUi().getNumDialogs());
    }

    @Test
    void theBrowserFiltersByGlobPatternAndByExtension() throws Exception
    {
        app.getHud().browseFolder(new Answer<>(), null);
        browser().getFolder().setText(files.toString());
        app.getFileBrowser().setFilter("*.obj");
        assertEquals(List.of("..", "> sub", "a.obj", "B.OBJ"), listed(), "a glob is not case-sensitive; folders stay");
        app.getFileBrowser().setFilter("?.txt");
        // ? stands for one character, so notes.txt fails ?.txt and only the folder entries are
        // left.
        assertEquals(List.of("..", "> sub"), listed());
        app.getFileBrowser().setFilter("");
        browser().getFolder().setText(files.resolve("*s.txt").toString());
        // With the pattern in the folder path, only matching files are listed and the sub folder
        // is not.
        assertEquals(List.of("..", "notes.txt"), listed(), "a folder path that does not exist is a pattern in its parent");

        app.getHud().browseFileByExtension(new Answer<>(), "obj", "OBJ files");
        browser().getFolder().setText(files.toString());
        ComboBox<java.util.function.Predicate<File>> filters = browser().getFileFilters();
        // Index 0 is the extension filter named by its description, index 1 the catch-all, as the
        // two listings below show.
        assertEquals(2, filters.getNumElements(), "the extension and the catch-all filter");
        assertEquals("OBJ files", filters.getElement(0).toString());
        filters.setSelectedIndex(0);
        assertEquals(List.of("..", "> sub", "a.obj", "B.OBJ"), listed());
        filters.setSelectedIndex(1);
        assertEquals(List.of("..", "> sub", "a.obj", "B.OBJ", "notes.txt"), listed());
        app.getUi().closeAllDialogs();
    }

    @Test
    void theExtensionFilterAndGlobPatternsMatchAsTheBrowserNeeds() throws Exception
    {
        ExtensionFileFilter filter = new ExtensionFileFilter("anim.json", Strings.folder);
        // Both the multi-part extension and its case are matched, so walk.ANIM.json passes and
        // walk.json does not.
        assertTrue(filter.test(new File("walk.ANIM.json")));
        assertFalse(filter.test(new File("walk.json")));
        assertTrue(filter.test(dir.toFile()), "folders always pass");
        // With a null description, the filter's text is the glob for its extension.
        assertEquals("*.obj", new ExtensionFileFilter("obj", null).toString());

        Pattern glob = GlobPatterns.compile("mo?el*.o+j");
        assertTrue(glob.matcher("model_1.o+j").matches());
        // The plus sign is literal, not a regex quantifier, so only o+j matches.
        assertFalse(glob.matcher("model_1.obj").matches(), "everything but * and ? is literal");
        // The match is anchored at the start, so a leading x fails.
        assertFalse(glob.matcher("xmodel.o+j").matches());
        // A pattern without an extension matches any extension but not a longer base name.
        assertTrue(GlobPatterns.compile("stone").matcher("stone.png").matches(), "a name without extension takes any");
        assertFalse(GlobPatterns.compile("stone").matcher("stones.png").matches());
    }

    @Test
    void theSaveModeTakesATypedNameWithTheFilterExtensionAndConfirmsOverwriting() throws Exception
    {
        Answer<File> saved = new Answer<>();
        // Save mode shows the new-file panel and lists only obj files and folders.
        app.getHud().saveFile(saved, "Save model", "obj");
        browser().getFolder().setText(files.toString());
        assertTrue(browser().getNewFilePanel().isVisible());
        assertEquals(List.of("..", "> sub", "a.obj", "B.OBJ"), listed());
        assertFalse(browser().getNewFileSave().isEnabled(), "no name typed");
        browser().getNewFile().setText("model");
        // getFullText adds the filter's extension to the typed name.
        assertEquals("model.obj", browser().getNewFile().getFullText());
        assertTrue(browser().getNewFileSave().isEnabled());
        click(browser().getNewFileSave());
        assertEquals("valid " + files.resolve("model.obj"), saved.result);

        saved.result = null;
        app.getHud().saveFile(saved, "Save model", "obj");
        browser().getNewFile().setText("a");
        // a.obj already exists, so saving asks eraseFile first and answers the callback only after
        // yes.
        click(browser().getNewFileSave());
        assertEquals("eraseFile", messageOf(topDialog()).getText());
        assertNull(saved.result);
        answer("yes");
        assertEquals("valid " + files.resolve("a.obj"), saved.result);
        assertEquals(0, app.getUi().getNumDialogs());
    }

    // --- 4. language

    @Test
    void theLanguageMenuAppliesTheChoiceToEveryTextAndKeepsIt() throws Exception
    {
        // Widget indexes in the language menu, as used below: 1 English, 3 Deutsch, 4 Dev, 6 the
        // translation export.
        LangMenu lang = menuItem(LangMenu.class, null);
        Menu about = menuItem(Menu.class, "aboutSign");
        // The texts are set to stale by hand, so a text that reads its key again shows it was
        // reloaded from the bundles.
        Strings.aboutSign.setTranslation("stale");
        UiText.mesh.setTranslation("stale");
        assertEquals("stale", about.getText());

        click(lang.getWidget(3)); // Deutsch
        assertEquals(Language.de, app.getLanguageManager().getLanguage());
        assertTrue(((RadioButton) lang.getWidget(3)).isSelected());
        assertEquals("aboutSign", about.getText(), "the texts come from the bundles again (English, as no German one ships)");
        assertEquals("mesh", UiText.mesh.getText(), "the module's texts too");
        // The chosen language is also stored in the project store and saved with the settings.
        assertEquals(Language.de, app.getProjectStore().getLanguage());
        // No German bundle: the shell offers to export the texts to translate.
        assertEquals("askForTrad", messageOf(topDialog()).getText());
        answer("no");

        click(lang.getWidget(4)); // Dev
        assertEquals(Language.dev, app.getLanguageManager().getLanguage());
        // The export item is disabled in dev and enabled again once English is chosen.
        assertFalse(lang.getWidget(6).isEnabled(), "no export in dev");
        click(lang.getWidget(1)); // English
        assertTrue(lang.getWidget(6).isEnabled());
        assertEquals(0, app.getUi().getNumDialogs());
        // Ending on English keeps the exit test's saved lang value en.
        assertEquals(Language.en, app.getProjectStore().getLanguage());
    }

    // --- 5. export the translations

    @Test
    void exportingTheTranslationsWritesEveryBundleOfTheLanguageIntoOneFile() throws Exception
    {
        // A separate folder receives the export, so the listed test folder is left unchanged.
        Path out = Files.createDirectories(dir.resolve("export"));
        LangMenu lang = menuItem(LangMenu.class, null);
        click(lang.getWidget(6));
        assertEquals("askForTrad", messageOf(topDialog()).getText());
        // Answering yes opens the browser in folder mode; open then writes the file.
        answer("yes");
        assertSame(browser(), topDialog(), "a folder is chosen");
        browser().getFolder().setText(out.toString());
        listed();
        click(browser().getOpen());
        // One file named after the language gathers the key=text lines of both the tool's and the
        // viewer's bundles.
        Path file = out.resolve("AppContext_en.txt");
        List<String> lines = Files.readAllLines(file);
        assertTrue(lines.contains("aboutSign=aboutSign"), "the tool's bundle");
        assertTrue(lines.contains("mesh=mesh"), "the viewer's bundle");
        assertEquals(0, app.getUi().getNumDialogs());

        // Choosing a file, not a folder, aborts.
        click(lang.getWidget(6));
        // Here the folder text points at a file, so open reports actionAborded and writes nothing.
        answer("yes");
        browser().getFolder().setText(files.resolve("notes.txt").toString());
        click(browser().getOpen());
        assertEquals("actionAborded", messageOf(topDialog()).getText());
        answer("yes");
    }

    // --- 6. about, log, keys

    @Test
    void theAboutBoxShowsTheModuleDescriptionAndCopiesItsAddresses()
    {
        // The about box's header text starts with the running module's description.
        click(menuItem(Menu.class, "aboutSign"));
        Widget box = topDialog();
        assertInstanceOf(AboutPanel.class, box.findWidget("aboutdiag-labelheader").getParent());
        assertTrue(((Label) box.findWidget("aboutdiag-labelheader")).getText().startsWith("Bonzai Engine Viewer"));
        Label url = (Label) box.findWidget("aboutdiag-buttonurl");
        assertEquals("http://studio.example/?viewer", url.getText());
        // Clicking the address label copies its text to the clipboard; the e-mail button copies
        // too and shows the copied address.
        click(url);
        assertEquals("http://studio.example/?viewer", Clipboard.get());
        click(box.findWidget("aboutdiag-buttonemail"));
        assertEquals("contact@studio.example", Clipboard.get());
        assertEquals("contact@studio.example", messageOf(topDialog()).getText(), "the copied address is shown");
        answer("yes");
        // The first yes closes the copied-address message, the second the about box.
        answer("yes");
        assertEquals(0, app.getUi().getNumDialogs());
        // F1 opens it too.
        assertTrue(key(112));
        // F1 (key code 112) opens the same about box.
        assertNotNull(topDialog().findWidget("aboutdiag-labelheader"));
        answer("yes");
    }

    @Test
    void f12ShowsTheLogPanelWhereLogLinesArePushedAndF11TogglesFullScreen() throws Exception
    {
        // F12 (123) shows the log panel; pressing it again hides it.
        assertTrue(key(123));
        assertTrue(app.getPluginUi().isLogVisible());
        app.getLogger().logMessage("a line for the panel");
        // A logged message is added at the end of the panel's text.
        assertTrue(((Label) app.getUi().getContents().findWidget("logpanel-contents")).getText().endsWith("a line for the panel"));
        // What the engine log sends (through the first started program's Logger) slides in at the bottom.
        app.getPluginUi().queueLog("a pushed line");
        Label push = (Label) app.getUi().getContents().findWidget("plugin-logpush");
        // Queued lines reach the push label later, so the test waits for them.
        await(() -> push.getText() != null && push.getText().contains("a pushed line"));
        assertTrue(key(123));
        assertFalse(app.getPluginUi().isLogVisible());

        // F11 (122) toggles full screen; pressing it twice brings back the starting mode.
        boolean full = app.getApplication2().getFullscreenMode().isFullscreen();
        assertTrue(key(122));
        assertEquals(!full, app.getApplication2().getFullscreenMode().isFullscreen());
        assertTrue(key(122));
        assertEquals(full, app.getApplication2().getFullscreenMode().isFullscreen());
        assertFalse(key(119), "F8 reloads only with -Dixledex.dev=true");
    }

    // --- 7. settings file

    @Test
    void theSettingsRoundTripThroughXmlAndJson() throws Exception
    {
        // Each pass writes the settings, changes them, then reads the file back; the format
        // follows the file name's extension.
        StudioSettings settings = app.getProjectStore();
        for (String name : new String[]{"default.app.json", "default.app.xml"})
        {
            Path file = dir.resolve(name);
            app.getFileBrowser().setFolder(files.resolve("sub").toString());
            app.getFileBrowser().setFilter("*.jmf");
            settings.setDialogReply(DialogAction.closeWithoutSaveDialog, false);
            try (FileOutputStream out = new FileOutputStream(file.toFile()))
            {
                new SettingsFile(settings).write(out, name);
            }
            settings.setFolderPath("elsewhere");
            settings.setFilterPattern("");
            settings.setDialogReply(DialogAction.closeWithoutSaveDialog, true);
            settings.setWindowX(0);
            new SettingsFile(settings).read(new Stream(file.toString()));
            assertEquals(files.resolve("sub").toString(), settings.getFolderPath(), name);
            assertEquals("*.jmf", settings.getFilterPattern(), name);
            // The window x of 10 comes from the settings written at start and is read back after
            // being set to 0.
            assertEquals(10, settings.getWindowX(), name);
            assertFalse(settings.isDialogReply(DialogAction.closeWithoutSaveDialog), name);
            assertEquals(Language.en, settings.getLanguage(), name);
        }
        // Restores the reply and the empty filter so that later tests start from them.
        settings.setDialogReply(DialogAction.closeWithoutSaveDialog, true);
        app.getFileBrowser().setFilter("");

        // A name with any other extension is refused with an IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new SettingsFile(settings).write(new FileOutputStream(dir.resolve("x.txt").toFile()), "x.txt"));
        // A reply for an unknown dialog is skipped, the rest is read.
        Path file = dir.resolve("odd.app.xml");
        Files.writeString(file, "<studio_settings><dialogDefaultReplies><dialogDefaultReply name=\"nope\" value=\"false\"/></dialogDefaultReplies><hud><folder value=\"kept\"/></hud></studio_settings>");
        // The unknown reply name is skipped, and the folder value is still read.
        new SettingsFile(settings).read(new Stream(file.toString()));
        assertEquals("kept", settings.getFolderPath());
        // abortDialog has no entry in the file and reads as true afterwards.
        assertTrue(settings.isDialogReply(DialogAction.abortDialog), "the file replaces the stored replies");
    }

    // --- 1. a nested module and the return (late: the nested module's log lines fill the log push)

    @Test
    @Order(Integer.MAX_VALUE - 2)
    void aNestedModuleWearsTheShellMenuAndEscapeReturnsToTheOneBeforeWithItsMenuWhole() throws Exception
    {
        // Order MAX_VALUE - 2 runs this after every test without an Order annotation.
        ModelViewer viewer = app.getModule();
        // What the viewer's tree entry of a shader no material uses runs.
        new MaterialPreviewCommand(new MaterialShader(UI.createAssets(), "rock"), null, false).applyMaterialPreview(viewer);
        // The title change shows that the shader editor has taken over with the rock material.
        await(() -> "rock - Bonzai Engine Shader Editor".equals(app.getApplication2().getTitle()));
        assertNotNull(menuItem(LangMenu.class, null), "the shell menu around the shader editor's");
        // The exit item is named after the viewer, which is where Esc returns.
        assertNotNull(menuItem(Menu.class, "returnTo " + viewer.getName()), "its exit goes back to the viewer, by name");
        // Esc, pressed where the UI's events come: the return runs its GL step there at once.
        boolean[] taken = new boolean[1];
        // FrameThread.run runs the key press on the frame thread; the array carries its result out
        // of the lambda.
        FrameThread.run(app, () -> taken[0] = key(27));
        assertTrue(taken[0]);
        // The viewer is the current module again, and its rebuilt menu has the shell items in
        // place.
        assertSame(viewer, app.getModule());
        Menu menu = viewer.createMenu();
        int n = menu.getNumItems();
        assertInstanceOf(LangMenu.class, menu.getItem(n - 4), "the language menu is back");
        assertEquals("exit", ((Label) menu.getItem(n - 1)).getText());
        assertEquals(0, app.getUi().getNumDialogs());
    }

    @Test
    @Order(Integer.MAX_VALUE - 1)
    void exitAsksThenEndsTheProgramSavingTheStudioSettings() throws Exception
    {
        // These values are changed here so that the settings saved at exit can be checked.
        app.getFileBrowser().setFolder(files.resolve("sub").toString());
        app.getFileBrowser().setFilter("*.obj");
        app.getProjectStore().setDialogReply(DialogAction.emptyModelDialog, false);
        // Ends by destroying the window instead of exiting the JVM.
        app.getActions().requestStop();
        // Exit asks quit first; the program ends only on yes.
        click(menuItem(Menu.class, "exit"));
        assertEquals("quit", messageOf(topDialog()).getText());
        // "yes", pressed where the UI's events come: the shutdown runs its GL step there at once and the program ends.
        FrameThread.run(app, () -> answer("yes"));
        // The settings file is read after shutdown, so it holds the saved folder, filter,
        // language, window width and reply.
        String saved = Files.readString(SETTINGS.toPath());
        assertTrue(saved.contains("<folder value=\"" + files.resolve("sub") + "\"/>"), saved);
        assertTrue(saved.contains("<filter value=\"*.obj\"/>"), saved);
        assertTrue(saved.contains("<lang value=\"en\"/>"), saved);
        assertTrue(saved.contains("<guiWidth value=\"800\"/>"), saved);
        assertTrue(saved.contains("name=\"emptyModel\" value=\"false\""), saved);
        // Clearing app keeps stop and closeDialogs away from the destroyed application until the
        // next test creates a new one.
        app = null;
    }

    // --- the world editor wears the same shell

    @Test
    @Order(Integer.MAX_VALUE)
    void theWorldEditorHasTheShellMenuAboutBoxAndLog() throws Exception
    {
        // registerEditor is private, so it is called by reflection on a new application built from
        // empty arguments.
        LaunchSettings settings = CommandLineParser.parseArgs(new String[0]);
        app = DefaultRenderer.createApplication(new ApplicationOptions(settings));
        java.lang.reflect.Method register = ixledex.editor.WorldEditorApp.class.getDeclaredMethod("registerEditor", AppContext.class, LaunchSettings.class);
        register.setAccessible(true);
        register.invoke(null, app, settings);
        await(app::isReady);
        await(() -> app.getUi().getContents() != null);
        assertNotNull(menuItem(LangMenu.class, null));
        assertNotNull(menuItem(Menu.class, "exit"));
        click(menuItem(Menu.class, "aboutSign"));
        // The about header starts with the editor's own description, not the viewer's.
        assertTrue(((Label) topDialog().findWidget("aboutdiag-labelheader")).getText().startsWith("Bonzai Engine Editor"));
        answer("yes");
        assertTrue(key(123));
        assertTrue(app.getPluginUi().isLogVisible());
        assertTrue(key(123));
        // The editor takes Esc itself: with no project open it asks to quit without saving.
        assertTrue(key(27));
        // The quit-without-save dialog is awaited before its text is read.
        await(() -> topDialog() != null);
        assertEquals("quitWithoutSave", messageOf(topDialog()).getText());
        // Answering no leaves this application running; stop destroys it afterwards.
        answer("no");
    }
}
