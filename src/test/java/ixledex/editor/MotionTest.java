/*
 * Drives a running editor through its own widgets and menus to check motion assets end to end. One
 * editor starts for the whole class and three resource files are copied beside it. Each test then
 * opens a new project in its own subfolder of the temporary root. The helpers imported and
 * motionOf are chained: a model is imported through the Models node and the test polls the
 * repository until the model, and then its first motion, appear. Widget reads and writes are
 * wrapped in onFrame or onFrameValue, and each wait polls with eventually or until for a non-null
 * or true result.
 */
package ixledex.editor;

import app.AssetRepository;
import app.BaseMotionAsset;
import app.ModelAsset2;
import app.RetargetedMotionAsset;
import app.ColliderShape;
import com.ixledex.gamekit.component.CollisionShapeComponent;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.ui.UI;
import ixledex.editor.ui.screen.model.collision.CollisionPreviewPanel;
import ixledex.editor.ui.screen.model.collision.CollisionScreen;
import ixledex.tool.ui.modeleditor.JointSelection;
import ixledex.tool.plugin.ui.popup.MessageBox;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Widget;
import ixledex.editor.ui.screen.motion.retargetpreview.MotionRetargetPreviewScreen;
import com.ixledex.ui.widget.TextField;
import ixledex.editor.ui.screen.asset.NewMotionRetargetPanel;
import ixledex.editor.ui.screen.editor.EditorScreen;
import ixledex.editor.ui.screen.motion.retargermapper.JointToJointList;
import ixledex.editor.ui.screen.motion.retargermapper.MotionRetargetPanel;
import app.Strings;
import com.ixledex.model.Model;
import ixledex.editor.ui.screen.asset.motion.MotionBuildPanel;
import ixledex.editor.ui.screen.asset.motion.MotionOptionsPanel;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static ixledex.editor.AssetsTest.*;
import static ixledex.editor.EditorDriver.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The world editor's motion jobs, from the started editor with a project open: a BVH imported
 * through the import screen gives its motion, which the motion menu opens the options of, shows the
 * source of, reimports, rebuilds, exports and deletes, and which is retargeted onto a skeleton whose
 * joints are named otherwise through the new motion box, the joint-mapping screen and its preview
 * (its build option kept); the retarget info lists its user. A skinned COLLADA model gives its
 * motion, and the import screen's split file and animation rows give their animations.
 */
class MotionTest
{
    /**
     * Static, so one folder serves the class setup and every test: the editor starts on its
     * "start" subfolder and each test opens a project in another subfolder.
     */
    @TempDir
    static Path root;

    @BeforeAll
    static void startEditor() throws Exception
    {
        startOn(root.resolve("start"));
        // The files are copied to the root so that later pickers can reach them as
        // root.resolve(name); Files.copy with a stream fails if the target already exists.
        for (String name : new String[]{"walk.bvh", "stride.bvh", "rig.dae"})
            Files.copy(MotionTest.class.getResourceAsStream("/motion/" + name), root.resolve(name));
    }

    @AfterAll
    static void stopEditor() throws Exception
    {
        // Runs once after all tests, since the editor is shared by them.
        stop();
    }

    /** The model imported from the file of the test's folder into the project's folder, through the Models node's Import. */
    static ModelAsset2 imported(AssetRepository repository, String file, String folder) throws Exception
    {
        // The asset id is folder + "/" + file, so "anim" and "walk.bvh" give "anim/walk.bvh",
        // which the repository is polled for until it is found.
        treeMenu(tree(), EditorText.nodeModels.getText(), Strings.import_);
        importModel(root.resolve(file), folder);
        return eventually(() -> repository.findModelAsset(folder + "/" + file), file + " is imported");
    }

    /** The model's first motion, once it appears. */
    static BaseMotionAsset motionOf(ModelAsset2 model) throws Exception
    {
        // Returning null while the list is empty keeps eventually polling; only the first motion
        // is returned, whatever the count.
        return eventually(() -> model.getMotions(false).isEmpty() ? null : model.getMotions(false).get(0), "its motion appears");
    }

