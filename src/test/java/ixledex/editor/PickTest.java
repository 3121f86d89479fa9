package ixledex.editor;

import app.AssetRepository;
import app.FrameThread;
import app.ModelLoadTask;
import app.SceneGraph;
import app.SceneNode;
import app.Strings;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;
import ixledex.editor.gl.level.GameObjectBoundable;
import com.ixledex.io.Stream;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.camera.Viewport;
import com.ixledex.math.Area;
import com.ixledex.math.Point;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.opengl.helper.PickingEvent;
import com.ixledex.scene.SceneView;
import ixledex.editor.gl.level.LevelTree;
import ixledex.editor.gl.level.gameobject.GameObjectEditor;
import ixledex.editor.ui.screen.editor.EditorSelection;
import ixledex.editor.ui.screen.editor.InspectorPanel;
import ixledex.tool.plugin.ui.widget.Panel3D;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static ixledex.editor.EditorDriver.*;
import static ixledex.editor.LevelsTest.*;
import static org.junit.jupiter.api.Assertions.*;
import app.ComponentDescriptor;
import app.ScriptBehaviour;
import com.ixledex.gamekit.component.ScriptComponent;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.Widget;
import ixledex.editor.gl.level.ExceptionPanel;
import ixledex.editor.gl.level.LevelModeController.Mode;
import ixledex.editor.ui.screen.editor.options.script.ScriptPanel;
import javax.tools.ToolProvider;
import java.nio.file.Paths;

/** Objects of a level picked in the editor view, moved, turned and scaled with the transform gizmo's keys and pointer, centred in the view, and the edits undone; the level simulated (F7) and run (F5) with the project's compiled scripts, a script's error shown, and edit mode back. */
class PickTest
{
    @TempDir
    static Path root;

    @BeforeAll
    static void startEditor() throws Exception
    {
        LevelsTest.root = root;
        startOn(root.resolve("start"));
    }

    @AfterAll
    static void stopEditor() throws Exception
    {
        stop();
    }

