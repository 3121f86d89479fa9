/*
 * Previews a retargeted motion in two panes: one plays the source motion on a model built from
 * that motion, the other plays the target model asset with the motion retargeted onto a copy of
 * its skeleton. init empties both panes, then queues a computation task whose loadMotion builds
 * the two model instances. Each frame, update moves the slider to the source motion's progression
 * and copies the source timeline time onto the retargeted model, so only the source pane's clock
 * needs controlling. Dragging the slider seeks that same clock. Both panes route camera input
 * through this panel, and onExitScreen empties them before the panel's destruction is queued.
 */
package ixledex.editor.ui.screen.motion.retargetpreview;

import app.AppContext;
import app.BaseMotionAsset;
import app.Bound;
import app.Lazy;
import app.ModelAsset2;
import app.RetargetInfo;
import app.RetargetedMotionAsset;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.EditorText;
import ixledex.tool.ui.modeleditor.CameraInputFilter;
import ixledex.tool.ui.modeleditor.ModelPreviewPanel;

import com.ixledex.animation.Animation;
import com.ixledex.animation.Timeline;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.light.Lights;
import com.ixledex.model.AnimationContext;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.Motion;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.util.Biped;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.threading.Task;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Slider;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

import java.io.IOException;
import java.util.TreeMap;
import java.util.TreeSet;

@Lazy
@WidgetXml("/ixledex/editor/ui/screen/motion/retargetpreview-panel.ui.xml")
public class MotionRetargetPreviewPanel extends Panel implements CameraInputFilter, IDestroyable
{

    /**
     * Passed to both panes when they are initialised, and supplies the task queue the load task is
     * queued on.
     */
    @Bound
    private AppContext engine;

    /**
     * Supplies the world lights both panes render with, and destroyLater when the screen exits.
     */
    @Bound
    private BonzaiEditor screenManager;

    @BindToName("retargetpreview-preview")
    private ModelPreviewPanel modelPreview;

    @BindToName("retargetpreview-motion")
    private ModelPreviewPanel motionPreview;

    @BindToName("retargetpreview-slider")
    private Slider slider;

    @BindToName("retargetpreview-hints")
    private Label hintsLabel;

    private RetargetedMotionAsset retarget;

    @BindToName("retargetpreview-modeltitle")
    private Label modelTitle;

    @BindToName("retargetpreview-motiontitle")
    private Label motionTitle;

    /**
     * Both panes show a loading state until they get a model, and hand their camera input
     * decisions to this panel.
     */
    @BindAutoInit
    public final void widgetAutoInit()
    {
        bindTo(this);
        modelPreview.setShowLoading(true);
        motionPreview.setShowLoading(true);

        modelPreview.setCameraInputController(this);
        motionPreview.setCameraInputController(this);

        slider.addChangeListener(event ->
        {
            // Seeks only during a user adjustment, so the setPercent that update calls every frame
            // does not move the animation while the slider is not being dragged.
            if (slider.isValueAdjusting())
            {
                final AnimationContext animationContext = getMotionModel().getAnimationContext();
                final Animation animation = animationContext.getAnimation();
                // The slider fraction becomes a time on the source animation; update then carries
                // that time over to the retargeted model.
                float time = animation.getTime(slider.getPercent());
                animationContext.setAnimationTime(time);
            }
        });
    }

    @Override
    public void update(final UI ui, final long deltaInMs)
    {
        Model myModel;
        // Nothing is synced until the source pane has a loaded model, because getMotionModel
        // returns null before that.
        if ((myModel = getMotionModel()) != null)
        {
            final AnimationContext animationContext = myModel.getAnimationContext();
            final Timeline animationTimeline = animationContext.getAnimationTimeline();
            final Animation animation = animationContext.getAnimation();
            final float time = (float) animationContext.getAnimationContextTime();

            // The slider follows playback by showing the progression at the context's current
            // time.
            slider.setPercent(animation.getProgression(time));

            // keep the retargeted model in step with the source motion
            Model modelModel;
            final ModelInstance modelInstance = modelPreview.getModelInstance();
            // Timeline time, not context time, is copied; while the target model is still loading
            // this is skipped, and it catches up on the first frame after it loads.
            if ((modelModel = modelInstance != null ? modelInstance.getInternalModelIfLoaded() : null) != null)
            {
                modelModel.getAnimationContext().getAnimationTimeline().setTime(animationTimeline.getTime());
            }
        }

        // Hint text is rebuilt every frame from EditorText as two lines, each ending in a newline.
        String hintsText = "";
        hintsText += EditorText.hintEscToRetarget + "\n";
        hintsText += EditorText.hintSpaceToPauseAnimation + "\n";
        hintsLabel.setText(hintsText);

        super.update(ui, deltaInMs);
    }

    @Override
    protected boolean onKeyReleased(final UI ui, final KeyEvent event)
    {
        // For other keys the base handler's answer is kept; the toggle key is always reported as
        // consumed.
        boolean eat = super.onKeyReleased(ui, event);

        switch (event.getKeyCode())
        {

            // Toggles pause based on the source pane's current state; pausing that pane alone is
            // enough, because update copies its timeline time to the retargeted model.
            case 32:
                setPaused(!motionPreview.isPaused());
                eat = true;
                break;
            default:
                break;
        }
        return eat;
    }

    @Override
    public boolean isCameraInputActive(final UI ui)
    {
        // A popup or dialog over the panel blocks camera input even when the mouse is over a pane.
        if (ui.isUnderPopupOrDialog(this))
        {
            return false;
        }
        if (modelPreview.isMouseOver() || motionPreview.isMouseOver())
        {
            return true;
        }
        return false;
    }

