package ixledex.editor;

import app.AppContext;
import app.ApplicationOptions;
import app.CommandLineParser;
import app.DefaultRenderer;
import app.LaunchSettings;
import app.SceneGraph;
import app.SceneNode;
import app.Strings;
import com.ixledex.math.Point;
import com.ixledex.ui.widget.MenuPopup;
import com.ixledex.ui.widget.TreeWidget;
import com.ixledex.util.Tree;
import com.ixledex.util.Trees;
import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.Widget;
import com.ixledex.ui.widget.Label;
import com.ixledex.util.Array;
import ixledex.editor.gl.level.LevelTree;
import ixledex.editor.gl.level.LevelsPanel;
import ixledex.editor.gl.level.gameobject.GameObjectEditor;
import ixledex.editor.gl.level.gameobject.GameObjectWidget;
import ixledex.editor.gl.level.gameobject.NewGameObjectPanel;
import ixledex.editor.ui.screen.editor.InspectorPanel;
import ixledex.editor.gl.level.popup.LevelsPopup;
import ixledex.editor.ui.EditorMenu;
import ixledex.tool.plugin.ui.component.browser.FileBrowserPanel;
import ixledex.tool.plugin.ui.popup.MessageBox;
import ixledex.tool.ui.widget.NameWidget;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The world editor's level and game-object jobs, reached from the started editor with a project open
 * through the levels panel, its popups and the game-object panels, and kept over save and reopen.
 */
class LevelsTest
{
    @TempDir
    static Path root;
    static AppContext app;
    static BonzaiEditor editor;

    @BeforeAll
    static void startEditor() throws Exception
    {
        Path project = Files.createDirectories(root.resolve("start"));
        LaunchSettings settings = CommandLineParser.parseArgs(new String[] {"-project=" + project});
        app = DefaultRenderer.createApplication(new ApplicationOptions(settings));
        java.lang.reflect.Method register = WorldEditorApp.class.getDeclaredMethod("registerEditor", AppContext.class, LaunchSettings.class);
        register.setAccessible(true);
        register.invoke(null, app, settings);
        until(app::isReady, "the editor starts");
        editor = app.getCurrentModule();
        until(() -> editor.getActiveWorld() != null && editor.getActiveWorld().isReady() && menu().getSave().isEnabled(), "the project opens");
    }

    @AfterAll
    static void stopEditor()
    {
        app.getApplication2().destroy();
    }

    @Test
    void levelsAreAddedSelectedRenamedAndRemovedAndKeptOverSaveAndReopen() throws Exception
    {
        Project project = openNew(root.resolve("levels"));
        LevelsPanel panel = find(editor.createWidget(), LevelsPanel.class);
        LevelsPopup popup = (LevelsPopup) get(panel, "levelsMenu");
        NameWidget name = (NameWidget) get(panel, "levelNameWidget");
        @SuppressWarnings("unchecked")
        ComboBox<SceneGraph> levels = (ComboBox<SceneGraph>) get(panel, "levelSelector");

        click(popup.getWidgets().get(0));
        until(() -> editor.getEntries().length == 1 && editor.getLevel() != null, "a level is added and shown");
        rename(name, "first");
        click(popup.getWidgets().get(0));
        until(() -> editor.getEntries().length == 2 && editor.getLevel().getLevel().getName().equals("default_name"), "a second level is added and shown");
        rename(name, "second");
        click(popup.getWidgets().get(0));
        until(() -> editor.getEntries().length == 3, "a third level is added");
        assertEquals(3, levels.getNumElements());

        // The shown level is removed after the confirmation.
        click(popup.getWidgets().get(1));
        answer(Strings.removeConfirmX.format(new Object[] {"default_name"}), "yes");
        until(() -> editor.getEntries().length == 2 && editor.getLevel() != null, "the level is removed");

        // Select "first" in the combo as the user does.
        SceneGraph first = Arrays.stream(editor.getEntries()).filter(l -> l.getName().equals("first")).findFirst().get();
        levels.setValueAdjusting(true);
        levels.setSelectedElement(first);
        levels.setValueAdjusting(false);
        assertSame(first, editor.getLevel().getLevel());

        reopen(project);
        assertEquals("[first, second]", Arrays.toString(Arrays.stream(editor.getEntries()).map(SceneGraph::getName).sorted().toArray()));
    }

