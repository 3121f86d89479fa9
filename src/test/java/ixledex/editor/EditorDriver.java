package ixledex.editor;

import app.FrameThread;
import app.AppContext;
import app.ApplicationOptions;
import app.CommandLineParser;
import app.DefaultRenderer;
import app.LaunchSettings;
import app.SceneGraph;
import app.SceneNode;
import app.Strings;
import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.input.IInput;
import com.ixledex.math.Point;
import com.ixledex.threading.Task;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.MenuPopup;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.TreeWidget;
import com.ixledex.ui.widget.Widget;
import com.ixledex.util.Array;
import com.ixledex.util.Tree;
import com.ixledex.util.Trees;
import ixledex.editor.ui.EditorMenu;
import ixledex.tool.plugin.ui.component.browser.FileBrowserController;
import ixledex.tool.plugin.ui.component.browser.FileBrowserPanel;
import ixledex.tool.plugin.ui.component.browser.FileEntry;
import ixledex.tool.plugin.ui.popup.MessageBox;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Drives the world editor the editor tests start, as a user does: keys, clicks and typing go to the
 * frame thread, where the UI's own events come, so they never race the frame loop.
 */
final class EditorDriver
{
    /**
     * Set by start and shared by every helper, so only one editor is driven at a time.
     */
    static AppContext app;
    static BonzaiEditor editor;

    private EditorDriver()
    {
    }

    /** Starts the editor as WorldEditorApp's main does, and waits for it and its file browser. */
    static AppContext start(String... args) throws Exception
    {
        LaunchSettings settings = CommandLineParser.parseArgs(args);
        app = DefaultRenderer.createApplication(new ApplicationOptions(settings));
        // registerEditor is private and static, hence setAccessible and the null target.
        java.lang.reflect.Method register = WorldEditorApp.class.getDeclaredMethod("registerEditor", AppContext.class, LaunchSettings.class);
        register.setAccessible(true);
        register.invoke(null, app, settings);
        until(app::isReady, "the editor starts");
        editor = app.getCurrentModule();
        FileBrowserController browser = (FileBrowserController) get(app.getHud(), "browser");
        until(() -> browser.getDialog() != null, "the file browser is built");
        return app;
    }

    /** Starts the editor with -project= the folder (made if missing) and waits for the project to open. */
    static AppContext startOn(Path folder) throws Exception
    {
        start("-project=" + Files.createDirectories(folder));
        until(() -> editor.getActiveWorld() != null && editor.getActiveWorld().isReady() && menu().getSave().isEnabled(), "the project opens");
        return app;
    }

    /** Closes what is open (answering the save prompt) and ends the frame loop. */
    static void stop() throws Exception
    {
        // Close is only pressed when a world is open, since it waits for the active world to
        // become null.
        if (editor.getActiveWorld() != null) close();
        app.getApplication2().destroy();
    }

    /** Runs the action on the frame thread and waits for it. */
    static void onFrame(Runnable action) throws InterruptedException
    {
        FrameThread.run(app, action);
    }

    private static void onFrameQuietly(Runnable action)
    {
        try
        {
            onFrame(action);
        } catch (InterruptedException e)
        {
            throw new IllegalStateException(e);
        }
    }

    static <T> T onFrame(Supplier<T> value) throws InterruptedException
    {
        Object[] result = new Object[1];
        // The one-slot array carries the value out of the lambda. The cast picks the Runnable
        // overload rather than recursing into this one.
        onFrame((Runnable) () -> result[0] = value.get());
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }

    static void key(int code, boolean ctrl, boolean shift) throws InterruptedException
    {
        // KeyEvent takes shift before ctrl, the reverse of this method's parameters, so the two
        // are swapped here on purpose. No character and no alt go with the key.
        onFrame(() -> editor.createWidget().fireKeyPressed(new KeyEvent(null, KeyEvent.KEY_PRESSED, code, (char) 0, shift, ctrl, false)));
    }

    static void click(Widget widget) throws InterruptedException
    {
        onFrame(() -> widget.performAction(new ActionEvent(widget)));
    }

    /** Types the text as a user does: one change, the field's listeners told once. */
    static void type(TextField field, String text) throws InterruptedException
    {
        onFrame(() -> {
            field.setValueAdjusting(true);
            field.setText(text);
            field.setValueAdjusting(false);
        });
    }

    static EditorMenu menu()
    {
        return (EditorMenu) editor.createMenu();
    }

    /** A device state for the scene to poll: the keys down (and clicked), no button, the pointer there. */
    static IInput input(Point pointer, int... codes)
    {
        return (IInput) Proxy.newProxyInstance(IInput.class.getClassLoader(), new Class<?>[] {IInput.class}, (proxy, method, args) -> {
            // A key method answers 1 when its code is among the given ones, so each such key reads
            // as both down and clicked.
            if (method.getName().startsWith("isKey") && method.getReturnType() == float.class)
                return Arrays.stream(codes).anyMatch(code -> code == (Integer) args[0]) ? 1f : 0f;
            // A new Point on every call keeps the scene from altering the pointer the test passed
            // in.
            if (method.getName().equals("getPointer")) return new Point(pointer.x, pointer.y);
            // Methods returning float answer 0 and those returning boolean answer false, so no
            // button is ever down. Every other method gets a fresh Point.
            return method.getReturnType() == float.class ? 0f : method.getReturnType() == boolean.class ? (Object) false : new Point();
        });
    }

