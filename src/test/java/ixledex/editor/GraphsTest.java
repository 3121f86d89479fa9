/*
 * Drives the running world editor the way a user would, through the assets tree's context menus,
 * dialogs, graph editors and the spline inspector, then checks the asset repository and the files
 * on disk. One editor is started for the whole class in a temporary folder and stopped after the
 * last test. Each test either works on the project that is active or opens a fresh one in a
 * subfolder with openNew. Widget state with no public accessor is read by field name with get, and
 * pin drags are replayed by invoking the widgets' own handlers through reflection. Work the editor
 * finishes later is awaited with until and eventually, and reopen is used wherever a result must
 * still be there once the project is opened again.
 */
package ixledex.editor;

import app.Strings;
import app.MaterialAsset2;
import app.NamedValue;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.animation.graph.ConditionFloat;
import com.ixledex.animation.graph.TransitionNode;
import ixledex.tool.ui.animeditor.AnimNodeTrackPanel;
import ixledex.tool.ui.animeditor.ConditionPanel;
import ixledex.tool.ui.animeditor.ConditionsPanel;
import com.ixledex.ui.widget.CheckBox;
import ixledex.editor.ui.screen.asset.browser.*;
import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.spline.ControlPoint;
import com.ixledex.spline.Spline;
import ixledex.editor.ui.screen.asset.spline.ControlPointPopup;
import com.ixledex.io.event.ActionEvent;
import ixledex.tool.plugin.ui.component.browser.FileBrowserPanel;
import ixledex.tool.plugin.ui.component.browser.FileEntry;
import ixledex.viewer.UiText;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.io.input.IInput;
import com.ixledex.spline.Spline.SplineType;
import ixledex.editor.ui.screen.asset.spline.SplineEditor;
import ixledex.tool.ui.widget.KeyFramePanel;
import ixledex.tool.ui.widget.KeyFramePanel.KeyFrameAction;
import com.ixledex.ui.UI;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.MaterialGraph;
import com.ixledex.material.graph.nodes.ConstantFloat;
import com.ixledex.material.graph.nodes.ConstantVec4;
import com.ixledex.material.graph.nodes.MathFunction;
import com.ixledex.material.graph.compiler.CompilerNodeException;
import ixledex.editor.ui.screen.material.MaterialGraphStudioPanel;
import ixledex.tool.ui.grapheditor.GraphIoWidget;
import ixledex.tool.ui.grapheditor.GraphNodeWidget;
import ixledex.tool.ui.grapheditor.GraphRootWidget;
import ixledex.tool.ui.matgrapheditor.GraphPanel;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.MenuPopup;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.TreeWidget;
import com.ixledex.ui.widget.Widget;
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

import static ixledex.editor.EditorDriver.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The world editor's graph, spline and asset-folder jobs, reached through the assets panel of the
 * started editor with a project open, and kept when the project is saved and opened again.
 */
class GraphsTest
{
    /**
     * Static, so every test shares it: the start project, the export folder and every project
     * opened with openNew live below it, and files written by one test stay visible to the next.
     */
    @TempDir
    static Path root;

    @BeforeAll
    static void startEditor() throws Exception
    {
        // The editor is started once for the whole class on a project folder named start; tests
        // that do not call openNew work on whichever project is active at that moment.
        startOn(root.resolve("start"));
    }

    @AfterAll
    static void stopEditor() throws Exception
    {
        // Stops the one editor that all the tests share, after the last of them.
        stop();
    }

    // ---- user paths

    static AssetsPanel assets()
    {
        // Every helper that opens an assets context menu goes through this panel of the current
        // editor screen, looked up anew on each call.
        return editor.getEditorScreen().getAssetsPanel();
    }

    /** Clicks the entry of the context menu of the assets tree's node with the label (for a category text, its last path segment). */
    @SuppressWarnings("unchecked")
    static void assetMenu(Object label, Object entry) throws Exception
    {
        String text = label.toString();
        // A non-String label is taken by its text and cut after its last slash, so a text "a/b"
        // selects the node "b"; with no slash, lastIndexOf gives -1, +1 makes 0, and the whole
        // text is kept. A String label such as "/walk" is used exactly as given.
        if (!(label instanceof String)) text = text.substring(text.lastIndexOf('/') + 1);
        // The tree is found by its widget name, and the unchecked cast lets treeMenu treat it as a
        // tree of plain objects.
        treeMenu((TreeWidget<Object>) assets().findWidget("assets-tree"), text, entry);
    }

    /** Types the name into the open new-asset box and clicks OK. */
    static void name(String name) throws Exception
    {
        // The dialog is found by its NewAssetPanel content and its enclosing message box is taken,
        // because the OK button is looked up in the box, not in the panel.
        MessageBox box = boxOf((Widget) dialog(NewAssetPanel.class));
        // Names typed here carry a leading slash, like "/walk", yet the repository later finds
        // them without it, as "walk".
        type((TextField) box.findWidget("newasset-asset"), name);
        click(box.findWidget("messagebox-yes"));
    }

    /** In the open file browser: the folder typed, then the file of that name clicked in the list. */
    static void pick(Path folder, String name) throws Exception
    {
        // Qualified because this class's own pick(Path, String) shadows the statically imported
        // pick of the same name; the folder and the name are joined into one path for it.
        EditorDriver.pick(folder.resolve(name));
    }

    /** In the open file browser: the folder and the file name typed, then Save clicked; the file written. */
    static Path saveAs(Path folder, String name) throws Exception
    {
        FileBrowserPanel browser = dialog(FileBrowserPanel.class);
        // The folder and the file name go into separate fields before Save is clicked.
        type(browser.getFolder(), folder.toString());
        type(browser.getNewFile(), name);
        click(browser.getNewFileSave());
        // The path comes from the name field's text after saving, not from the name typed, because
        // the browser can complete it: the anim-graph export types "blend" and then expects a file
        // ending in ".anim.json".
        Path file = folder.resolve(browser.getNewFile().getFullText());
        // Writing can finish after the click returns, so the file's existence is polled before its
        // path is handed back.
        until(() -> Files.exists(file), "the file is written to " + file);
        return file;
    }

    /** Once the graph's editor is shown, back to the editor with the menu. */
    static void back() throws Exception
    {
        // Adding or importing a material graph shows its editor on top of the screen stack;
        // nothing is clicked until that has happened.
        until(() -> top() instanceof MaterialGraphScreen, "the graph opens in its editor");
        Thread.sleep(300); // an opening of the same graph still queued is absorbed while it is shown
        click(menu().getReturnToPrevScreen());
        // Waiting for the screen to go keeps the next assets-menu click from landing while the
        // graph editor is still on top.
        until(() -> !(top() instanceof MaterialGraphScreen), "the menu returns to the editor");
    }