    @Test
    void gameObjectsAreAddedGivenChildrenDuplicatedRenamedAndDeletedInALevelAndKept() throws Exception
    {
        Project project = openNew(root.resolve("objects"));
        LevelsPanel panel = find(editor.createWidget(), LevelsPanel.class);
        click(((LevelsPopup) get(panel, "levelsMenu")).getWidgets().get(0));
        until(() -> editor.getLevel() != null, "a level is shown");
        LevelTree tree = (LevelTree) get(panel, "levelTree");

        treeMenu(tree, EditorText.gameObjects, Strings.add);
        draft("house");
        SceneGraph level = editor.getLevel().getLevel();
        SceneNode house = eventually(() -> level.findByName("/house"), "the game object is added");
        treeMenu(tree, house, Strings.add);
        draft("door");
        SceneNode door = eventually(() -> level.findByName("/house/door"), "the child is added");
        assertSame(house, door.getParentNode());

        treeMenu(tree, house, Strings.duplicate);
        draft("barn");
        SceneNode barn = eventually(() -> level.findByName("/barn"), "the duplicate is added");
        assertEquals("/barn/door", barn.getChildArray()[0].getName4(), "the children are copied");

        // Renamed in the game-object editor that shows the object selected in the tree.
        tree.select(eventually(() -> node(tree, barn), "the tree shows the duplicate"), true);
        GameObjectEditor inspector = find(editor.createWidget(), InspectorPanel.class).getGameObjectEditor();
        until(() -> { try { return get(inspector, "gameObject") == barn; } catch (Exception e) { return false; } }, "the editor shows the duplicate");
        NameWidget name = (NameWidget) get(inspector, "nameWidget");
        ((TextField) get(name, "popupNameField")).setText("shed");
        click((Widget) get(name, "applyLabel"));
        until(() -> level.findByName("/shed/door") != null, "the object is renamed");

        // Deleting asks for a confirmation listing the object and its children.
        treeMenu(tree, house, Strings.delete);
        answer(EditorText.removeGameObject, "yes");
        until(() -> level.findByName("/house") == null && level.findByName("/house/door") == null, "the object and its child are deleted");

        Project reopened = reopen(project);
        SceneGraph kept = reopened.getAssetRepository().getScenes()[0];
        assertNull(kept.findByName("/house"));
        assertNotNull(kept.findByName("/shed/door"));
    }

    @Test
    void editParentOffersNoNodeOfTheObjectsOwnSubtreeAndMovesItUnderTheChosenOne() throws Exception
    {
        openNew(root.resolve("parents"));
        LevelsPanel panel = find(editor.createWidget(), LevelsPanel.class);
        click(((LevelsPopup) get(panel, "levelsMenu")).getWidgets().get(0));
        until(() -> editor.getLevel() != null, "a level is shown");
        LevelTree tree = (LevelTree) get(panel, "levelTree");
        SceneGraph level = editor.getLevel().getLevel();
        treeMenu(tree, EditorText.gameObjects, Strings.add);
        draft("house");
        treeMenu(tree, EditorText.gameObjects, Strings.add);
        draft("barn");
        SceneNode barn = eventually(() -> level.findByName("/barn"), "barn is added");
        treeMenu(tree, barn, Strings.add);
        draft("loft");
        SceneNode house = level.findByName("/house");

        treeMenu(tree, barn, EditorText.editParent);
        NewGameObjectPanel content = dialog(NewGameObjectPanel.class);
        GameObjectWidget parent = (GameObjectWidget) content.findWidget("newgameobject-parent");
        click((Widget) get(parent, "browseLabel"));
        LevelTree picker = dialog(LevelTree.class);
        assertNull(node(picker, barn), "barn cannot be its own parent");
        assertNull(node(picker, level.findByName("/barn/loft")), "nor a child of itself");
        picker.select(node(picker, house), true);
        click(boxOf(picker).findWidget("messagebox-yes"));
        click(boxOf(content).findWidget("messagebox-yes"));
        until(() -> barn.getParentNode() == house && level.findByName("/house/barn/loft") != null, "barn moves under house");
    }

    static MessageBox boxOf(Widget content)
    {
        for (Widget dialog : app.getUi().getDialogs())
            if (find(dialog, content.getClass()) == content) return find(dialog, MessageBox.class);
        fail("no box around " + content);
        return null;
    }

    /** Selects the tree node holding the value, opens the tree's context menu and clicks the entry. */
    static void treeMenu(LevelTree tree, Object value, Object entry) throws Exception
    {
        Tree<Object> node = eventually(() -> node(tree, value), "the tree shows " + value);
        tree.select(node, true);
        popupEntry(tree, entry);
    }

    static Tree<Object> node(LevelTree tree, Object value)
    {
        for (Tree<Object> n : Trees.list(treeRoot(tree))) if (n.get() == value) return n;
        return null;
    }

