package ixledex.editor;

import app.AppContext;
import app.Strings;
import app.MaterialAsset2;
import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.spline.ControlPoint;
import com.ixledex.spline.Spline;
import ixledex.editor.ui.screen.asset.spline.ControlPointPopup;
import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.KeyEvent;
import ixledex.tool.plugin.ui.component.browser.FileBrowserPanel;
import ixledex.viewer.UiText;
import com.ixledex.math.Point;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.MenuPopup;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.TreeWidget;
import com.ixledex.ui.widget.Widget;
import com.ixledex.util.Array;
import com.ixledex.util.Tree;
import ixledex.editor.ui.screen.asset.AssetsPanel;
import ixledex.editor.ui.screen.material.MaterialGraphScreen;
import ixledex.editor.ui.screen.animation.AnimGraphScreen;
import ixledex.editor.ui.screen.asset.NewAssetPanel;
import ixledex.tool.plugin.ui.popup.MessageBox;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The world editor's graph, spline and asset-folder jobs, reached through the assets panel of the
 * started editor with a project open, and kept when the project is saved and opened again.
 */
class GraphsTest
{
    @TempDir
    static Path root;
    static AppContext app;
    static BonzaiEditor editor;

    @BeforeAll
    static void startEditor() throws Exception
    {
        app = EditorDriver.start("-project=" + Files.createDirectories(root.resolve("start")));
        editor = app.getCurrentModule();
        EditorDriver.until(() -> editor.getActiveWorld() != null && editor.getActiveWorld().isReady(), "the empty -project folder is initialised");
    }

    @AfterAll
    static void stopEditor() throws Exception
    {
        // The project is closed first, so none of its work runs on after the editor.
        key(87);
        EditorDriver.until(() -> {
            MessageBox box = openBox(Strings.closeWithoutSave);
            if (box != null) box.findWidget("messagebox-yes").performAction(new com.ixledex.io.event.ActionEvent(box));
            return editor.getActiveWorld() == null;
        }, "Ctrl+W closes the project");
        app.getApplication2().destroy();
    }

    // ---- user paths

    static AssetsPanel assets()
    {
        return editor.getEditorScreen().getAssetsPanel();
    }

    /** The assets tree's node with the label (for a category text, its last path segment). */
    static Tree<Object> node(Object label) throws Exception
    {
        String text = label.toString();
        if (!(label instanceof String)) text = text.substring(text.lastIndexOf('/') + 1);
        @SuppressWarnings("unchecked")
        TreeWidget<Object> tree = (TreeWidget<Object>) assets().findWidget("assets-tree");
        java.lang.reflect.Field field = TreeWidget.class.getDeclaredField("root");
        field.setAccessible(true);
        Array<Tree<Object>> found = new Array<>();
        String wanted = text;
        for (int i = 0; i < 200 && found.isEmpty(); i++)
        {
            com.ixledex.util.Trees.visit((Tree<Object>) field.get(tree), (Object) null, (n, parent) -> {
                if (n.get() != null && n.get().toString().equals(wanted)) found.add(n);
                return null;
            });
            if (found.isEmpty()) Thread.sleep(25);
        }
        assertFalse(found.isEmpty(), "no node " + wanted + " in " + com.ixledex.util.Trees.listValues((Tree<Object>) field.get(tree)));
        return found.get(0);
    }

    /** Selects the node in the assets tree, opens its context menu and clicks the entry. */
    static void menu(Tree<Object> node, Object text) throws Exception
    {
        @SuppressWarnings("unchecked")
        TreeWidget<Object> tree = (TreeWidget<Object>) assets().findWidget("assets-tree");
        tree.select(node, true);
        // A right click: the tree's popup is shown, and it may hand over to a sub-popup.
        app.getUi().setPopup(tree.getMenuPopup());
        tree.getMenuPopup().showPopup(app.getUi(), new Point());
        MenuPopup popup = (MenuPopup) app.getUi().getPopup();
        for (Widget item : popup.getWidgets())
            if (item instanceof Menu && text.toString().equals(((Menu) item).getText()))
            {
                item.performAction(new ActionEvent(item));
                return;
            }
        fail("no " + text + " in " + EditorDriver.text(popup));
    }