    public final void init(final RetargetedMotionAsset motionRetarget)
    {
        // Both panes are emptied and the slider is disabled first, so an early return below leaves
        // a blank, inert preview.
        modelPreview.init(engine, null);
        motionPreview.init(engine, null);
        slider.setEnabled(false);

        final RetargetedMotionAsset retargetedAsset = motionRetarget;
        if (retargetedAsset == null)
        {
            modelTitle.setText(null);
            motionTitle.setText(null);
            return;
        }
        modelTitle.setText(retargetedAsset.getName());

        final ModelAsset2 modelAsset = retargetedAsset.getModelAsset();
        final BaseMotionAsset motionAsset = retargetedAsset.getSkeletonAsset();
        final RetargetInfo retargetInfo = retargetedAsset.getMapping();
        // The retarget options of the asset (ignore first frame), as its build uses them.
        final int retargetScale = retargetedAsset.getRetargetSettings().getDefaultOptions();

        // All three parts are needed to load; if any is null, the motion title is cleared and the
        // slider stays disabled.
        if (modelAsset != null && motionAsset != null && retargetInfo != null)
        {
            motionTitle.setText(motionAsset.getName());

            // loadMotion runs inside the task, keeping its blocking motion fetch out of this call.
            final Task loadingTask = new Task(task ->
            {
                loadMotion(modelAsset, motionAsset, retargetInfo, retargetScale);
                return Boolean.TRUE;
            });

            // The task is attached to the model asset as its preload task and to the motion asset
            // as a dependency before it is queued.
            modelAsset.setPreloadTask(loadingTask);
            motionAsset.addDependency(loadingTask);
            engine.getTaskQueue().queueComputation(loadingTask);
        }
        else
        {
            motionTitle.setText(null);
        }
    }

    /**
     * The source pane is built first, and building it enables the slider. The target pane is set
     * up next, but its retargeting waits until the model asset has loaded.
     */
    private void loadMotion(ModelAsset2 modelAsset, BaseMotionAsset motionAsset, RetargetInfo retargetInfo, final int retargetScale) throws IOException
    {
        // Waits synchronously for the source motion; the same Motion is reused as the retarget
        // source in the load callback.
        final Motion sourceMotion = motionAsset.getAsyncMotion().getSync();
        final Lights lights = screenManager.getWorldModel().getLights();
        {
            final RenderOptions renderOptions = new RenderOptions();
            renderOptions.setLights(lights);
            renderOptions.setRenderMode(8200);

            final ModelInstance modelInstance = new ModelInstance();
            modelInstance.instanciate(new AsyncModel(Biped.motionToModel(sourceMotion)));
            modelInstance.renderOptions = renderOptions;

            // Replaces the empty instance that init(RetargetedMotionAsset) set.
            motionPreview.init(engine, modelInstance);
            motionPreview.resetView();
            slider.setEnabled(true);
        }

        {
            final RenderOptions renderOptions = new RenderOptions();
            renderOptions.setLights(lights);

            final ModelInstance modelInstance = new ModelInstance();
            modelInstance.instanciate(modelAsset.getAsyncModel());
            modelInstance.renderOptions = renderOptions;

            // Runs once the target model has loaded, since retargeting needs its internal model
            // and skeleton.
            modelInstance.onLoad(loaded ->
            {
                final Model newModel = ((ModelInstance) loaded).getInternalModelIfLoaded();
                // work on a copy of the skeleton
                newModel.skeleton = newModel.skeleton.duplicate();
                // delete the existing motions
                while (newModel.skeleton.getNumMotions() > 0)
                {
                    // Always removes index 0 until the count reaches zero; for example, three
                    // motions take three passes, leaving only the retargeted motion added below.
                    newModel.skeleton.removeMotion(newModel.skeleton.getMotion(0));
                }
                // add the retargeted motion
                final TreeMap retargetMap = retargetInfo.getMappedJoints();
                final TreeSet prioritySet = retargetInfo.getScaledJoints();
                // Retargets the source motion's joint motion onto the copied skeleton using the
                // mapped joints, the scaled-joint set and the options taken in init; the result's
                // animation becomes the one update keeps in step.
                final Motion ret = newModel.skeleton.retarget(newModel, sourceMotion, sourceMotion.jointMotion, retargetMap, prioritySet, retargetScale, retargetInfo.getOptions(), true, null);
                newModel.getAnimationContext().setAnimation(ret.animation);
            });

            modelPreview.init(engine, modelInstance);
            modelPreview.resetView();
        }
    }

    private void setPaused(final boolean b)
    {
        motionPreview.setPaused(b);
    }

    public final boolean onEscape()
    {
        // Always false; MotionRetargetPreviewScreen.canClose returns this value.
        return false;
    }

    public void onExitScreen()
    {
        // Emptying both panes before destroyLater drops their model instances while the panel
        // still exists.
        modelPreview.init(engine, null);
        motionPreview.init(engine, null);
        screenManager.destroyLater(this);
    }

    private Model getModelInstanceModel()
    {
        final ModelInstance modelInstance = modelPreview.getModelInstance();
        return modelInstance != null ? modelInstance.getInternalModelIfLoaded() : null;
    }

    private Model getMotionModel()
    {
        // Null until the source pane has an instance whose model has finished loading; update and
        // the slider listener read the source clock through this.
        final ModelInstance modelInstance = motionPreview.getModelInstance();
        return modelInstance != null ? modelInstance.getInternalModelIfLoaded() : null;
    }

    @Override
    public void destroy(final IGLApi api)
    {
        // Releases both panes; the screen's destroy calls this.
        modelPreview.destroy(api);
        motionPreview.destroy(api);
    }

    public RetargetedMotionAsset getMotionRetarget()
    {
        return null;
    }
}
