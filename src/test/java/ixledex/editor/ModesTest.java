package ixledex.editor;

import app.ComponentDescriptor;
import app.SceneGraph;
import app.SceneNode;
import app.Strings;
import app.ScriptBehaviour;
import com.ixledex.gamekit.component.ScriptComponent;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.math.Point;
import com.ixledex.scene.SceneView;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.Widget;
import ixledex.editor.gl.level.ExceptionPanel;
import ixledex.editor.gl.level.LevelModeController.Mode;
import ixledex.editor.gl.level.LevelTree;
import ixledex.editor.gl.level.gameobject.GameObjectEditor;
import ixledex.editor.ui.screen.editor.InspectorPanel;
import ixledex.editor.ui.screen.editor.options.script.ScriptPanel;
import ixledex.tool.plugin.ui.widget.Panel3D;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.tools.ToolProvider;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import static ixledex.editor.EditorDriver.*;
import static ixledex.editor.LevelsTest.*;
import static org.junit.jupiter.api.Assertions.*;

/** The level simulated (F7) and run (F5) with the project's compiled scripts, a script's error shown, and edit mode back. */
class ModesTest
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
        assertEquals(3, updatesIn(view, 3));
        ExceptionPanel exceptions = editor.getEditorScreen().getExceptionPanel();
        assertTrue(exceptions.isVisible());
        assertEquals(EditorText.componentException.format("bomb"), ((Label) get(exceptions, "messageLabel")).getText());
        assertTrue(((TextField) get(exceptions, "traceField")).getText().startsWith("IllegalStateException: boom\nat Thrower.update"));

        // Esc goes back to edit: the level is rebuilt as it was, and no script runs.
        onFrame(() -> ((Widget) getQuiet(app.getPluginUi(), "rootPanel")).fireKeyPressed(new KeyEvent(null, KeyEvent.KEY_PRESSED, 27, (char) 0, false, false, false)));
        until(() -> editor.getLevel().getMode() == Mode.edit, "Esc returns to edit");
        assertEquals(before, describe(level));
        assertEquals(0, updatesIn(view, 2));

        // F5 runs the level; editor keys are ignored then (F7), the edit label returns.
        press(view, 116, Mode.run);
        assertEquals(2, updatesIn(view, 2));
        onFrame(() -> editor.getEditorScreen().processInput(view, input(new Point(), 118)));
        assertEquals(1, updatesIn(view, 1));
        assertSame(Mode.run, editor.getLevel().getMode());
        click((Widget) get(editor.getEditorScreen().getEditorPanel(), "modeEdit"));
        until(() -> editor.getLevel().getMode() == Mode.edit, "the edit label returns to edit");
        assertEquals(before, describe(level));
    }

    /** The key pressed in the view, waiting for the mode. */
    static void press(SceneView view, int key, Mode mode) throws Exception
    {
        onFrame(() -> editor.getEditorScreen().processInput(view, input(new Point(), key)));
        until(() -> editor.getLevel().getMode() == mode, "the key switches to " + mode);
    }

    /** The counter script's updates over that many frames drawn. */
    static int updatesIn(SceneView view, int frames) throws Exception
    {
        java.lang.reflect.Field updates = editor.getActiveWorld().getClassLoader().loadClass("Counter").getField("updates");
        int start = updates.getInt(null);
        for (int i = 0; i < frames; i++) onFrame(() -> view.render(app.getUI().getSpriteRenderer().getGLApi()));
        return updates.getInt(null) - start;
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