    /** Types the name into the open new-asset box and clicks OK. */
    static void name(String name) throws Exception
    {
        MessageBox box = null;
        for (int i = 0; i < 200 && box == null; i++)
        {
            for (Widget dialog : dialogs())
                if (EditorDriver.find(dialog, NewAssetPanel.class) != null) box = EditorDriver.find(dialog, MessageBox.class);
            if (box == null) Thread.sleep(25);
        }
        assertNotNull(box, "the name box opens");
        ((TextField) box.findWidget("newasset-asset")).setText(name);
        EditorDriver.click(box.findWidget("messagebox-yes"));
    }

    static <T> T eventually(Supplier<T> value, String what) throws Exception
    {
        EditorDriver.until(() -> value.get() != null, what);
        return value.get();
    }

    /** The open dialogs; the frame loop may change the list meanwhile, then it is read again. */
    static Array<Widget> dialogs()
    {
        while (true)
        {
            try
            {
                return new Array<>(app.getUi().getDialogs());
            } catch (java.util.ConcurrentModificationException e)
            {
                Thread.onSpinWait();
            }
        }
    }

    /** The open message box whose text starts with the given one, or null. */
    static MessageBox openBox(Object text)
    {
        Array<Widget> open = dialogs();
        for (int d = open.size() - 1; d >= 0; d--)
        {
            MessageBox box = EditorDriver.find(open.get(d), MessageBox.class);
            if (box != null && EditorDriver.text(box).startsWith(text.toString())) return box;
        }
        return null;
    }

    /** Clicks the button of the open message box whose text starts with the given one. */
    static void answer(Object text, String button) throws Exception
    {
        MessageBox box = eventually(() -> openBox(text), "the box " + text + " opens");
        EditorDriver.click(box.findWidget("messagebox-" + button));
    }

    /** Ctrl+S, Ctrl+W, then the folder opened again with Ctrl+O and the file browser. */
    static Project saveAndReopen() throws Exception
    {
        Project project = editor.getActiveWorld();
        key(83);
        EditorDriver.until(() -> project.getChangeTracker().isClean() && project.getFiles().getWorldProjectStream().exists(), "the project is saved");
        key(87);
        EditorDriver.until(() -> {
            MessageBox box = openBox(Strings.closeWithoutSave);
            if (box != null) box.findWidget("messagebox-yes").performAction(new com.ixledex.io.event.ActionEvent(box));
            return editor.getActiveWorld() == null;
        }, "Ctrl+W closes the project");
        key(79);
        FileBrowserPanel browser = null;
        for (int i = 0; i < 200 && browser == null; i++)
        {
            for (Widget dialog : dialogs())
                if (EditorDriver.find(dialog, FileBrowserPanel.class) != null) browser = EditorDriver.find(dialog, FileBrowserPanel.class);
            if (browser == null) Thread.sleep(25);
        }
        browser.getFolder().setText(project.getDirectory().getPath());
        EditorDriver.click(browser.getOpen());
        EditorDriver.until(() -> editor.getActiveWorld() != null && editor.getActiveWorld() != project && editor.getActiveWorld().isReady(), "the project opens again");
        return editor.getActiveWorld();
    }

    static FileBrowserPanel browser() throws Exception
    {
        for (int i = 0; i < 200; i++)
        {
            Array<Widget> dialogs = dialogs();
            for (int d = dialogs.size() - 1; d >= 0; d--)
                if (EditorDriver.find(dialogs.get(d), FileBrowserPanel.class) != null) return EditorDriver.find(dialogs.get(d), FileBrowserPanel.class);
            Thread.sleep(25);
        }
        return fail("no file browser");
    }

    /** In the open file browser: the folder typed, then the file of that name clicked in the list. */
    static void pick(Path folder, String name) throws Exception
    {
        FileBrowserPanel browser = browser();
        browser.getFolder().setText(folder.toString());
        EditorDriver.until(() -> browser.getFiles().getElements().toString().contains(name), name + " is listed");
        for (Object entry : browser.getFiles().getElements())
            if (entry.toString().contains(name)) browser.getFiles().setSelectedElement((ixledex.tool.plugin.ui.component.browser.FileEntry) entry);
        browser.getFiles().performAction(new com.ixledex.io.event.ActionEvent(browser.getFiles()));
    }

