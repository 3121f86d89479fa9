/*
 * Drives the viewer's animation features against one running viewer, which the setup starts on a
 * BVH clip with animation on. Both motion files are first copied from the test resources into a
 * temp directory. The tests share that viewer and run in @Order groups: playback and the slider
 * row first, then the editors, then the optimiser, which strips the animations, and last a switch
 * to the skinned rig. The unqualified fields and helpers (dir, app, viewer, startViewer, await,
 * key, click, pick, awaitShown) come from the static import of ViewerTest.
 */
package ixledex.viewer;

import app.FrameThread;
import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.model.Model;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Slider;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.Widget;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.nio.file.Files;

import static ixledex.viewer.ViewerTest.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The model viewer's animation jobs on a BVH and a skinned COLLADA model, read through Assimp: the
 * viewer started as IxleDexToolApp starts it with -model= and -animated, driven with ViewerTest's
 * keys, clicks and file picks.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AnimationTest
{
    @BeforeAll
    static void startViewerOnABvh() throws Exception
    {
        // Both resources are copied out of the classpath because the viewer is given a file path
        // in -model= and the later pick needs a real file.
        dir = Files.createTempDirectory("animation-test");
        for (String name : new String[]{"walk.bvh", "rig.dae"})
            Files.copy(AnimationTest.class.getResourceAsStream("/motion/" + name), dir.resolve(name));
        app = startViewer("-tool=viewer", "-model=" + dir.resolve("walk.bvh"), "-animated");
        viewer = app.getCurrentModule();
        // Null is passed as the model shown before, since nothing was shown before this first
        // load.
        awaitShown(null);
    }

    @AfterAll
    static void stop()
    {
        // Guarded because app stays null when the start in the setup fails, and calling destroy on
        // it would then throw.
        if (app != null) app.getApplication2().destroy();
    }

    /**
     * Looks a widget up by its name in the model editor; the Order(2) test opens that editor first
     * by clicking the model's tree node.
     */
    static Widget editor(String name)
    {
        return viewer.getGui().getModelEditor().findWidget(name);
    }

    @Test
    @Order(1)
    void spacePausesAndPlaysTheAnimationTheLoadStarted() throws Exception
    {
        assertTrue(viewer.getGui().getMenu().getAnimmenu().isEnabled(), "the Animation menu");
        assertTrue(viewer.getGui().getMenu().getSkeleton().isEnabled(), "the skeleton can be shown");
        // The graph is read once; the load started playback, so a null here means -animated did
        // not set the model playing.
        AnimGraph graph = viewer.getModel().getAnimationContext().getAnimGraph();
        assertNotNull(graph, "the load sets the model playing");
        await(() -> graph.getTimeline().getTime() > 0, "the frames play it");
        key(32, false, false);                                   // Space
        assertFalse(graph.isActive());
        // The time read right after pausing must still be the same 200 ms later, showing that
        // frames no longer advance the timeline.
        double paused = graph.getTimeline().getTime();
        Thread.sleep(200);
        assertEquals(paused, graph.getTimeline().getTime(), "paused");
        key(32, false, false);
        await(() -> graph.getTimeline().getTime() > paused, "playing again");
    }

    @Test
    @Order(1)
    void theAnimationRowsSliderHasAStepForEachKeyFrame() throws Exception
    {
        var slides = viewer.getGui().getAnimationSlides();
        // Polled rather than asserted, as the row may appear only after some frames have run.
        await(() -> slides.getNumAnims() == 1, "a row for the model's animation");
        var slider = (Slider) slides.getWidgets().stream().filter(w -> w instanceof Slider).findFirst().orElseThrow();
        // Three frames at indices 0, 1 and 2 give a slider range ending at 2.
        assertEquals(2, slider.getMaxValue(), "the three frames of walk.bvh, one step apart");
    }

    @Test
    @Order(1)
    @SuppressWarnings("unchecked")
    void theAnimationRowIsEnabledAgainWhenItsAnimationIsChosenAgain() throws Exception
    {
        var slides = viewer.getGui().getAnimationSlides();
        await(() -> slides.getNumAnims() == 1, "a row for the model's animation");
        var combo = (ComboBox<Object>) slides.getWidgets().stream().filter(w -> w instanceof ComboBox).findFirst().orElseThrow();
        var slider = (Slider) slides.getWidgets().stream().filter(w -> w instanceof Slider).findFirst().orElseThrow();
        Object animation = viewer.getModel().getAnimation(0);
        // Selecting null first drops the animation; selecting it again must restore it as the
        // context's animation and re-enable its slider.
        for (Object choice : new Object[]{null, animation})
            onFrame(() -> { combo.setValueAdjusting(true); combo.setSelectedElement(choice); combo.setValueAdjusting(false); });
        assertSame(animation, viewer.getModel().getAnimationContext().getAnimation());
        assertTrue(slider.isEnabled(), "the slider works again for the animation chosen again");
    }

    @Test
    @Order(2)
    void theAnimationAndSkeletonPanelsShowAndEditTheMotion() throws Exception
    {
        Model model = viewer.getModel();
        var tree = viewer.getGui().getTree();
        onFrame(() -> assertTrue(tree.clickNode(tree.findNode(model))));
        assertTrue(viewer.getGui().getModelToggle().isEnabled(), "the model editor opens");
        var animation = model.getAnimation(0);
        assertEquals(animation.name, ((TextField) editor("modelanimation-name")).getText());
        // Three frames half a second apart end at 2 × 0.5 = 1.0 seconds.
        assertEquals("1.0", ((TextField) editor("modelanimation-end")).getText(), "two frames of half a second");
        assertEquals(animation.skeletonMotion, ((ComboBox<?>) editor("modelanimation-skin")).getSelectedElement());
        TextField speed = (TextField) editor("modelanimation-speed");
        // The text is typed inside a setValueAdjusting(true/false) bracket, and the animation's
        // speed field is checked only after the bracket closes.
        onFrame(() -> { speed.setValueAdjusting(true); speed.setText("2"); speed.setValueAdjusting(false); });
        assertEquals(2, animation.speed, "the speed typed is the animation's");

        ComboBox<Integer> motions = (ComboBox<Integer>) editor("skeleton-motion");
        ComboBox<Integer> joints = (ComboBox<Integer>) editor("skeleton-joint");
        // Index 0 is the bind pose, so index 1 selects the clip's motion; joint index 1 is Spine,
        // whose parent index is 0.
        assertEquals(2, motions.getNumElements(), "the bind pose and the motion");
        onFrame(() -> { motions.setSelectedIndex(1); joints.setSelectedIndex(1); });
        assertEquals("Spine", ((TextField) editor("skeleton-jointname")).getText());
        assertEquals("0", ((TextField) editor("skeleton-parent")).getText());
        assertEquals(animation.skeletonMotion, ((TextField) editor("skeleton-motionname")).getText());
    }

    @Test
    @Order(3)
    void theOptimiserCompressesTheKeysThenRemovesTheAnimations() throws Exception
    {
        Model model = viewer.getModel();
        // The motion is taken before the menu action so its joint keys can be watched while the
        // compression runs.
        var motion = model.skeleton.getMotion(0);
        click(viewer.getGui().getMenu().getDestructiveanimcomp1());
        await(() -> motion.getJoint("Hips").keys.size() == 2, "the middle key of a straight move is removed");
        assertEquals(3, motion.getJoint("Spine").keys.size(), "a turn keeps its keys");
        // Order(3) removes every animation and skeleton motion here, so the Order(4) test loads a
        // new model rather than reusing this one.
        click(viewer.getGui().getMenu().getRemoveanim());
        await(() -> model.getNumAnimationsRec() == 0 && model.skeleton.getNumMotions() == 0, "the animations are removed");
        await(() -> !viewer.getGui().getMenu().getAnimmenu().isEnabled(), "the Animation menu is off");
    }

    @Test
    @Order(4)
    void aSkinnedModelIsOpenedWithItsSkeletonSkinAndAnimation() throws Exception
    {
        Model before = viewer.getModel();
        key(79, true, true);                                     // Ctrl+Shift+O
        pick(dir.resolve("rig.dae").toFile());
        Model model = awaitShown(before);
        var geometry = model.getMeshes().get(0).getGeometries().get(0);
        // Vertex index 2 is the third vertex and influence slot 1 its second; it is bound to joint
        // 1, the Tip checked below, at half weight.
        assertEquals(1, geometry.getVertices().skin.skinVertices.getMatrixID(2, 1), "the third vertex is weighted to the tip");
        assertEquals(0.5f, geometry.getVertices().skin.skinVertices.getWeight(2, 1));
        assertEquals("Tip", model.skeleton.getBindPose().joints[1].name);
        // Save was offered for the previous model already, so the menus may not be refreshed for this one yet.
        await(() -> viewer.getGui().getMenu().getSkeleton().isEnabled() && viewer.getGui().getMenu().getAnimmenu().isEnabled(), "its clip is an animation");
        assertEquals(2, model.skeleton.getMotion(0).getJoint("Tip").keys.size());
    }

    /**
     * Runs the action through FrameThread.run for this app rather than directly on the JUnit
     * thread.
     */
    static void onFrame(Runnable action) throws InterruptedException
    {
        FrameThread.run(app, action);
    }
}