    @Test
    void aModelIsPickedMovedTurnedAndScaledWithTheGizmoCentredInTheViewAndUndone() throws Exception
    {
        LevelTree tree = newLevel("pick");
        SceneGraph level = editor.getLevel().getLevel();
        AssetRepository repository = editor.getActiveWorld().getAssetRepository();
        ModelReaderSettings settings = new ModelReaderSettings();
        settings.stream = new Stream(Files.writeString(root.resolve("box.obj"), "o box\nv -1 -1 -1\nv 1 -1 -1\nv 1 1 1\nf 1 2 3\n").toString());
        ModelLoadTask load = repository.createModel(settings, "/");
        until(load::isFinished, "the model asset is made");
        treeMenu(assetsTree(), load.getLoadedAsset(), EditorText.instanciate);
        draft("box1");
        SceneNode box = eventually(() -> found(level, "/box1"), "the model is placed");
        Panel3D panel = (Panel3D) get(editor.getEditorScreen().getEditorPanel(), "editorView");
        SceneView view = panel.getSceneView();
        EditorSelection selection = editor.getEditorScreen().getActiveState();
        GameObjectEditor inspector = find(editor.createWidget(), InspectorPanel.class).getGameObjectEditor();

        // The pointer enters the view; a frame places the camera; the pixel where it shows the box is clicked.
        onFrame(() -> panel.fireMouseEvent(new MouseEvent(panel, MouseEvent.MOUSE_ENTERED, 0, 0, 0, 0, false, false, false)));
        Point at = onFrameValue(() -> seen(view, box));
        frame(view, PickingEvent.LeftClick, at);
        assertTrue(selection.hasObjects() && selection.getObjects().iterator().next() == box, "the click selects the box");
        until(() -> tree.getSelection().size() == 1 && tree.getSelection().get(0).get() == box, "the level tree shows it selected");
        until(() -> shows(inspector, box), "the game-object editor shows it");

        // The level as placed is saved as a version: Ctrl+Z at the end goes back to it.
        Project project = editor.getActiveWorld();
        onFrame(project::save);
        assertTrue(project.getVersionManager().commitChanges(null, new java.util.Date()));
        Transform placed = box.getWorldTransform(new Transform());

        // G starts a move, the pointer drags the box, a click ends it.
        frame(view, null, at, 71);
        Vec3 started = position(box);
        Point to = new Point(at.x + 100, at.y);
        frame(view, null, to);
        frame(view, PickingEvent.LeftClick, to);
        Vec3 moved = position(box);
        assertTrue(moved.distance(started) > 0.05f, "the box follows the pointer: " + started + " to " + moved);
        frame(view, null, new Point(to.x + 100, to.y));
        assertEquals(moved, position(box), "the click ended the move");

        // A move that the level tree's selection ends midway gives the box back its active state.
        Point from = onFrameValue(() -> seen(view, box));
        frame(view, null, from, 71);
        frame(view, null, new Point(from.x + 30, from.y));
        assertFalse(box.getGameObject().isNodeActive(), "the box rests while it moves");
        onFrame(tree::clearSelection);
        assertTrue(box.getGameObject().isNodeActive(), "clearing the selection ends the move");
        frame(view, PickingEvent.LeftClick, onFrameValue(() -> seen(view, box)));

        // R turns the box about X, S scales it: each the pointer drags and a click ends.
        Point now = onFrameValue(() -> seen(view, box));
        drag(view, 82, now, new Point(now.x + 60, now.y + 40));
        Transform turned = box.getWorldTransform(new Transform());
        assertTrue(Math.abs(turned.getRotation(new Quat()).x) > 0.05f, "R turns the box: " + turned);
        drag(view, 83, now, new Point(now.x + 80, now.y - 50));
        Transform scaled = box.getWorldTransform(new Transform());
        assertTrue(scaled.hasScale() && scaled.getScale(new Vec3()).distance(Vec3.ONE) > 0.05f, "S scales the box: " + scaled);
        assertTrue(turned.getRotation(new Quat()).equals(scaled.getRotation(new Quat()), 1e-4f), "the click ended the turn: " + turned + " then " + scaled);

        // Centre view (level tree popup) turns the camera on the box: its middle shows in the view's middle.
        treeMenu(tree, box, Strings.centerView);
        FrameThread.nextFrame(app);
        Vec3 middle = onFrameValue(() -> {
            Box bounds = Volumes.asBox(new GameObjectBoundable(box).getVolume(VolumeOptions.axisAligned(VolumeType.BOX)));
            return view.getView().project(new Vec3(), bounds.getCenter(new Vec3()));
        });
        Viewport area = view.getViewport();
        assertTrue(area.width > 0 && Math.abs(middle.x - area.width / 2f) < 2 && Math.abs(middle.y - area.height / 2f) < 2, "the box is in the middle of " + area + ": " + middle);

        // A click on empty space clears the selection.
        frame(view, PickingEvent.LeftClick, new Point(5, 5));
        assertFalse(selection.hasObjects());
        onFrame(() -> {
            panel.fireMouseEvent(new MouseEvent(panel, MouseEvent.MOUSE_EXITED, 0, 0, 0, 0, false, false, false));
            app.getScene().setInput(null);
        });

        // Ctrl+Z opens the version before the edits: the level shows the box as placed; Ctrl+Shift+Z brings the edits back.
        key(90, true, false);
        assertTrue(same(placed, reopened(level).getWorldTransform(new Transform())), "Ctrl+Z undoes the move, turn and scale");
        SceneGraph undone = onFrameValue(() -> editor.getLevel().getLevel());
        until(() -> menu().getRedo().isEnabled(), "redo is offered"); // the reopened project sends its states just after it is ready
        key(90, true, true);
        assertTrue(same(scaled, reopened(undone).getWorldTransform(new Transform())), "Ctrl+Shift+Z redoes them");
    }