    @Test
    void aBvhsMotionAppearsAndIsRebuiltExportedAndDeleted() throws Exception
    {
        // A fresh folder per test keeps each project's assets under its own directory.
        Project project = openNew(root.resolve("bvh"));
        AssetRepository repository = project.getAssetRepository();
        ModelAsset2 model = imported(repository, "walk.bvh", "anim");
        BaseMotionAsset motion = motionOf(model);
        // The three keys of the Spine joint come from the walk.bvh resource, read back from the
        // built motion.
        assertEquals(3, motion.getMotion().jointMotion.getJoint("Spine").keys.size(), "built and read again with its keys");
        // The prefix and motion.getPath() are joined with no separator added, so the motion's path
        // is used as it comes.
        Path built = project.getDirectory().toPath().resolve("assets-build/default" + motion.getPath());
        until(() -> Files.isRegularFile(built), "the motion is built");
        // Deleting the output first makes the next wait prove that Rebuild wrote it again, rather
        // than finding the earlier build.
        Files.delete(built);
        treeMenu(tree(), motion.toString(), EditorText.rebuild);
        until(() -> Files.isRegularFile(built), "the motion is rebuilt");

        // Its options are its model's; Show source shows the model's folder; Reimport opens the import screen on the model's settings.
        treeMenu(tree(), motion.toString(), EditorText.options);
        // The selected node's value is compared by identity with the very model object the import
        // returned.
        until(() -> onFrameValue(() -> tree().getSelection().size() == 1 && tree().getSelection().get(0).get() == model), "its model is selected");
        assertEquals(project.getDirectory().toPath().resolve("anim"), shownSource(motion.toString()));
        treeMenu(tree(), motion.toString(), EditorText.reimport);
        // Both arguments are null so that the file and folder the reimport filled in are kept.
        importModel(null, null);
        // Yields the model only once anim/walk.bvh exists again and has at least one motion; while
        // the id is missing or has no motions the lambda gives null and polling goes on.
        eventually(() -> repository.findModelAsset("anim/walk.bvh") == null || repository.findModelAsset("anim/walk.bvh").getMotions(false).isEmpty() ? null : model, "its motion is reimported");
        Path out = Files.createDirectories(root.resolve("export"));
        treeMenu(tree(), motion.toString(), Strings.export);
        chooseFolder(out);
        until(() -> holds(out, "Motion"), "the motion is exported");
        treeMenu(tree(), motion.toString(), Strings.delete);
        // Answering yes deletes the motion together with its model, so the wait ends when the
        // model id no longer resolves.
        yesUntil(() -> repository.findModelAsset("anim/walk.bvh") == null, "the motion goes with its model");
    }

