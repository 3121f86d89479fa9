package ixledex.editor;

import app.AssetRepository;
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

/** Objects of a level picked in the editor view, moved, turned and scaled with the transform gizmo's keys and pointer, and centred in the view. */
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
    void aModelIsPickedMovedTurnedAndScaledWithTheGizmoAndCentredInTheView() throws Exception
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
        Point at = onFrameValue(() -> {
            view.getViewport().set(0, 0, 800, 600);
            panel.fireMouseEvent(new MouseEvent(panel, MouseEvent.MOUSE_ENTERED, 0, 0, 0, 0, false, false, false));
            view.render(app.getUI().getSpriteRenderer().getGLApi());
            return seen(view, box);
        });
        frame(view, PickingEvent.LeftClick, at);
        assertTrue(selection.hasObjects() && selection.getObjects().iterator().next() == box, "the click selects the box");
        until(() -> tree.getSelection().size() == 1 && tree.getSelection().get(0).get() == box, "the level tree shows it selected");
        until(() -> shows(inspector, box), "the game-object editor shows it");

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

        // R turns the box about X, S scales it: each the pointer drags and a click ends.
        Point now = onFrameValue(() -> seen(view, box));
        drag(view, 82, now, new Point(now.x + 60, now.y + 40));
        Transform turned = box.getWorldTransform(new Transform());
        assertTrue(Math.abs(turned.getRotation(new Quat()).x) > 0.05f, "R turns the box: " + turned);
        drag(view, 83, now, new Point(now.x + 80, now.y - 50));
        Transform scaled = box.getWorldTransform(new Transform());
        assertTrue(scaled.hasScale() && scaled.getScale(new Vec3()).distance(Vec3.ONE) > 0.05f, "S scales the box: " + scaled);
        assertEquals(turned.getRotation(new Quat()), scaled.getRotation(new Quat()), "the click ended the turn");

        // Centre view (level tree popup) turns the camera on the box: its middle shows in the view's middle.
        treeMenu(tree, box, Strings.centerView);
        Vec3 middle = onFrameValue(() -> {
            view.render(app.getUI().getSpriteRenderer().getGLApi());
            Box bounds = Volumes.asBox(new GameObjectBoundable(box).getVolume(VolumeOptions.axisAligned(VolumeType.BOX)));
            return view.getView().project(new Vec3(), bounds.getCenter(new Vec3()));
        });
        assertTrue(Math.abs(middle.x - 400) < 2 && Math.abs(middle.y - 300) < 2, "the box is in the middle: " + middle);

        // A click on empty space clears the selection.
        frame(view, PickingEvent.LeftClick, new Point(5, 5));
        assertFalse(selection.hasObjects());
        onFrame(() -> panel.fireMouseEvent(new MouseEvent(panel, MouseEvent.MOUSE_EXITED, 0, 0, 0, 0, false, false, false)));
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
        return new Point((int) seen.x, 600 - (int) seen.y);
    }

    static Vec3 position(SceneNode node)
    {
        return node.getWorldTransform(new Transform()).getPosition(new Vec3());
    }

    /** One frame drawn in the view with the pointer at the point and the keys down, a pick of the event there if any. */
    static void frame(SceneView view, PickingEvent event, Point pointer, int... keys) throws Exception
    {
        onFrame(() -> {
            app.getScene().setInput(input(pointer, keys));
            if (event != null) view.requestPicking(event, new Area(pointer.x, pointer.y, 0, 0));
            view.render(app.getUI().getSpriteRenderer().getGLApi());
            app.getScene().setInput(null);
        });
    }
}