    /** The box of the level the editor shows in place of the given one once it opens the project's folder again. */
    static SceneNode reopened(SceneGraph before) throws Exception
    {
        return eventually(() -> onFrameValue(() -> {
            Project open = editor.getActiveWorld();
            var shown = open != null && open.isReady() ? editor.getLevel() : null;
            return shown == null || shown.getLevel() == before ? null : shown.getLevel().findByName("/box1");
        }), "the folder opens again and its level shows the box");
    }

    static boolean same(Transform a, Transform b)
    {
        return a.getPosition(new Vec3()).equals(b.getPosition(new Vec3()), 1e-4f) && a.getRotation(new Quat()).equals(b.getRotation(new Quat()), 1e-4f) && a.getScale(new Vec3()).equals(b.getScale(new Vec3()), 1e-4f);
    }

    /** The key starts the gizmo's action at the pointer, the pointer moves, a click there ends it. */
    static void drag(SceneView view, int key, Point from, Point to) throws Exception
    {
        frame(view, null, from, key);
        frame(view, null, to);
        frame(view, PickingEvent.LeftClick, to);
    }

    /** The pixel (y down) where the view shows the node's origin. */
    static Point seen(SceneView view, SceneNode node)
    {
        Vec3 seen = view.getView().project(new Vec3(), position(node));
        return new Point((int) seen.x, view.getViewport().height - (int) seen.y);
    }

    static Vec3 position(SceneNode node)
    {
        return node.getWorldTransform(new Transform()).getPosition(new Vec3());
    }

    /** One of the program's frames with the pointer at the point and the keys down, a pick of the event there if any; the keys are up at the next, the pointer stays. */
    static void frame(SceneView view, PickingEvent event, Point pointer, int... keys) throws Exception
    {
        onFrame(() -> {
            app.getScene().setInput(input(pointer, keys));
            if (event != null) view.requestPicking(event, new Area(pointer.x, pointer.y, 0, 0));
            app.getFrameUpdater().queue(() -> app.getScene().setInput(input(pointer)));
        });
        FrameThread.nextFrame(app);
    }

    @Test
    void scriptsRunEachFrameInSimulateAndRunTheirErrorsShowAndEditModeRebuildsTheLevel() throws Exception
    {
        LevelTree tree = newLevel("modes");
        SceneGraph level = editor.getLevel().getLevel();
        // The scripts, compiled into a folder of the project.
        Path scripts = Files.createDirectories(editor.getActiveWorld().getDirectory().toPath().resolve("scripts"));
        String base = ScriptComponent.class.getName();
        Files.writeString(scripts.resolve("Counter.java"), "public class Counter extends " + base + " { public static int updates; public void update(long dt) { updates++; } }");
        Files.writeString(scripts.resolve("Thrower.java"), "public class Thrower extends " + base + " { public void update(long dt) { throw new IllegalStateException(\"boom\"); } }");
        String classes = Paths.get(ScriptComponent.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", classes, "-d", scripts.toString(),
                scripts.resolve("Counter.java").toString(), scripts.resolve("Thrower.java").toString()));

        // Two objects with a script component each, the class typed into its field.
        GameObjectEditor inspector = find(editor.createWidget(), InspectorPanel.class).getGameObjectEditor();
        for (String name : new String[] {"hero", "bomb"})
        {
            treeMenu(tree, EditorText.gameObjects, Strings.add);
            draft(name);
            SceneNode node = eventually(() -> found(level, "/" + name), name + " is added");
            select(tree, node);
            addComponent(inspector, node, ScriptBehaviour.class);
            type(find(field(inspector, ScriptBehaviour.class, "className", "widget"), TextField.class), name.equals("hero") ? "Counter" : "Thrower");
        }
        // The script class path set last (the options' script field), as the project's class loader reads it.
        type((TextField) get(find(editor.createWidget(), ScriptPanel.class), "scriptField"), "scripts");
        String before = describe(level);
        assertTrue(before.contains("hero[Script Behaviour{className=Counter}]"), before);