    @Test
    void aMotionIsRetargetedOntoAnotherSkeletonThroughTheMappingScreen() throws Exception
    {
        Project project = openNew(root.resolve("retarget"));
        AssetRepository repository = project.getAssetRepository();
        ModelAsset2 walk = imported(repository, "walk.bvh", "anim");
        BaseMotionAsset motion = motionOf(walk);
        // The second skeleton goes to "rig"; its joints are named otherwise (pelvis, chest), while
        // the source's are Hips and Spine.
        ModelAsset2 rig = imported(repository, "stride.bvh", "rig");

        // A new retargeted motion: its id, model, motion and a new retarget info.
        treeMenu(tree(), EditorText.nodeMotions.getText(), Strings.add);
        NewMotionRetargetPanel panel = dialog(NewMotionRetargetPanel.class);
        // The panel sits in a message box, whose validity and yes button confirm the dialog.
        MessageBox box = boxOf(panel);
        type((TextField) panel.findWidget("newmotionretarget-id"), "anim/walk-on-rig");
        choose((ComboBox<?>) panel.findWidget("newmotionretarget-model"), rig);
        choose((ComboBox<?>) panel.findWidget("newmotionretarget-motion"), motion);
        click(panel.findWidget("newmotionretarget-retargetadd"));
        // "/biped" is the name given to the new retarget info; the same string later finds its
        // tree node.
        GraphsTest.name("/biped");
        // Pressing yes only after the box is valid ensures the id and both combo choices have been
        // taken in.
        until(box::isValid, "every field is valid");
        click(box.findWidget("messagebox-yes"));
        // The project holds a single retargeted motion, so the first node is the one just made.
        RetargetedMotionAsset retargeted = eventually(() -> repository.getNodes().isEmpty() ? null : repository.getNodes().get(0), "the retargeted motion is made");

        // A double click opens the joint mapping.
        var retargetedNode = eventually(() -> node(tree(), retargeted), "the tree shows it");
        onFrame(() -> tree().clickNode(retargetedNode));
        // The panel is searched for in the widget tree of whatever screen is on top, null until
        // the mapping screen opens.
        MotionRetargetPanel mapper = eventually(() -> onFrameValue(() -> find(screens().getTopScreen().getWidget(), MotionRetargetPanel.class)), "the mapping screen opens");
        JointToJointList rows = (JointToJointList) mapper.findWidget("mapper-list");
        // The rows must exist before autodetect runs and before rows are looked up by joint name.
        until(rows::isInit, "both skeletons are shown");
        click(mapper.findWidget("mapper-autodetect"));
        // Autodetect pairs only joints whose names match exactly; of the two skeletons only Head
        // and EndSite_Head do, so the map holds those two entries.
        assertEquals(Map.of("Head", "Head", "EndSite_Head", "EndSite_Head"), retargeted.getMapping().getMappedJoints(), "the joints of the same name");

        // The other joints are mapped in their rows; the chest keeps its bind pose.
        for (String[] pair : new String[][]{{"pelvis", "Hips"}, {"chest", "Spine"}})
            onFrame(() -> {
                Widget row = rows.getJointToJoint(pair[0]);
                ComboBox<Object> joints = find(row, ComboBox.class);
                // The combo holds joint objects, so each is matched by its String.valueOf; if
                // several match, the last one set stays selected.
                for (Object e : joints.getElements()) if (String.valueOf(e).equals(pair[1])) joints.setSelectedElement(e);
            });
        // Picking in a row writes the mapping straight away, with no apply step.
        assertEquals("Spine", retargeted.getMapping().getMappedJoints().get("chest"));
        // The check box in the chest row puts chest into the scaled joints set.
        onFrame(() -> find(rows.getJointToJoint("chest"), CheckBox.class).setSelected(true));
        assertTrue(retargeted.getMapping().getScaledJoints().contains("chest"), "kept at its bind pose");
        for (String option : new String[]{"mapper-reorientlastjoint", "mapper-ignorefirstframe"})
            onFrame(() -> {
                // The two options land in different objects: reorienting the last joint on the
                // mapping, ignoring the first frame on the retarget settings, as the asserts after
                // the loop read.
                CheckBox box2 = (CheckBox) mapper.findWidget(option);
                box2.setValueAdjusting(true);
                box2.setSelected(true);
                box2.setValueAdjusting(false);
            });
        assertTrue(retargeted.getMapping().isReorientLastJoint());
        assertTrue(retargeted.getRetargetSettings().isIgnoreFirstFrame());

        // Its preview.
        click(mapper.findWidget("mapper-preview"));
        // Gives the top screen only while it is the preview, so the wait ends once the preview is
        // shown.
        eventually(() -> onFrameValue(() -> screens().getTopScreen() instanceof MotionRetargetPreviewScreen ? screens().getTopScreen() : null), "the preview opens");
        escape();                                                // back to the mapping, then to the editor
        // The mapping panel is compared by identity, so the same panel must come back, not a new
        // one.
        until(() -> onFrameValue(() -> screens().getTopScreen().getWidget() == mapper), "the mapping is shown again");
        escape();
        until(() -> onFrameValue(() -> screens().getTopScreen() instanceof EditorScreen), "the editor is shown again");

        // Rebuilt, the motion moves the target's joints, without the first frame.
        treeMenu(tree(), retargeted, EditorText.rebuild);
        com.ixledex.model.JointMotion joints = eventually(() -> {
            var built = retargeted.getMotion();
            // The source motion has three keys; with the first frame ignored, two remain, so
            // anything else keeps the wait polling.
            return built == null || built.jointMotion.getJoint("pelvis").keys.size() != 2 ? null : built.jointMotion;
        }, "the motion is retargeted without its first frame");
        // The built motion carries the target's joint names only, so the source name Hips resolves
        // to nothing.
        assertNull(joints.getJoint("Hips"), "the target's joints");
        // The pelvis's local transform at key 1 must have z equal to 2 within 1e-5, the root's
        // motion carried over from the source.
        assertEquals(2, joints.getLocal(new com.ixledex.math.Transform(), joints.indexOf("pelvis"), 1).getPosition(new com.ixledex.math.Vec3()).z, 1e-5f, "the root moves as the source's");

        // Its options: LZMA applied for the platform.
        MotionOptionsPanel options = options(retargeted, MotionOptionsPanel.class);
        MotionBuildPanel build = eventually(() -> onFrameValue(() -> find(options, MotionBuildPanel.class)), "the platform's build tab shows");
        check(build, "motionbuild-lzma");
        click(build.findWidget("motionbuild-apply"));
        // The lzma flag is read from the options for the repository's own platform, the tab the
        // test just applied.
        assertTrue(retargeted.getRetargetSettings().getOptions(repository.getPlatform()).lzma);

        // The retarget info lists its user, whose settings open and are changed.
        treeMenu(tree(), "/biped", EditorText.edit);
        NewMotionRetargetPanel edit = dialog(NewMotionRetargetPanel.class);
        // Opening the retarget info shows its user, the retargeted motion, by id in the edit
        // dialog.
        assertEquals(retargeted.getId(), ((TextField) edit.findWidget("newmotionretarget-id")).getText(), "its user");
        type((TextField) edit.findWidget("newmotionretarget-id"), "anim/stride-walk");
        MessageBox editBox = boxOf(edit);
        until(editBox::isValid, "the new id is valid");
        click(editBox.findWidget("messagebox-yes"));
        // The repository is returned only as a non-null marker once the first node's id contains
        // "stride-walk".
        eventually(() -> repository.getNodes().isEmpty() ? null : repository.getNodes().get(0).getId().contains("stride-walk") ? repository : null, "the motion is renamed");
        // Reopening reloads the project from disk, so the last assert reads the stored option, not
        // the one in memory.
        Project again = reopen();
        RetargetedMotionAsset kept = eventually(() -> again.getAssetRepository().getNodes().isEmpty() ? null : again.getAssetRepository().getNodes().get(0), "the motion is kept");
        assertTrue(kept.getRetargetSettings().getOptions(again.getAssetRepository().getPlatform()).lzma, "its build option is kept");
    }