    static Object top()
    {
        try
        {
            java.lang.reflect.Field field = BonzaiEditor.class.getDeclaredField("updater");
            field.setAccessible(true);
            return ((app.ScreenStack) field.get(editor)).getTopScreen();
        } catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    static void key(int code)
    {
        editor.createWidget().fireKeyPressed(new KeyEvent(null, KeyEvent.KEY_PRESSED, code, (char) 0, false, true, false));
    }

    // ---- jobs

    @Test
    void newAnimGraphIsAddedRenamedAndDeleted() throws Exception
    {
        menu(node(EditorText.nodeAnimGraphs), Strings.add);
        name("/walk");
        AnimGraph graph = eventually(() -> editor.getActiveWorld().getAssetRepository().findAnimGraph("walk"), "the graph is added");

        menu(node("/walk"), UiText.rename);
        name("/run");
        EditorDriver.until(() -> editor.getActiveWorld().getAssetRepository().findAnimGraph("run") == graph, "the graph is renamed");
        assertNull(editor.getActiveWorld().getAssetRepository().findAnimGraph("walk"));

        assertNotNull(saveAndReopen().getAssetRepository().findAnimGraph("run"), "the graph is kept");

        menu(node("/run"), Strings.delete);
        answer(EditorText.removeAnimGraph, "yes");
        EditorDriver.until(() -> editor.getActiveWorld().getAssetRepository().findAnimGraph("run") == null, "the graph is deleted");
        assertNull(saveAndReopen().getAssetRepository().findAnimGraph("run"), "and stays deleted");
    }

    @Test
    void newMaterialGraphIsAddedRenamedKeptAndDeleted() throws Exception
    {
        menu(node(EditorText.nodeMaterialGraphs), Strings.add);
        name("/stone");
        MaterialAsset2 graph = eventually(() -> editor.getActiveWorld().getAssetRepository().findMaterialGraph("stone"), "the graph is added");
        assertNotNull(graph.getGraph());
        EditorDriver.until(() -> top() instanceof MaterialGraphScreen, "the new graph opens in its editor");
        EditorDriver.click(((ixledex.editor.ui.EditorMenu) editor.createMenu()).getReturnToPrevScreen());
        EditorDriver.until(() -> !(top() instanceof MaterialGraphScreen), "the menu returns to the editor");

        menu(node("/stone"), UiText.rename);
        name("/rock");
        EditorDriver.until(() -> editor.getActiveWorld().getAssetRepository().findMaterialGraph("rock") != null, "the graph is renamed");
        assertSame(graph.getGraph(), editor.getActiveWorld().getAssetRepository().findMaterialGraph("rock").getGraph());
        assertNull(editor.getActiveWorld().getAssetRepository().findMaterialGraph("stone"));

        assertNotNull(saveAndReopen().getAssetRepository().findMaterialGraph("rock"), "the graph is kept");

        menu(node("/rock"), Strings.delete);
        answer(EditorText.removeMaterialGraph, "yes");
        EditorDriver.until(() -> editor.getActiveWorld().getAssetRepository().findMaterialGraph("rock") == null, "the graph is deleted");
        assertNull(saveAndReopen().getAssetRepository().findMaterialGraph("rock"), "and stays deleted");
    }

    @Test
    void newSplineIsAddedDuplicatedKeptAndDeleted() throws Exception
    {
        menu(node(EditorText.nodeSplines), Strings.add);
        name("/path");
        Spline spline = eventually(() -> editor.getActiveWorld().getAssetRepository().findSpline("path"), "the spline is added");

        menu(node("/path"), Strings.duplicate);
        name("/path2");
        Spline copy = eventually(() -> editor.getActiveWorld().getAssetRepository().findSpline("path2"), "the duplicate is added");
        assertNotSame(spline, copy);

        Project reopened = saveAndReopen();
        assertNotNull(reopened.getAssetRepository().findSpline("path"), "the splines are kept");
        assertNotNull(reopened.getAssetRepository().findSpline("path2"));

        menu(node("/path2"), Strings.delete);
        answer(EditorText.removeSpline, "yes");
        EditorDriver.until(() -> editor.getActiveWorld().getAssetRepository().findSpline("path2") == null, "the spline is deleted");
        assertNull(saveAndReopen().getAssetRepository().findSpline("path2"), "and stays deleted");
    }

    @Test
    void animGraphIsExportedAndImportedAgain() throws Exception
    {
        Path out = Files.createDirectories(root.resolve("export"));
        menu(node(EditorText.nodeAnimGraphs), Strings.add);
        name("/blend");
        AnimGraph graph = eventually(() -> editor.getActiveWorld().getAssetRepository().findAnimGraph("blend"), "the graph is added");

        menu(node("/blend"), Strings.export);
        FileBrowserPanel browser = browser();
        browser.getFolder().setText(out.toString());
        browser.getNewFile().setText("blend");
        EditorDriver.click(browser.getNewFileSave());
        Path file = out.resolve(browser.getNewFile().getFullText());
        EditorDriver.until(() -> Files.exists(file), "the graph is written to " + file);
        assertTrue(file.toString().endsWith(".anim.json"), "a JSON project exports JSON");

        menu(node("/blend"), Strings.delete);
        answer(EditorText.removeAnimGraph, "yes");
        EditorDriver.until(() -> editor.getActiveWorld().getAssetRepository().findAnimGraph("blend") == null, "the graph is deleted");

        menu(node(EditorText.nodeAnimGraphs), Strings.import_);
        pick(out, file.getFileName().toString());
        AnimGraph read = eventually(() -> editor.getActiveWorld().getAssetRepository().findAnimGraph("blend"), "the file's graph is added under its name");
        assertNotSame(graph, read);
    }

    @Test
    void controlPointsAreInsertedBetweenTheirNeighboursAndDeletedAfterConfirmation() throws Exception
    {
        menu(node(EditorText.nodeSplines), Strings.add);
        name("/rail");
        Spline spline = eventually(() -> editor.getActiveWorld().getAssetRepository().findSpline("rail"), "the spline is added");
        ControlPoint first = new ControlPoint();
        ControlPoint last = new ControlPoint();
        spline.getControlPoints().insert(2, first);
        spline.getControlPoints().insert(4, last);
        menu(node("/rail"), EditorText.options);

        ControlPointPopup popup = new ControlPointPopup();
        popup.init(editor, first);
        item(popup, Strings.insertAfter);
        assertEquals(3, spline.getNumControlPoints());
        assertSame(first, spline.getControlPoint(0));
        assertSame(last, spline.getControlPoint(2));
        assertEquals(3f, spline.getControlPoints().getTimeAt(1), "halfway between its neighbours");

        popup.init(editor, first);
        item(popup, Strings.insertBefore);
        assertEquals(4, spline.getNumControlPoints());
        assertSame(first, spline.getControlPoint(1));

        popup.init(editor, last);
        item(popup, Strings.delete);
        answer(Strings.removeConfirmControlPoint, "no");
        Thread.sleep(100);
        assertEquals(4, spline.getNumControlPoints(), "kept when the removal is refused");
        item(popup, Strings.delete);
        answer(Strings.removeConfirmControlPoint, "yes");
        EditorDriver.until(() -> spline.getNumControlPoints() == 3 && spline.indexOf(last) < 0, "removed once confirmed");
    }

    @Test
    void animGraphOpensInItsEditorFromItsMenu() throws Exception
    {
        menu(node(EditorText.nodeAnimGraphs), Strings.add);
        name("/idle");
        eventually(() -> editor.getActiveWorld().getAssetRepository().findAnimGraph("idle"), "the graph is added");

        menu(node("/idle"), EditorText.edit);
        EditorDriver.until(() -> top() instanceof AnimGraphScreen, "the graph opens in the anim-graph editor");
        EditorDriver.click(((ixledex.editor.ui.EditorMenu) editor.createMenu()).getReturnToPrevScreen());
        EditorDriver.until(() -> !(top() instanceof AnimGraphScreen), "the menu returns to the editor");
    }

    @Test
    void platformsAreRebuiltOneOrAllAndCleaned() throws Exception
    {
        app.AssetRepository repository = editor.getActiveWorld().getAssetRepository();
        String current = repository.getPlatform();
        Path build = editor.getActiveWorld().getDirectory().toPath().resolve("assets-build");
        Path built = Files.createDirectories(build.resolve(current)).resolve("a.jmf");
        Files.writeString(built, "x");
        Path other = Files.createDirectories(build.resolve("other"));
        MenuPopup popup = assets().getMenuPopup();

        item(popup, EditorText.buildPlatform);
        assertFalse(Files.exists(built), "the current platform's built files are dropped to be built again");
        assertTrue(Files.exists(other), "the other platforms are left");

        Files.createDirectories(build.resolve(current));
        item(popup, EditorText.buildPlatforms);
        for (String platform : repository.getPlatforms())
            assertFalse(Files.exists(build.resolve(platform)), platform);

        item(popup, EditorText.cleanPlatforms);
        assertFalse(Files.exists(build), "the whole build folder is cleaned");
        item(popup, EditorText.cleanUnusedFiles);
    }

    static void item(MenuPopup popup, Object text)
    {
        for (Widget item : popup.getWidgets())
            if (item instanceof Menu && text.toString().equals(((Menu) item).getText()))
            {
                item.performAction(new ActionEvent(item));
                return;
            }
        fail("no " + text);
    }
}