    @SuppressWarnings("unchecked")
    static Tree<Object> treeRoot(TreeWidget<Object> tree)
    {
        try
        {
            Field field = TreeWidget.class.getDeclaredField("root");
            field.setAccessible(true);
            return (Tree<Object>) field.get(tree);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Types the name into the open game-object box and clicks OK. */
    static void draft(String name) throws Exception
    {
        NewGameObjectPanel content = dialog(NewGameObjectPanel.class);
        TextField field = (TextField) content.findWidget("newgameobject-name");
        field.setValueAdjusting(true);
        field.setText(name);
        field.setValueAdjusting(false);
        click(boxOf(content).findWidget("messagebox-yes"));
    }

    static void rename(NameWidget widget, String name) throws Exception
    {
        TextField field = (TextField) get(widget, "popupNameField");
        field.setText(name);
        click((Widget) get(widget, "applyLabel"));
        until(() -> editor.getLevel().getLevel().getName().equals(name), "the level is renamed " + name);
    }

    // ---- helpers

    static Project openNew(Path folder) throws Exception
    {
        key(79, true, false);
        FileBrowserPanel browser = dialog(FileBrowserPanel.class);
        browser.getFolder().setText(Files.createDirectories(folder).toString());
        click(browser.getOpen());
        until(() -> editor.getActiveWorld() != null && editor.getActiveWorld().getDirectory().equals(folder.toFile())
                && editor.getActiveWorld().isReady() && menu().getSave().isEnabled(), "the folder opens");
        return editor.getActiveWorld();
    }

    /** Ctrl+S, Ctrl+W, then the same folder opened again with Ctrl+O. */
    static Project reopen(Project project) throws Exception
    {
        key(83, true, false);
        until(() -> project.getChangeTracker().isClean(), "the project is saved");
        key(87, true, false);
        answer(Strings.closeWithoutSave, "yes");
        until(() -> editor.getActiveWorld() == null, "the project closes");
        return openNew(project.getDirectory().toPath());
    }

    static <T> T dialog(Class<T> type) throws Exception
    {
        for (int i = 0; i < 200; i++)
        {
            Array<Widget> dialogs = app.getUi().getDialogs();
            for (int d = dialogs.size() - 1; d >= 0; d--)
            {
                T found = find(dialogs.get(d), type);
                if (found != null && found.getClass() == type) return found;
            }
            Thread.sleep(25);
        }
        fail("no " + type.getSimpleName() + " among " + app.getUi().getDialogs());
        return null;
    }

    static String text(Widget widget)
    {
        StringBuilder b = new StringBuilder();
        if (widget instanceof Label && widget.isVisible()) b.append(((Label) widget).getText()).append('|');
        for (Widget child : widget.getWidgets()) b.append(text(child));
        return b.toString();
    }

    /** Clicks the button (yes, no, cancel) of the message box whose text starts with the given one. */
    static void answer(Object prefix, String button) throws Exception
    {
        for (int i = 0; i < 200; i++)
        {
            Array<Widget> dialogs = app.getUi().getDialogs();
            for (int d = dialogs.size() - 1; d >= 0; d--)
            {
                MessageBox box = find(dialogs.get(d), MessageBox.class);
                if (box != null && text(box).startsWith(prefix.toString()))
                {
                    click(box.findWidget("messagebox-" + button));
                    return;
                }
            }
            Thread.sleep(25);
        }
        fail("no message box \"" + prefix + "\" among " + app.getUi().getDialogs());
    }

    /** Opens the widget's context menu (and the sub-popup it hands over to) and clicks the entry. */
    static void popupEntry(Widget widget, Object entry)
    {
        app.getUi().setPopup(widget.getMenuPopup());
        widget.getMenuPopup().showPopup(app.getUi(), new Point());
        MenuPopup popup = (MenuPopup) app.getUi().getPopup();
        for (Widget item : popup.getWidgets())
            if (item instanceof Menu && entry.toString().equals(((Menu) item).getText()))
            {
                click(item);
                return;
            }
        fail("no " + entry + " in " + text(popup));
    }

    static <T> T eventually(Supplier<T> value, String what) throws Exception
    {
        until(() -> value.get() != null, what);
        return value.get();
    }

    static Object get(Object o, String name) throws Exception
    {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void until(BooleanSupplier condition, String what) throws Exception
    {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(25);
        assertTrue(condition.getAsBoolean(), what);
    }

    static EditorMenu menu()
    {
        return (EditorMenu) editor.createMenu();
    }

    static void key(int code, boolean ctrl, boolean shift)
    {
        editor.createWidget().fireKeyPressed(new KeyEvent(null, KeyEvent.KEY_PRESSED, code, (char) 0, shift, ctrl, false));
    }

    static void click(Widget widget)
    {
        widget.performAction(new ActionEvent(widget));
    }

    static <T> T find(Widget widget, Class<T> type)
    {
        if (type.isInstance(widget)) return type.cast(widget);
        for (Widget child : widget.getWidgets())
        {
            T found = find(child, type);
            if (found != null) return found;
        }
        return null;
    }
}