    // ---- dialogs

    /** The open dialogs, read on the frame thread. */
    static Array<Widget> dialogs()
    {
        // The dialogs are copied on the frame thread, so later iteration does not see the UI
        // change under it.
        return onFrameValue(() -> new Array<>(app.getUi().getDialogs()));
    }

    static <T> T onFrameValue(Supplier<T> value)
    {
        try
        {
            return onFrame(value);
        } catch (InterruptedException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** The widget of exactly that type in the topmost dialog holding one. */
    static <T> T dialog(Class<T> type) throws Exception
    {
        return eventually(() -> {
            Array<Widget> open = dialogs();
            for (int d = open.size() - 1; d >= 0; d--)
            {
                T found = find(open.get(d), type);
                // find also accepts subclasses, so the exact class is checked here. A subclass
                // widget in a higher dialog does not hide the wanted one below.
                if (found != null && found.getClass() == type) return found;
            }
            return null;
        }, "a dialog with a " + type.getSimpleName() + " opens");
    }

    /** The message box around the content. */
    static MessageBox boxOf(Widget content)
    {
        for (Widget dialog : dialogs())
            if (find(dialog, content.getClass()) == content) return find(dialog, MessageBox.class);
        // fail throws, so nothing is returned when no dialog holds the content.
        return fail("no box around " + content);
    }

    /** The open message box whose text starts with the given one (up to its first placeholder), or null. */
    static MessageBox openBox(Object prefix)
    {
        // Only the text before the first '%' is compared. For example, "Close %s?" becomes "Close
        // ", and a prefix with no '%' is used whole.
        String start = prefix.toString().split("%", 2)[0];
        Array<Widget> open = dialogs();
        for (int d = open.size() - 1; d >= 0; d--)
        {
            MessageBox box = find(open.get(d), MessageBox.class);
            if (box != null && text(box).startsWith(start)) return box;
        }
        return null;
    }

    /** Clicks the button (yes, no, cancel) of the message box whose text starts with the given one. */
    static void answer(Object prefix, String button) throws Exception
    {
        MessageBox box = eventually(() -> openBox(prefix), "the box \"" + prefix + "\" opens");
        click(box.findWidget("messagebox-" + button));
    }

    /** Opens the widget's context menu (and the sub-popup it hands over to) and clicks the entry. */
    static void popupEntry(Widget widget, Object entry) throws InterruptedException
    {
        onFrame(() -> clickEntry(widget, entry));
    }

    private static void clickEntry(Widget widget, Object entry)
    {
        app.getUi().setPopup(widget.getMenuPopup());
        widget.getMenuPopup().showPopup(app.getUi(), new Point());
        // The popup is read back from the UI rather than taken from the widget, because showing it
        // may hand over to a sub-popup.
        MenuPopup popup = (MenuPopup) app.getUi().getPopup();
        for (Widget item : popup.getWidgets())
            if (item instanceof Menu && entry.toString().equals(((Menu) item).getText()))
            {
                item.performAction(new ActionEvent(item));
                return;
            }
        fail("no " + entry + " in " + text(popup));
    }

    /** Selects the tree's node holding the value (or shown as the text) and clicks the entry of its context menu. */
    static void treeMenu(TreeWidget<Object> tree, Object value, Object entry) throws Exception
    {
        // Found, selected and its menu used in one frame, so a rebuild of the tree cannot come between.
        eventually(() -> onFrameValue(() -> {
            Tree<Object> node = lookUp(tree, value);
            if (node == null) return null;
            tree.select(node, true);
            clickEntry(tree, entry);
            return node;
        }), "the tree shows " + value);
    }

    /** The tree's node holding the value, or whose value is shown as the value's text. */
    static Tree<Object> node(TreeWidget<Object> tree, Object value)
    {
        return onFrameValue(() -> lookUp(tree, value));
    }

    private static Tree<Object> lookUp(TreeWidget<Object> tree, Object value)
    {
        @SuppressWarnings("unchecked")
        Tree<Object> root = (Tree<Object>) getQuietly(tree, TreeWidget.class, "root");
        Array<Tree<Object>> nodes;
        try
        {
            nodes = Trees.list(root);
        } catch (java.util.ConcurrentModificationException e)
        {
            // Returning null lets eventually try again on a later poll.
            return null; // the project's loader is filling the tree: looked up again
        }
        // An identical value wins first. Matching by text is only tried for a String, and then the
        // first node whose value prints the same is taken.
        for (Tree<Object> n : nodes) if (n.get() == value) return n;
        if (value instanceof String)
            for (Tree<Object> n : nodes) if (n.get() != null && n.get().toString().equals(value)) return n;
        return null;
    }

    /** Chooses the file in the open file browser: its folder typed, then its entry selected and clicked. */
    static void pick(Path file) throws Exception
    {
        FileBrowserPanel browser = dialog(FileBrowserPanel.class);
        onFrame(() -> browser.getFolder().setText(file.getParent().toString()));
        // The browser lists the folder on a worker, which empties the list first: the entry is selected and clicked
        // at once, in a frame when no listing is queued or running (only the frame thread queues one).
        Task<?> listing = (Task<?>) get(get(app.getHud(), "browser"), "refreshTask");
        eventually(() -> onFrameValue(() -> {
            // While a listing runs, the list may be empty or partly filled, so this frame is
            // skipped.
            if (listing.isComputing()) return null;
            for (FileEntry e : browser.getFiles().getElements())
                if (e.file.getName().equals(file.getFileName().toString()))
                {
                    browser.getFiles().setSelectedElement(e);
                    browser.getFiles().performAction(new ActionEvent(browser.getFiles()));
                    return e;
                }
            return null;
        }), file + " is listed and picked");
    }

    /** The level's node of that name, read on the frame thread, where the editor changes the level. */
    static SceneNode found(SceneGraph level, String name)
    {
        return onFrameValue(() -> level.findByName(name));
    }

    // ---- projects

    /** Ctrl+O, then the folder typed into the browser and Open clicked. */
    static void openWithBrowser(Path folder) throws Exception
    {
        key(79, true, false);
        FileBrowserPanel browser = dialog(FileBrowserPanel.class);
        onFrame(() -> browser.getFolder().setText(folder.toString()));
        click(browser.getOpen());
    }

    static Project openNew(Path folder) throws Exception
    {
        Project before = editor.getActiveWorld();
        openWithBrowser(Files.createDirectories(folder));
        until(() -> {
            Project open = editor.getActiveWorld();
            // open != before keeps the project still active from before the switch from passing
            // the wait. Save being enabled is waited for as well.
            return open != null && open != before && open.getDirectory().equals(folder.toFile()) && open.isReady() && menu().getSave().isEnabled();
        }, "the folder opens");
        return editor.getActiveWorld();
    }

    static void save() throws Exception
    {
        Project project = editor.getActiveWorld();
        key(83, true, false);
        until(() -> project.getChangeTracker().isClean() && project.getFiles().getWorldProjectStream().exists(), "the project is saved");
        // It writes the settings after the tracker is clean: the editor's queue reaches a task queued after it.
        AtomicBoolean reached = new AtomicBoolean();
        app.getTaskQueue().submit(new Task<>(task -> { reached.set(true); return true; }));
        until(reached::get, "the save ends");
    }

    /** Ctrl+S, Ctrl+W, then the same folder opened again with Ctrl+O. */
    static Project reopen() throws Exception
    {
        Project project = editor.getActiveWorld();
        save();
        close();
        return openNew(project.getDirectory().toPath());
    }

    /** Ctrl+W, closing without saving where the editor asks. */
    static void close() throws Exception
    {
        key(87, true, false);
        until(() -> {
            MessageBox box = openBox(Strings.closeWithoutSave);
            // The box is answered on the frame thread on every poll while it stays open. The quiet
            // form is used because the condition cannot throw InterruptedException.
            if (box != null) onFrameQuietly(() -> box.findWidget("messagebox-yes").performAction(new ActionEvent(box)));
            return editor.getActiveWorld() == null;
        }, "Ctrl+W closes the project");
    }

    // ---- reading widgets

    static String text(Widget widget)
    {
        StringBuilder b = new StringBuilder();
        // Only visible labels count. '|' ends each label's text, so neighbouring labels do not run
        // together.
        if (widget instanceof Label && widget.isVisible()) b.append(((Label) widget).getText()).append('|');
        for (Widget child : widget.getWidgets()) b.append(text(child));
        return b.toString();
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

    static Object get(Object o, String name) throws ReflectiveOperationException
    {
        // The search walks from the object's own class up through its superclasses. A field in a
        // subclass shadows one of the same name above it.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (f.getName().equals(name))
                {
                    f.setAccessible(true);
                    return f.get(o);
                }
        throw new NoSuchFieldException(name);
    }

    private static Object getQuietly(Object o, Class<?> owner, String name)
    {
        try
        {
            // Only owner's own fields are searched, not its superclasses. Failures become
            // unchecked so this can run inside frame lambdas.
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    // ---- waiting

    static void until(BooleanSupplier condition, String what) throws Exception
    {
        boolean met = false;
        // Polls up to 400 times with 25 ms between checks, about ten seconds in all. The condition
        // is checked before each sleep, so one already met costs no wait. met keeps the last
        // answer for the assertion.
        for (int i = 0; i < 400 && !(met = condition.getAsBoolean()); i++) Thread.sleep(25);
        assertTrue(met, what);
    }

    static <T> T eventually(Supplier<T> value, String what) throws Exception
    {
        Object[] last = new Object[1];
        // A null value means "not yet", so a supplier that is meant to answer null can never
        // succeed here. The last non-null value is the one returned.
        until(() -> (last[0] = value.get()) != null, what);
        @SuppressWarnings("unchecked")
        T t = (T) last[0];
        return t;
    }
}