    @Test
    void aSkinnedColladaModelsMotionAppearsAndTheImportScreensSplitsAndAnimationRowsAreRead() throws Exception
    {
        Project project = openNew(root.resolve("formats"));
        AssetRepository repository = project.getAssetRepository();
        ModelAsset2 rig = imported(repository, "rig.dae", "skin");
        // The result is unused; the call only waits until the COLLADA model's motion appears.
        motionOf(rig);

        // The import screen's split file cuts the BVH's clip into two animations.
        Path splits = Files.writeString(root.resolve("walk-splits.txt"), "\"start\" 0 1 0 1\n\"end\" 1 2 1 2\n");
        treeMenu(tree(), EditorText.nodeModels.getText(), Strings.import_);
        Widget panel = importScreen().getImporter().getPanel();
        click(panel.findWidget("readersettings-modelB"));
        pick(root.resolve("walk.bvh"));
        check(panel, "readersettings-animatedCB");
        click(panel.findWidget("readersettings-animationSplitInfoB"));
        pick(splits);
        importModel(null, "split");
        ModelAsset2 walk = eventually(() -> repository.findModelAsset("split/walk.bvh"), "the model is imported");
        preview(walk);
        Model model = eventually(() -> walk.getAsyncModel().getIfLoaded(), "the model is loaded");
        // Each clip is named after its split name followed by "." and the model's file name, so
        // start becomes start.walk.bvh.
        assertEquals("[start.walk.bvh, end.walk.bvh]", java.util.Arrays.toString(model.getAnimations().toArray()), "the split's animations, named after the model");

        // A separate animation file: the built model imported again with its built motion in the first animation row.
        BaseMotionAsset motion = motionOf(walk);
        // The built model sits under the project's build folder at the model's own id with the
        // .jmf extension.
        Path jmf = project.getDirectory().toPath().resolve("assets-build/default/split/walk.jmf");
        Path jaf = project.getDirectory().toPath().resolve("assets-build/default" + motion.getPath());
        // Both built files must exist before they are picked as the model and as the animation
        // file.
        until(() -> Files.isRegularFile(jmf) && Files.isRegularFile(jaf), "both are built");
        treeMenu(tree(), EditorText.nodeModels.getText(), Strings.import_);
        Widget again = importScreen().getImporter().getPanel();
        click(again.findWidget("readersettings-modelB"));
        pick(jmf);
        Widget rows = again.findWidget("readersettings-animationsP");
        // The first animation row shows up only after the model file is picked, so the test polls
        // for it before clicking it to open the picker.
        click(eventually(() -> onFrameValue(() -> rows.getNumWidgets() == 0 ? null : rows.getWidget(0)), "an animation row shows"));
        pick(jaf);
        importModel(null, "engine");
        // Imported into "engine", the built model's id becomes "engine/walk.jmf".
        ModelAsset2 engine = eventually(() -> repository.findModelAsset("engine/walk.jmf"), "the engine's model is imported");
        preview(engine);
        Model read = eventually(() -> engine.getAsyncModel().getIfLoaded(), "it is loaded");
        assertEquals(3, read.getNumAnimations(), "the row's animation beside the model's two");
    }