    /**
     * The screen stack is a non-public field of the editor read by name, and its top screen tells
     * which editor or browser is shown. A reflection failure becomes an AssertionError, which
     * fails the test and lets top() be called inside until's lambdas, which cannot throw checked
     * exceptions.
     */
    static Object top()
    {
        try
        {
            return ((app.ScreenStack) get(editor, "updater")).getTopScreen();
        } catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    /**
     * Clicks the first direct child menu entry whose text equals the given text's toString, so
     * both plain strings and text constants work. Only one level is searched, and finding no match
     * fails the test.
     */
    static void item(Widget popup, Object text) throws Exception
    {
        for (Widget item : popup.getWidgets())
            if (item instanceof Menu && text.toString().equals(((Menu) item).getText()))
            {
                click(item);
                return;
            }
        fail("no " + text);
    }

    /** Clicks every entry below the menu that opens no further entries; gives their number. */
    static int clickLeaves(Widget menu) throws Exception
    {
        // Works depth first: an entry with no items counts as one and is clicked, an entry with
        // items is descended into and adds its own count, and other widgets are passed over. A
        // group holding two leaves and a submenu with three gives 5.
        int n = 0;
        for (Widget item : menu.getWidgets())
            if (item instanceof Menu && ((Menu) item).getNumItems() == 0)
            {
                click(item);
                n++;
            } else if (item instanceof Menu) n += clickLeaves(item);
        return n;
    }

    /** The graph's node widget of that node type (the n-th one). */
    static GraphNodeWidget<?> nodeWidget(Widget nodes, Class<?> type, int n)
    {
        // Thanks to the short-circuit, the counter drops only on a matching node, and the
        // post-decrement compares the old value: with n = 1 the first match compares 1 and leaves
        // 0, and the second match compares 0 and is returned. Every child of nodes is cast to
        // GraphNodeWidget.
        for (Widget w : nodes.getWidgets())
            if (type.isInstance(((GraphNodeWidget<?>) w).getNode()) && n-- == 0) return (GraphNodeWidget<?>) w;
        // JUnit's fail is generic, so it can stand as a return value it never actually gives.
        return fail("no node " + type.getSimpleName());
    }

    /** Drags a connection as the mouse does: pressed on the start pin, into the end pin, out of the start pin. */
    static void drag(Widget from, Widget to) throws Exception
    {
        // All three steps run in one onFrame call, in the order press on the start pin, enter the
        // end pin, exit the start pin. Each handler gets the editor UI and a new mouse event whose
        // source is the pin it is invoked on.
        onFrame(() -> {
            try
            {
                for (Object[] step : new Object[][] {{from, "onMousePressed"}, {to, "onMouseEntered"}, {from, "onMouseExited"}})
                {
                    // The handlers are looked up on GraphIoWidget itself, so the ones it declares
                    // are found whichever pin subclass is passed in; setAccessible then lets the
                    // call past their access level.
                    java.lang.reflect.Method m = GraphIoWidget.class.getDeclaredMethod((String) step[1], UI.class, MouseEvent.class);
                    m.setAccessible(true);
                    m.invoke(step[0], app.getUI(), new MouseEvent((Widget) step[0], 0, 0, 0, 1, 1, false, false, false));
                }
            } catch (ReflectiveOperationException e)
            {
                // The frame action cannot throw checked exceptions, so reflection failures are
                // rethrown unchecked and fail the test.
                throw new IllegalStateException(e);
            }
        });
    }

    /** Selects the element in the list or combo as the user does: one change, marked as adjusting. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void select(Widget list, Object element) throws Exception
    {
        onFrame(() -> {
            // The whole change runs inside one frame, bracketed by setting the adjusting flag and
            // clearing it again.
            list.setValueAdjusting(true);
            // A combo only has its element set. Any other widget is cast to the UI List, gets the
            // element selected and then fires an ActionEvent with itself as source.
            if (list instanceof ComboBox) ((ComboBox) list).setSelectedElement(element);
            else
            {
                ((com.ixledex.ui.widget.List) list).setSelectedElement(element);
                list.performAction(new ActionEvent(list));
            }
            list.setValueAdjusting(false);
        });
    }

    /** The keyboard as the editor's view polls it: the given keys clicked. */
    record Keys(int clicked) implements IInput
    {
        /**
         * Only isKeyClicked ever reports anything, and only for the one code given. Every other
         * query answers 0 or false and the pointer is a fresh Point, so processInput sees a single
         * key click and no mouse input.
         */
        public float isKeyPressed(int code) { return 0; }
        public float isKeyClicked(int code) { return code == clicked ? 1 : 0; }
        public boolean isKeyReleased(int code) { return false; }
        public float isButtonPressed(int button) { return 0; }
        public float isButtonClicked(int button) { return 0; }
        public boolean isButtonReleased(int button) { return false; }
        public com.ixledex.math.Point getPointer() { return new com.ixledex.math.Point(); }
    }

    // ---- jobs

    @Test
    void newAnimGraphIsAddedRenamedAndDeleted() throws Exception
    {
        // Adding under the anim-graphs category opens the new-asset name box that name fills in.
        assetMenu(EditorText.nodeAnimGraphs, Strings.add);
        name("/walk");
        // The repository looks the graph up by name without the slash that was typed in the box.
        AnimGraph graph = eventually(() -> editor.getActiveWorld().getAssetRepository().findAnimGraph("walk"), "the graph is added");

        // The graph's own node is addressed by its String label, which assetMenu keeps whole.
        assetMenu("/walk", UiText.rename);
        name("/run");
        // Renaming keeps the same graph object, checked by identity, and frees the old name.
        until(() -> editor.getActiveWorld().getAssetRepository().findAnimGraph("run") == graph, "the graph is renamed");
        assertNull(editor.getActiveWorld().getAssetRepository().findAnimGraph("walk"));

        // reopen hands back the project as it is loaded again, so a graph found here was written
        // out.
        assertNotNull(reopen().getAssetRepository().findAnimGraph("run"), "the graph is kept");

        assetMenu("/run", Strings.delete);
        // Deletion asks for confirmation first, and answering yes carries it out.
        answer(EditorText.removeAnimGraph, "yes");
        until(() -> editor.getActiveWorld().getAssetRepository().findAnimGraph("run") == null, "the graph is deleted");
        assertNull(reopen().getAssetRepository().findAnimGraph("run"), "and stays deleted");
    }

    @Test
    void newMaterialGraphIsAddedRenamedKeptAndDeleted() throws Exception
    {
        assetMenu(EditorText.nodeMaterialGraphs, Strings.add);
        name("/stone");
        MaterialAsset2 graph = eventually(() -> editor.getActiveWorld().getAssetRepository().findMaterialGraph("stone"), "the graph is added");
        assertNotNull(graph.getGraph());
        // Unlike a new anim graph, a new material graph opens its editor at once, so it is left
        // through the menu before the assets tree is used again.
        until(() -> top() instanceof MaterialGraphScreen, "the new graph opens in its editor");
        click(menu().getReturnToPrevScreen());
        until(() -> !(top() instanceof MaterialGraphScreen), "the menu returns to the editor");

        assetMenu("/stone", UiText.rename);
        name("/rock");
        until(() -> editor.getActiveWorld().getAssetRepository().findMaterialGraph("rock") != null, "the graph is renamed");
        // The renamed asset holds the very same graph object that the old one held.
        assertSame(graph.getGraph(), editor.getActiveWorld().getAssetRepository().findMaterialGraph("rock").getGraph());
        assertNull(editor.getActiveWorld().getAssetRepository().findMaterialGraph("stone"));

        assertNotNull(reopen().getAssetRepository().findMaterialGraph("rock"), "the graph is kept");

        assetMenu("/rock", Strings.delete);
        answer(EditorText.removeMaterialGraph, "yes");
        until(() -> editor.getActiveWorld().getAssetRepository().findMaterialGraph("rock") == null, "the graph is deleted");
        assertNull(reopen().getAssetRepository().findMaterialGraph("rock"), "and stays deleted");
    }

    @Test
    void newSplineIsAddedDuplicatedKeptAndDeleted() throws Exception
    {
        assetMenu(EditorText.nodeSplines, Strings.add);
        name("/path");
        Spline spline = eventually(() -> editor.getActiveWorld().getAssetRepository().findSpline("path"), "the spline is added");

        assetMenu("/path", Strings.duplicate);
        name("/path2");
        // The duplicate under a new name is a separate spline object, not a second name for the
        // first.
        Spline copy = eventually(() -> editor.getActiveWorld().getAssetRepository().findSpline("path2"), "the duplicate is added");
        assertNotSame(spline, copy);

        // One reopen serves both checks, because the project it returns is queried twice.
        Project reopened = reopen();
        assertNotNull(reopened.getAssetRepository().findSpline("path"), "the splines are kept");
        assertNotNull(reopened.getAssetRepository().findSpline("path2"));

        assetMenu("/path2", Strings.delete);
        answer(EditorText.removeSpline, "yes");
        until(() -> editor.getActiveWorld().getAssetRepository().findSpline("path2") == null, "the spline is deleted");
        assertNull(reopen().getAssetRepository().findSpline("path2"), "and stays deleted");
    }

    @Test
    void animGraphIsExportedAndImportedAgain() throws Exception
    {
        // createDirectories succeeds on a folder that already exists, so this test and the
        // material-and-spline export can each create the shared export folder, in either order.
        Path out = Files.createDirectories(root.resolve("export"));
        assetMenu(EditorText.nodeAnimGraphs, Strings.add);
        name("/blend");
        AnimGraph graph = eventually(() -> editor.getActiveWorld().getAssetRepository().findAnimGraph("blend"), "the graph is added");
        // An anim node on the skeleton pin: the node the file must hold.
        assetMenu("/blend", EditorText.edit);
        // Edit on the graph's node opens the anim-graph editor; the panels inside it are reached
        // only once it is on top.
        until(() -> top() instanceof AnimGraphScreen, "the graph opens in its editor");
        // The anim editor's GraphPanel shares its simple name with the imported material one, so
        // it is named in full. Its menu, node list and root are private fields read by name.
        ixledex.tool.ui.animeditor.GraphPanel panel = (ixledex.tool.ui.animeditor.GraphPanel) get(((AnimGraphScreen) top()).getWidget(), "graphPanel");
        item((Widget) get(panel, "menu"), Strings.animNode);
        // Root pin 1 is the input that the assertion below reads back through getSkeletonGraph.
        drag(nodeWidget((Widget) get(panel, "nodes"), AnimNode.class, 0).getOuputWidget(), ((GraphRootWidget<?>) get(panel, "root")).getIoWidget(1));
        assertTrue(graph.getSkeletonGraph() instanceof AnimNode);
        click(menu().getReturnToPrevScreen());
        until(() -> !(top() instanceof AnimGraphScreen), "the editor is left");

        assetMenu("/blend", Strings.export);
        Path file = saveAs(out, "blend");
        // The name typed was just "blend"; the extension comes from the browser, following the
        // project's format.
        assertTrue(file.toString().endsWith(".anim.json"), "a JSON project exports JSON");

        assetMenu("/blend", Strings.delete);
        answer(EditorText.removeAnimGraph, "yes");
        until(() -> editor.getActiveWorld().getAssetRepository().findAnimGraph("blend") == null, "the graph is deleted");

        assetMenu(EditorText.nodeAnimGraphs, Strings.import_);
        // The import picks the exported file by the name the browser gave it.
        pick(out, file.getFileName().toString());
        // The imported graph comes back under the name it was exported from.
        AnimGraph read = eventually(() -> editor.getActiveWorld().getAssetRepository().findAnimGraph("blend"), "the file's graph is added under its name");
        assertNotSame(graph, read);
        // listNodes goes into the failure message, so a failure shows what the file did hold.
        assertTrue(read.getSkeletonGraph() instanceof AnimNode, "the file holds the node: " + read.listNodes());
    }

    @Test
    void splineIsEditedItsPointsInsertedInOrderAndDeletedWithConfirmationOrDel() throws Exception
    {
        assetMenu(EditorText.nodeSplines, Strings.add);
        name("/rail");
        Spline spline = eventually(() -> editor.getActiveWorld().getAssetRepository().findSpline("rail"), "the spline is added");
        // Options opens the spline in the inspector's spline editor, which is shared, so the test
        // waits until that editor holds this very spline.
        assetMenu("/rail", EditorText.options);
        SplineEditor splines = editor.getEditorScreen().getInspectorPanel().getSplineEditor();
        until(() -> splines.getSpline() == spline, "the spline opens in its editor");
        select((ComboBox<?>) get(splines, "typeCombo"), SplineType.Hermite);
        assertEquals(SplineType.Hermite, spline.getType());
        // Typing the weight sets the spline's weight at once; "2" is read as 2f.
        type((TextField) get(splines, "weightField"), "2");
        assertEquals(2f, spline.getWeight());

        KeyFramePanel<?> keys = (KeyFramePanel<?>) get(splines, "keyFramePanel");
        // Each add command in the key-frame action list appends one control point, so two commands
        // give points 0 and 1, kept as first and last.
        select((Widget) get(keys, "actionList"), KeyFrameAction.add);
        select((Widget) get(keys, "actionList"), KeyFrameAction.add);
        assertEquals(2, spline.getNumControlPoints());
        ControlPoint first = spline.getControlPoint(0);
        ControlPoint last = spline.getControlPoint(1);

        Label preview = (Label) get(splines, "previewLabel");
        // The preview label toggles: the first click makes the camera follow the spline and shows
        // the stop text, and the second click shows the start text again.
        click(preview);
        assertNotNull(get(splines, "previewFollower"), "the camera follows the spline");
        assertEquals(EditorText.previewStop.toString(), preview.getText());
        click(preview);
        assertEquals(EditorText.previewStart.toString(), preview.getText());

        // the point's popup of the 3D view, and Del there
        ControlPointPopup popup = (ControlPointPopup) get(get(get(editor.getEditorScreen(), "editorPanel"), "popups"), "controlPointPopup");
        // The 3D view's control-point popup is reached through a chain of private fields and aimed
        // at a point with init, run on the frame.
        onFrame(() -> popup.init(editor, first));
        item(popup, Strings.insertAfter);
        // Insert after on the first of two points adds one between them. The old last point moves
        // to index 2, and the new point's time lies strictly between its neighbours' times.
        assertEquals(3, spline.getNumControlPoints());
        assertSame(first, spline.getControlPoint(0));
        assertSame(last, spline.getControlPoint(2));
        assertTrue(spline.getControlPoints().getTimeAt(0) < spline.getControlPoints().getTimeAt(1) && spline.getControlPoints().getTimeAt(1) < spline.getControlPoints().getTimeAt(2), "between its neighbours");
        onFrame(() -> popup.init(editor, first));
        // Insert before puts a new point ahead of first, which pushes first to index 1 and brings
        // the count to 4.
        item(popup, Strings.insertBefore);
        assertSame(first, spline.getControlPoint(1));
        // The popup is not initialised again, so Duplicate still acts on first and brings the
        // count to 5.
        item(popup, Strings.duplicate);
        assertEquals(5, spline.getNumControlPoints());

        onFrame(() -> popup.init(editor, last));
        item(popup, Strings.delete);
        // Answering no leaves all five points in place; the same entry is then used again and
        // confirmed.
        answer(Strings.removeConfirmControlPoint, "no");
        assertEquals(5, spline.getNumControlPoints(), "kept when the removal is refused");
        item(popup, Strings.delete);
        answer(Strings.removeConfirmControlPoint, "yes");
        // The point removed must be the one the popup was opened for, not just any point.
        until(() -> spline.getNumControlPoints() == 4 && spline.indexOf(last) < 0, "removed once confirmed");

        // Selecting key 0 in the key-frame panel marks the point at index 0 for the key handler;
        // that point is remembered to check which one goes.
        onFrame(() -> keys.setSelectedIndex(0));
        ControlPoint selected = spline.getControlPoint(0);
        // The editor screen polls the Keys input with code 127 clicked and no UI argument; the
        // assertion text names this key Del. The removal is confirmed like the popup's.
        onFrame(() -> editor.getEditorScreen().processInput(null, new Keys(127)));
        answer(Strings.removeConfirmControlPoint, "yes");
        until(() -> spline.getNumControlPoints() == 3 && spline.indexOf(selected) < 0, "Del deletes the selected point");
        // Three points remain after both deletions, and the reopened project must still hold
        // three.
        assertEquals(3, reopen().getAssetRepository().findSpline("rail").getNumControlPoints(), "the points are kept");
    }

    @Test
    void animGraphOpensInItsEditorFromItsMenu() throws Exception
    {
        assetMenu(EditorText.nodeAnimGraphs, Strings.add);
        name("/idle");
        eventually(() -> editor.getActiveWorld().getAssetRepository().findAnimGraph("idle"), "the graph is added");

        // A model chosen for the preview loads there.
        Path obj = Files.writeString(root.resolve("pose.obj"), "v 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n");
        // A one-triangle OBJ written to the temp root is turned into a model in the project's root
        // folder "/", with createModel run on the frame.
        app.AssetRepository repository = editor.getActiveWorld().getAssetRepository();
        onFrame(() -> repository.createModel(new com.ixledex.model.reader.ModelReaderSettings(new com.ixledex.io.Stream(obj.toString())), "/"));
        // The model is then found under its folder and file name, "/pose.obj".
        app.ModelAsset2 model = eventually(() -> repository.findModel("/pose.obj"), "the model is made");

        assetMenu("/idle", EditorText.edit);
        until(() -> top() instanceof AnimGraphScreen, "the graph opens in the anim-graph editor");
        Widget studio = ((AnimGraphScreen) top()).getWidget();
        // The model list of the anim studio is found by its widget name and given the model as its
        // selection.
        select(studio.findWidget("animstudio-models"), model);
        var preview = (ixledex.tool.ui.modeleditor.ModelPreviewPanel) get(studio, "preview");
        Object graph = get(studio, "graphPanel");
        // Every read runs on the frame. The preview's instance must exist with its internal model
        // loaded, and the graph panel's private model field must be set; getQuietly is used
        // because this lambda cannot throw checked exceptions.
        until(() -> onFrameValue(() -> preview.getModelInstance() != null && preview.getModelInstance().getInternalModelIfLoaded() != null
                && getQuietly(graph, "model") != null), "the preview model loads and the graph gets it");
        click(menu().getReturnToPrevScreen());
        until(() -> !(top() instanceof AnimGraphScreen), "the menu returns to the editor");
    }

    @Test
    void platformsAreRebuiltOneOrAllAndCleaned() throws Exception
    {
        // openNew returns the fresh project, and its repository supplies the platform names.
        app.AssetRepository repository = openNew(root.resolve("platforms")).getAssetRepository(); // no model to build again
        String current = repository.getPlatform();
        Path build = editor.getActiveWorld().getDirectory().toPath().resolve("assets-build");
        // A built file of the current platform and a folder named "other" are planted by hand in
        // assets-build, so each menu entry's effect can be seen on disk.
        Path built = Files.createDirectories(build.resolve(current)).resolve("a.jmf");
        Files.writeString(built, "x");
        Path other = Files.createDirectories(build.resolve("other"));
        MenuPopup popup = assets().getMenuPopup();

        // Build platform drops only the current platform's built file and leaves the "other"
        // folder standing.
        item(popup, EditorText.buildPlatform);
        assertFalse(Files.exists(built), "the current platform's built files are dropped to be built again");
        assertTrue(Files.exists(other), "the other platforms are left");

        // The current platform's folder is made again, so the build-all step has something to
        // drop.
        Files.createDirectories(build.resolve(current));
        item(popup, EditorText.buildPlatforms);
        // Only the platforms the repository lists are checked here; the planted "other" folder is
        // left for the clean step.
        for (String platform : repository.getPlatforms())
            assertFalse(Files.exists(build.resolve(platform)), platform);

        // Clean platforms removes assets-build itself, along with anything still inside it.
        item(popup, EditorText.cleanPlatforms);
        assertFalse(Files.exists(build), "the whole build folder is cleaned");
    }

    @Test
    void materialGraphNodesAreAddedConnectedEditedCompiledAndKept() throws Exception
    {
        openNew(root.resolve("matedit"));
        assetMenu(EditorText.nodeMaterialGraphs, Strings.add);
        name("/paint");
        // A new material graph opens its editor on creation, so the studio panel is taken straight
        // from the top screen.
        until(() -> top() instanceof MaterialGraphScreen, "the graph opens in its editor");
        MaterialGraphStudioPanel studio = (MaterialGraphStudioPanel) ((MaterialGraphScreen) top()).getWidget();
        GraphPanel panel = (GraphPanel) get(studio, "graphPanel");
        Widget nodes = (Widget) get(panel, "nodes");
        MenuPopup menu = (MenuPopup) get(panel, "menu");
        // Only top-level groups that hold entries are descended into, so a top-level entry with
        // none is neither clicked nor counted. Each leaf clicked must add exactly one node widget.
        int types = 0;
        for (Widget group : menu.getWidgets())
            if (group instanceof Menu && ((Menu) group).getNumItems() > 0) types += clickLeaves(group);
        assertEquals(types, nodes.getNumWidgets(), "each node type of the menu is added");

        // float -> add.a, add -> pixel colour; add -> its own input is refused (a cycle)
        GraphNodeWidget<?> constant = nodeWidget(nodes, ConstantFloat.class, 0);
        // The first function node is the one that, after reopening, is found as the node whose
        // output is named "add".
        GraphNodeWidget<?> add = nodeWidget(nodes, MathFunction.FunctionNode.class, 0);
        drag(constant.getOuputWidget(), add.getInputWidget(0));
        drag(add.getOuputWidget(), add.getInputWidget(1));
        // Dragging add's output onto its own input 1 must leave that input unconnected.
        assertNull(((GraphNode) add.getNode()).getInput(1).getConnection(), "a cycle is refused");
        drag(add.getOuputWidget(), ((GraphRootWidget<?>) get(panel, "root")).getIoWidget(1));
        // The studio's material graph is read after the drags, so it holds what they connected.
        MaterialGraph graph = studio.getMaterialGraph().getGraph();
        assertSame(add.getNode(), graph.getFragColor());
        assertSame(constant.getNode(), ((GraphNode) add.getNode()).getInput(0).getConnection());
        // The constant's value field is the first TextField found in its params panel, and "0.5"
        // lands in the node as 0.5f.
        type(find((Widget) get(constant, "paramsPanel"), TextField.class), "0.5");
        assertEquals(0.5f, ((ConstantFloat) constant.getNode()).getConstant());

        // a node the compiler marks in error is shown in error
        // (set again while the compile of the edit may still clear it)
        CompilerNodeException error = new CompilerNodeException((GraphNode) add.getNode(), "bad");
        // Each poll sets the error again on the frame and then reads the output pins: add's output
        // must be active and the constant's must not. InterruptedException from onFrame is caught
        // because until's lambda can throw no checked exceptions.
        until(() -> {
            try
            {
                onFrame(() -> panel.setCompilerException(error));
            } catch (InterruptedException e)
            {
                throw new IllegalStateException(e);
            }
            return add.getOuputWidget().isActive() && !constant.getOuputWidget().isActive();
        }, "the node in error is marked");

        click(menu().getReturnToPrevScreen());
        // Leaving the editor puts the graph back into its asset, and reopen then shows what was
        // saved.
        until(() -> !(top() instanceof MaterialGraphScreen), "the editor is left, the graph put back");
        MaterialGraph kept = reopen().getAssetRepository().findMaterialGraph("paint").getGraph();
        GraphNode fragColor = kept.getFragColor();
        // After reopening, the pixel colour is the node whose output is named "add", and its input
        // 0 is the constant that holds 0.5.
        assertEquals("add", fragColor.getOutputName(), "the graph is kept");
        assertEquals(0.5f, ((ConstantFloat) fragColor.getInput(0).getConnection()).getConstant());
    }

    @Test
    void materialGraphScreenClosesWithTheProject() throws Exception
    {
        openNew(root.resolve("matclose"));
        assetMenu(EditorText.nodeMaterialGraphs, Strings.add);
        name("/open");
        until(() -> top() instanceof MaterialGraphScreen, "the new graph opens in its editor");
        // The Close entry asks whether to close without saving; answering yes closes the project
        // and, with it, the graph's screen.
        click(menu().getClose());
        answer(Strings.closeWithoutSave, "yes");
        until(() -> editor.getActiveWorld() == null && !(top() instanceof MaterialGraphScreen), "the project and its graph screen close");
        // A project is opened again in the same folder, so an open project is in place once this
        // test ends.
        openNew(root.resolve("matclose"));
    }

    @Test
    void materialGraphAndSplineAreExportedAndImportedAgain() throws Exception
    {
        // The same export folder as the anim-graph test; createDirectories accepts it if it
        // already exists.
        Path out = Files.createDirectories(root.resolve("export"));
        assetMenu(EditorText.nodeSplines, Strings.add);
        name("/track");
        Spline spline = eventually(() -> editor.getActiveWorld().getAssetRepository().findSpline("track"), "the spline is added");
        assetMenu("/track", Strings.export);
        Path file = saveAs(out, "track");
        assetMenu("/track", Strings.delete);
        answer(EditorText.removeSpline, "yes");
        until(() -> editor.getActiveWorld().getAssetRepository().findSpline("track") == null, "the spline is deleted");
        assetMenu(EditorText.nodeSplines, Strings.import_);
        pick(out, file.getFileName().toString());
        // The imported spline is a new object under the old name.
        Spline back = eventually(() -> editor.getActiveWorld().getAssetRepository().findSpline("track"), "the file's spline is added under its name");
        assertNotSame(spline, back);

        assetMenu(EditorText.nodeMaterialGraphs, Strings.add);
        name("/marble");
        MaterialAsset2 graph = eventually(() -> editor.getActiveWorld().getAssetRepository().findMaterialGraph("marble"), "the graph is added");
        // A constant on the pixel colour: the node the file must hold.
        until(() -> top() instanceof MaterialGraphScreen, "the graph opens in its editor");
        // The new material graph's editor is on top, so its GraphPanel and that panel's private
        // menu, nodes and root are read from it.
        GraphPanel panel = (GraphPanel) get(((MaterialGraphScreen) top()).getWidget(), "graphPanel");
        // The constants group is found among the menu's top-level entries by its text, and
        // Constant4 is clicked inside that group with item.
        for (Widget group : ((Widget) get(panel, "menu")).getWidgets())
            if (group instanceof Menu && Strings.constants.toString().equals(((Menu) group).getText())) item(group, Strings.constant4);
        // Root pin 1 is the input that getFragColor reads back below.
        drag(nodeWidget((Widget) get(panel, "nodes"), ConstantVec4.class, 0).getOuputWidget(), ((GraphRootWidget<?>) get(panel, "root")).getIoWidget(1));
        assertTrue(graph.getGraph().getFragColor() instanceof ConstantVec4);
        back();
        assetMenu("/marble", Strings.export);
        // The same file variable is reused for the graph's export, with its name read back from
        // the browser.
        file = saveAs(out, "marble");
        assetMenu("/marble", Strings.delete);
        answer(EditorText.removeMaterialGraph, "yes");
        until(() -> editor.getActiveWorld().getAssetRepository().findMaterialGraph("marble") == null, "the graph is deleted");
        assetMenu(EditorText.nodeMaterialGraphs, Strings.import_);
        pick(out, file.getFileName().toString());
        MaterialAsset2 read = eventually(() -> editor.getActiveWorld().getAssetRepository().findMaterialGraph("marble"), "the file's graph is added under its name");
        // Importing builds a new graph object, not the one that was exported.
        assertNotSame(graph.getGraph(), read.getGraph());
        assertTrue(read.getGraph().getFragColor() instanceof ConstantVec4, "the file holds the node: " + read.getGraph().listNodes());
        // The imported material graph opens its editor too, and back() waits for it and leaves it.
        back();
    }

    /** Imports a small OBJ model through the import screen into the folder; waits until the assets tree shows it. */
    @SuppressWarnings("unchecked")
    static app.ModelAsset2 importModel(Project project, String file, String folder) throws Exception
    {
        // The models category is passed as its text String, so assetMenu uses it whole.
        assetMenu(EditorText.nodeModels.getText(), Strings.import_);
        // A one-triangle OBJ named by file is written to the temp root and imported into the
        // folder through the import screen.
        AssetsTest.importModel(Files.writeString(root.resolve(file), "v 0 0 0\nv 1 0 0\nv 1 1 0\nf 1 2 3\n"), folder);
        // An empty folder leaves the bare file name: "crate.obj" in "props" becomes
        // "props/crate.obj", while with "" it stays "crate.obj".
        String name = folder.isEmpty() ? file : folder + "/" + file;
        app.ModelAsset2 model = eventually(() -> project.getAssetRepository().findModelAsset(name), name + " is imported");
        // The tree is polled as well, because later menu clicks on the folder need its node to be
        // shown.
        eventually(() -> node((TreeWidget<Object>) assets().findWidget("assets-tree"), model), "the tree shows " + name);
        return model;
    }

    @Test
    void anObjModelsMaterialLibraryMovesWithItsRenamedFolder() throws Exception
    {
        Project project = openNew(root.resolve("mtlfolder"));
        // The material library is written first, in the same folder as the OBJ, because the OBJ
        // names it with its mtllib line.
        Files.writeString(root.resolve("lid.mtl"), "newmtl wood\nKd 1 0 0\n");
        assetMenu(EditorText.nodeModels.getText(), Strings.import_);
        AssetsTest.importModel(Files.writeString(root.resolve("lid.obj"), "mtllib lid.mtl\nv 0 0 0\nv 1 0 0\nv 1 1 0\nusemtl wood\nf 1 2 3\n"), "props");
        eventually(() -> project.getAssetRepository().findModelAsset("props/lid.obj"), "the model is imported");

        // "props" is a String, so the folder's node is addressed by that exact label.
        assetMenu("props", UiText.rename);
        // Renaming a folder asks for the new name in a message box, which is found by its question
        // text.
        MessageBox prompt = eventually(() -> openBox(EditorText.renameDirQ), "the new folder is asked");
        type(find(prompt, TextField.class), "boxes");
        answer(EditorText.renameDirQ, "yes");
        until(() -> project.getAssetRepository().findModelAsset("boxes/lid.obj") != null, "the folder's model moves");
        // The library is checked as a plain file in the project folder, under the new folder name.
        assertTrue(Files.isRegularFile(project.getDirectory().toPath().resolve("boxes/lid.mtl")), "its material library goes with it");
    }

    @Test
    void modelFolderIsRenamedAndDeletedAndKeptOverReopen() throws Exception
    {
        Project project = openNew(root.resolve("folders"));
        importModel(project, "crate.obj", "props");

        assetMenu("props", UiText.rename);
        MessageBox prompt = eventually(() -> openBox(EditorText.renameDirQ), "the new folder is asked");
        type(find(prompt, TextField.class), "boxes");
        answer(EditorText.renameDirQ, "yes");
        // The model leaves the old folder name as well as showing up under the new one.
        until(() -> project.getAssetRepository().findModelAsset("boxes/crate.obj") != null, "the folder's models move");
        assertNull(project.getAssetRepository().findModelAsset("props/crate.obj"));
        // reopen returns the project as loaded again, held as again for the checks that follow.
        Project again = reopen();
        eventually(() -> again.getAssetRepository().findModelAsset("boxes/crate.obj"), "the move is kept");

        assetMenu("boxes", Strings.delete);
        answer(EditorText.removeDirQ, "yes");
        // The model query starts at "/", and an empty result means no model is left there.
        until(() -> again.getAssetRepository().findModelsIn(false, true, "/").isEmpty(), "the folder's models are deleted");
        assertTrue(reopen().getAssetRepository().findModelsIn(false, true, "/").isEmpty(), "and stay deleted");

        // Clean unused files (the repository's menu) removes the deleted folder's source, not what is used.
        Path dir = editor.getActiveWorld().getDirectory().toPath();
        // The active world is used here, not project or again, because reopen has replaced the
        // project object once more.
        importModel(editor.getActiveWorld(), "barrel.obj", "kept");
        // The project is saved before the clean, and the files checked as kept below include the
        // repository file.
        save();
        // The deleted folder's source OBJ is still on disk after both the deletion and the save.
        assertTrue(Files.exists(dir.resolve("boxes/crate.obj")), "the deleted model's source is left");
        item(assets().getMenuPopup(), EditorText.cleanUnusedFiles);
        until(() -> !Files.exists(dir.resolve("boxes/crate.obj")), "clean removes it");
        // The model still in use keeps its source and asset file, and the repository file stays
        // too.
        for (String file : new String[] {"kept/barrel.obj", "kept/barrel.obj.modelasset.json", "project.assetrepo.json"})
            assertTrue(Files.exists(dir.resolve(file)), file + " is kept");
    }

    /** The previews shown below the widget. */
    static java.util.List<PreviewItemPanel<?>> previews(Widget w, java.util.List<PreviewItemPanel<?>> found)
    {
        // Collects depth first, starting with the widget itself, into the one list passed in,
        // which is also what is returned.
        if (w instanceof PreviewItemPanel<?> p) found.add(p);
        for (Widget child : w.getWidgets()) previews(child, found);
        return found;
    }

    @Test
    void assetBrowserListsFiltersPreviewsAndOpensAssets() throws Exception
    {
        Project project = openNew(root.resolve("browse"));
        importModel(project, "box.obj", "props");
        assetMenu(EditorText.nodeMaterialGraphs, Strings.add);
        name("/paint");
        // The new material graph opens its editor, which back() leaves before the next menu click.
        back();
        assetMenu(EditorText.nodeMaterials, Strings.add);
        name("/metal");
        assetMenu(EditorText.nodeAnimGraphs, Strings.add);
        name("/walk");
        AnimGraph walk = eventually(() -> project.getAssetRepository().findAnimGraph("walk"), "the graph is added");

        assetMenu(EditorText.nodeAnimGraphs, Strings.browse);
        until(() -> top() instanceof AssetBrowserController, "Browse opens the asset browser");
        AssetBrowserPanel panel = (AssetBrowserPanel) ((AssetBrowserController) top()).getWidget();
        // Grid items are NamedValue pairs; with only anim graphs shown, the grid must hold exactly
        // the walk graph. The check runs on the frame.
        until(() -> onFrameValue(() -> panel.getGrid().getItems().size() == 1 && ((NamedValue<?>) panel.getGrid().getItems().get(0)).value == walk), "only anim graphs are listed");
        for (CheckBox filter : new CheckBox[] {panel.getModelfilter(), panel.getMatgraphfilter(), panel.getMaterialfilter()})
            onFrame(() -> { filter.setValueAdjusting(true); filter.setSelected(true); filter.setValueAdjusting(false); });
        // Four items are listed: the anim graph plus the model, the material graph and the
        // material made above.
        until(() -> onFrameValue(() -> panel.getGrid().getItems().size() == 4), "the checked types are listed too");
        // The sorted preview class names must show one of each of the four kinds.
        until(() -> onFrameValue(() -> previews(panel, new java.util.ArrayList<>()).stream().map(p -> p.getClass().getSimpleName()).sorted().toList().toString())
                .equals("[PreviewItemAnimGraph, PreviewItemMaterial, PreviewItemMaterialGraph, PreviewItemModel]"), "each kind has its preview");

        // the single view shows one item a page: Page Down stops at the last item, Page Up keeps the selection on the page shown
        Widget grid = panel.getGrid();
        click(grid.findWidget("browseritempreview-standardViewB"));
        // Five presses of Page Down, more than the four items need, so the view must stop at the
        // last item.
        for (int code : new int[] {34, 34, 34, 34, 34})
            onFrame(() -> grid.fireKeyPressed(new KeyEvent(grid, KeyEvent.KEY_PRESSED, code, (char) 0, false, false, false)));
        assertEquals(1, onFrameValue(() -> panel.getGrid().getGridWidgets().size()), "the last page shows its item");
        onFrame(() -> grid.fireKeyPressed(new KeyEvent(grid, KeyEvent.KEY_PRESSED, 33, (char) 0, false, false, false)));
        assertNotNull(onFrameValue(() -> panel.getGrid().getSelectedGridWidget()), "the selected item is on the page shown");
        click(grid.findWidget("browseritempreview-galleryViewB"));

        // a double click shows the item alone, again back to the gallery; its menu's Edit opens it
        Widget item = onFrameValue(() -> previews(panel, new java.util.ArrayList<>()).stream().filter(p -> p.getAsset() instanceof NamedValue<?> v && v.value == walk).findFirst().get());
        // The widget that takes the clicks is the preview's sibling at index 1 under their common
        // parent.
        Widget glass = item.getParent().getWidget(1);
        // The first double click switches to the single view, so gallery is false; the second
        // switches back, so it is true.
        for (boolean gallery : new boolean[] {false, true})
        {
            onFrame(() -> {
                glass.fireMouseEvent(new MouseEvent(glass, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, false, false, false));
                glass.fireMouseEvent(new MouseEvent(glass, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 2, false, false, false));
            });
            assertEquals(gallery, panel.getGrid().isGalleryView());
        }
        // The double clicks also leave walk as the grid's selected item.
        assertSame(walk, ((NamedValue<?>) panel.getGrid().getSelectedItem()).value);
        // Edit from the preview's own popup menu opens the graph.
        popupEntry(item, EditorText.edit);
        until(() -> top() instanceof AnimGraphScreen, "Edit opens the graph in its editor");
        click(menu().getReturnToPrevScreen());
    }

    @Test
    @SuppressWarnings("unchecked")
    void animGraphNodesAreAddedConnectedGivenParametersConditionsAndKeysAndKept() throws Exception
    {
        openNew(root.resolve("animedit"));
        assetMenu(EditorText.nodeAnimGraphs, Strings.add);
        name("/run");
        AnimGraph graph = eventually(() -> editor.getActiveWorld().getAssetRepository().findAnimGraph("run"), "the graph is added");
        assetMenu("/run", EditorText.edit);
        until(() -> top() instanceof AnimGraphScreen, "the graph opens in its editor");
        ixledex.tool.ui.animeditor.GraphPanel panel = (ixledex.tool.ui.animeditor.GraphPanel) get(((AnimGraphScreen) top()).getWidget(), "graphPanel");
        Widget nodes = (Widget) get(panel, "nodes");
        MenuPopup menu = (MenuPopup) get(panel, "menu");
        // clickLeaves clicks every leaf of the editor's menu, which means every node type plus the
        // one entry that adds no node.
        int types = clickLeaves(menu) - 1; // and Format graph
        assertEquals(10, types);
        assertEquals(types, nodes.getNumWidgets(), "each node type of the menu is added");
        // A second anim node is added so two can feed the transition; nodeWidget then counts them
        // as 0 and 1.
        item(menu, Strings.animNode);

        // two anim nodes -> the transition's inputs, the transition -> the skeleton pin
        GraphNodeWidget<?> walk = nodeWidget(nodes, AnimNode.class, 0);
        GraphNodeWidget<?> sprint = nodeWidget(nodes, AnimNode.class, 1);
        GraphNodeWidget<?> transition = nodeWidget(nodes, TransitionNode.class, 0);
        drag(walk.getOuputWidget(), transition.getInputWidget(0));
        drag(sprint.getOuputWidget(), transition.getInputWidget(1));
        // Root pin 1 is the input that getSkeletonGraph reads back in the next check.
        drag(transition.getOuputWidget(), ((ixledex.tool.ui.grapheditor.GraphRootWidget<?>) get(panel, "root")).getIoWidget(1));
        assertSame(transition.getNode(), graph.getSkeletonGraph());
        // The transition's input 1 holds the second anim node itself.
        assertSame(sprint.getNode(), ((TransitionNode) transition.getNode()).getInput(1));

        // a float parameter "speed" = 1.5
        Widget params = (Widget) get(panel, "paramsPanel");
        // The params panel's add button makes one row, which is row 0 of its private rows array.
        click((Widget) get(params, "addButton"));
        Object row = ((com.ixledex.util.Array<?>) get(params, "rows")).get(0);
        type((TextField) get(row, "nameField"), "speed");
        // Index 3 of the row's type combo is the type under which getFloat below reads the value
        // back.
        onFrame(() -> ((ComboBox<?>) getQuietly(row, "typeCombo")).setSelectedIndex(3));
        type((TextField) get(row, "valueWidget"), "1.5");
        assertEquals(1.5f, graph.getParams().getFloat("speed"));
        GraphNodeWidget<?> blend = nodeWidget(nodes, com.ixledex.animation.graph.BlendNode.class, 0);
        // The blend node's combo lists the new parameter as soon as the parameter exists.
        assertTrue(find(blend, ComboBox.class).getElements().contains("speed"), "the blend's amount can refer to the new parameter");

        // the transition: from 0 to 1 when speed > 1
        Widget conditions = find(transition, ConditionsPanel.class);
        click((Widget) get(conditions, "addButton"));
        Widget condition = find(conditions, ConditionPanel.class);
        // The from and to combos take the input indices 0 and 1, the left value takes the
        // parameter's name, and the operator combo takes its symbol.
        select((Widget) get(condition, "fromCombo"), 0);
        select((Widget) get(condition, "toCombo"), 1);
        select((Widget) get(condition, "valueLeftCombo"), "speed");
        select((Widget) get(condition, "opCombo"), ">");
        type((TextField) get(condition, "valueRightField"), "1");
        ConditionFloat faster = (ConditionFloat) ((TransitionNode) transition.getNode()).getConditions()[0];
        // The condition reads back its target 1, the parameter reference, the operator as
        // "greater" and the right value as the float 1.0.
        assertEquals("1 speed greater 1.0", faster.getTo() + " " + faster.getValueLeftRef() + " " + faster.getOp() + " " + faster.getValueRight());

        // the walk track: a speed key added
        AnimNodeTrackPanel track = null;
        // Every child of the tracks panel is cast to AnimNodeTrackPanel, and the one whose node is
        // walk's node becomes track.
        for (Widget w : (Iterable<Widget>) ((Widget) get(get(panel, "trackEditorPanel"), "tracksPanel")).getWidgets())
            if (((AnimNodeTrackPanel) w).getNode() == walk.getNode()) track = (AnimNodeTrackPanel) w;
        // Its speed key frames are reached through two private fields, and the add command puts
        // one key on the walk track.
        select((Widget) get(get(get(track, "speedKeys"), "keyFrames"), "actionList"), KeyFrameAction.add);
        assertEquals(1, ((AnimNode) walk.getNode()).getTrack().getSpeed().size());
        for (Widget w : (Iterable<Widget>) ((Widget) get(get(panel, "trackEditorPanel"), "tracksPanel")).getWidgets())
            if (((AnimNodeTrackPanel) w).getNode() == sprint.getNode()) track = (AnimNodeTrackPanel) w;
        // The same variable now holds sprint's panel; insertBefore on a track with no keys still
        // adds one.
        select((Widget) get(get(get(track, "speedKeys"), "keyFrames"), "actionList"), KeyFrameAction.insertBefore);
        assertEquals(1, ((AnimNode) sprint.getNode()).getTrack().getSpeed().size(), "a key is inserted into a track without keys");

        click(menu().getReturnToPrevScreen());
        until(() -> !(top() instanceof AnimGraphScreen), "the editor is left");
        // After reopening, the skeleton root is still the transition, and its input 0 is the walk
        // node with its single speed key.
        AnimGraph kept = reopen().getAssetRepository().findAnimGraph("run");
        TransitionNode node = (TransitionNode) kept.getSkeletonGraph();
        assertEquals(1.5f, kept.getParams().getFloat("speed"), "the graph is kept");
        assertEquals("speed", ((ConditionFloat) node.getConditions()[0]).getValueLeftRef());
        assertEquals(1, ((AnimNode) node.getInput(0)).getTrack().getSpeed().size());
    }

    /**
     * Wraps get for lambdas that cannot throw checked exceptions, such as the frame reads above,
     * turning a reflection failure into an IllegalStateException.
     */
    static Object getQuietly(Object o, String name)
    {
        try
        {
            return get(o, name);
        } catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