        // F7 simulates: the script runs once a frame, the other's error shows in the exception panel.
        SceneView view = ((Panel3D) get(editor.getEditorScreen().getEditorPanel(), "editorView")).getSceneView();
        press(view, 118, Mode.simulate);
        assertTrue(updatesIn(3) >= 3, "the script runs each frame");
        ExceptionPanel exceptions = editor.getEditorScreen().getExceptionPanel();
        assertTrue(onFrameValue(() -> shown(exceptions)), "the exception panel shows while the level is simulated");
        assertEquals(EditorText.componentException.format("bomb"), ((Label) get(exceptions, "messageLabel")).getText());
        assertTrue(((TextField) get(exceptions, "traceField")).getText().startsWith("IllegalStateException: boom\nat Thrower.update"));

        // Esc goes back to edit: the level is rebuilt as it was, and no script runs.
        onFrame(() -> ((Widget) getQuiet(app.getPluginUi(), "rootPanel")).fireKeyPressed(new KeyEvent(null, KeyEvent.KEY_PRESSED, 27, (char) 0, false, false, false)));
        until(() -> editor.getLevel().getMode() == Mode.edit, "Esc returns to edit");
        assertEquals(before, describe(level));
        assertEquals(0, updatesIn(2));

        // F5 runs the level; editor keys are ignored then (F7), the edit label shows; Esc ends the game: edit returns.
        press(view, 116, Mode.run);
        assertTrue(updatesIn(2) >= 2);
        onFrame(() -> editor.getEditorScreen().processInput(view, input(new Point(), 118)));
        assertTrue(updatesIn(1) >= 1);
        assertSame(Mode.run, editor.getLevel().getMode());
        Widget edit = (Widget) get(editor.getEditorScreen().getEditorPanel(), "modeEdit");
        assertTrue(onFrameValue(() -> shown(edit) && edit.isEnabled()), "the edit label shows while the level runs");
        frame(view, null, new Point(), 27);
        until(() -> editor.getLevel().getMode() == Mode.edit, "Esc ends the run");
        assertEquals(before, describe(level));
    }

    /** True when the widget and every widget holding it are visible. */
    static boolean shown(Widget widget)
    {
        for (Widget w = widget; w != null; w = w.getParent()) if (!w.isVisible()) return false;
        return true;
    }

    /** The key pressed in the view, waiting for the mode. */
    static void press(SceneView view, int key, Mode mode) throws Exception
    {
        onFrame(() -> editor.getEditorScreen().processInput(view, input(new Point(), key)));
        until(() -> editor.getLevel().getMode() == mode, "the key switches to " + mode);
    }

    /** The counter script's updates while the program draws at least that many frames. */
    static int updatesIn(int frames) throws Exception
    {
        java.lang.reflect.Field updates = onFrame(() -> {
            try
            {
                return editor.getActiveWorld().getClassLoader().loadClass("Counter").getField("updates");
            } catch (ReflectiveOperationException e)
            {
                throw new IllegalStateException(e);
            }
        });
        java.util.function.Supplier<Integer> count = () -> {
            try
            {
                return updates.getInt(null);
            } catch (IllegalAccessException e)
            {
                throw new IllegalStateException(e);
            }
        };
        int start = onFrame(count);
        for (int i = 0; i < frames; i++) FrameThread.nextFrame(app);
        return onFrame(count) - start;
    }

    /** Each node, its components with their values, and whether its game object hangs in the scene. */
    static String describe(SceneGraph level)
    {
        StringBuilder b = new StringBuilder();
        onFrameValue(() -> {
            for (SceneNode node : level.getNodes((java.util.function.Predicate<SceneNode>) null))
            {
                b.append(node.getName2()).append(node.getGameObject().getParent() != null ? "" : " (detached)").append('[');
                for (ComponentDescriptor d : node.getDescriptors())
                {
                    b.append(d).append('{');
                    for (String p : d.getPropertyNames()) b.append(p).append('=').append((Object) d.getProperty(p));
                    b.append('}');
                }
                b.append("] ");
            }
            return b;
        });
        return b.toString();
    }

    static Object getQuiet(Object o, String name)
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