    @Test
    void aJointClickedInTheCollisionEditorsPreviewGetsAShapeAroundItsWeightedVertices() throws Exception
    {
        Project project = openNew(root.resolve("joints"));
        // The rig model is placed as an object named body in a new level.
        app.SceneNode body = placeInNewLevel(imported(project.getAssetRepository(), "rig.dae", "skin"), "body");
        // Selecting body in the levels tree makes the inspector edit it, so the component is added
        // to that object.
        LevelsTest.select((com.ixledex.ui.widget.TreeWidget<Object>) get(find(editor.createWidget(), ixledex.editor.gl.level.LevelsPanel.class), "levelTree"), body);
        var inspector = find(editor.createWidget(), ixledex.editor.ui.screen.editor.InspectorPanel.class).getGameObjectEditor();
        LevelsTest.addComponent(inspector, body, CollisionShapeComponent.class);
        // The bounds are taken once the placed model loads and compared at the end, after the
        // preview has posed its own copy.
        String bounds = eventually(() -> onFrameValue(() -> bounds(body)), "the placed model loads");
        // The second widget of the shape field opens the collision editor.
        click(LevelsTest.field(inspector, CollisionShapeComponent.class, "shape", "widget").getWidgets().get(1));
        Widget studio = eventually(() -> onFrameValue(() -> screens().getTopScreen() instanceof CollisionScreen s ? s.getWidget() : null), "the collision editor opens");
        CollisionPreviewPanel preview = (CollisionPreviewPanel) get(studio, "preview");
        until(() -> onFrameValue(() -> preview.getModelInstance().getInternalModelIfLoaded() != null), "the model shows");
        // A compound shape of type Box is set up before a joint is picked.
        check(studio, "modelcolstudio-compound");
        AssetsTest.choose(studio, "modelcolstudio-type", "Box");

        // The editor waits for a joint: the root joint is clicked where the preview shows it, then a box is made for it.
        Vec3 at = eventually(() -> onFrameValue(() -> {
            Model m = preview.getModelInstance().getInternalModelIfLoaded();
            // Until the skeleton matrices exist, null keeps the wait polling.
            if (m.skeletonAbsoluteMatrices == null) return null;
            // The root joint is index 0: its translation from the absolute matrix is carried into
            // world space by the model's transform.
            Vec3 p = m.getTransform(new Transform()).transform(new Vec3(), m.skeletonAbsoluteMatrices[0].getTranslationWorld(new Vec3()));
            // The world point is projected into the preview's view, giving the screen position to
            // click at.
            return preview.getSceneView().getView().project(p, p);
        }), "the joints show");
        onFrame(() -> {
            try
            {
                // getDeclaredMethod finds only methods declared on Widget itself, and
                // setAccessible lets a non-public one be called on the preview.
                java.lang.reflect.Method clicked = Widget.class.getDeclaredMethod("onMouseClicked", UI.class, MouseEvent.class);
                clicked.setAccessible(true);
                // The projected coordinates are truncated to int pixels for a single click with no
                // modifier keys.
                clicked.invoke(preview, app.getUI(), new MouseEvent(preview, MouseEvent.MOUSE_CLICKED, (int) at.x, (int) at.y, 1, 1, false, false, false));
            } catch (ReflectiveOperationException e)
            {
                // The checked reflection exceptions are rethrown unchecked, as the frame lambda
                // cannot throw them.
                throw new IllegalStateException(e);
            }
        });
        // The studio widget is itself the joint selection, and the click has selected the root
        // joint.
        assertEquals("Root", ((JointSelection) studio).getSelected());
        // Choosing Box again now makes the shape for the selected joint.
        AssetsTest.choose(studio, "modelcolstudio-type", "Box");
        ColliderShape shape = shapes(studio)[0];
        assertEquals("Root", shape.getMeshName());
        // The box fits the root's three weighted vertices: a size of 1 by 2 with zero depth, so
        // they share one z.
        assertEquals(new Vec3(1, 2, 0), shape.getProperty(ColliderShape.ShapeProperty.size), "the box around the root's three vertices");
        // Equal bounds strings show the placed object's model stayed put while the preview posed
        // its joints.
        assertEquals(bounds, onFrameValue(() -> bounds(body)), "the placed object's model is not moved by the preview");
    }

    /** The bounds of the object's loaded model, or null. */
    static String bounds(app.SceneNode node)
    {
        // Null until the model loads, which keeps callers that wait on it polling.
        Model m = node.getModelInstance().getModelIfLoaded();
        if (m == null) return null;
        // Volume 0 is taken as an axis-aligned box, whose corners give the string.
        com.ixledex.visibility.Box box = (com.ixledex.visibility.Box) m.getVolume(0);
        // The corners' string forms are joined with "..", so equality compares both corners by
        // text.
        return box.getMin() + ".." + box.getMax();
    }

    /** Escape, as the window gives it. */
    static void escape() throws InterruptedException
    {
        // Key code 27 is the escape key; the event has no source and no modifiers and goes
        // straight to the plugin UI's keyPressed on the frame.
        onFrame(() -> app.getPluginUi().keyPressed(new KeyEvent(null, KeyEvent.KEY_PRESSED, 27, (char) 0, false, false, false)));
    }

    /** Selects the combo's element shown as the value is. */
    static void choose(ComboBox<?> combo, Object value) throws Exception
    {
        // Both sides are compared by string form, so value can be the asset itself or its name.
        eventually(() -> onFrameValue(() -> {
            for (Object e : combo.getElements())
                if (String.valueOf(e).equals(String.valueOf(value))) ((ComboBox<Object>) combo).setSelectedElement(e);
            // The combo is returned only once its selection reads as value; otherwise null, and
            // eventually tries again.
            return String.valueOf(combo.getSelectedElement()).equals(String.valueOf(value)) ? combo : null;
        }), value + " is chosen");
    }
}
