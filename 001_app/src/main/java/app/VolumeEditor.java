/*
 * Drives a single volume manipulator that frames a bounding volume and turns mouse and key
 * gestures into camera motion. Changing the volume or calling requestFit marks a fit as pending.
 * updateView applies the pending fit on the next frame and keeps retrying until it succeeds, then
 * advances the manipulator by the timer's elapsed time. renderView loads the resulting view, and
 * the projection too when that is enabled.
 */
package app;

import com.ixledex.camera.VolumeManipulator;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.scene.SceneView;
import com.ixledex.ui.widget.Widget;
import com.ixledex.visibility.IBoundable;

public final class VolumeEditor implements IDestroyable {

    @Bound
    private AppContext registry;

    @Bound
    private ViewConfig viewConfig;

    private final VolumeManipulator manipulator;
    private boolean useProjection;
    private boolean needsFit = true;

    private VolumeEditor(
            SceneApp sceneApp
    ) {
        // Registration runs before the gesture is built, so the gesture receives viewConfig as it
        // stands after registration.
        sceneApp.register(this);
        this.manipulator = new VolumeManipulator();
        manipulator.setGesture(new VolumeManipulator.DefaultEventGesture(viewConfig));
        manipulator.setMouseControlledInEdition(true);
    }

    private void attachListeners(
            Widget widget
    ) {
        // The cast relies on the gesture installed in the constructor still being a
        // DefaultEventGesture.
        VolumeManipulator.DefaultEventGesture gesture = ((VolumeManipulator.DefaultEventGesture) manipulator.getGesture());
        widget.addKeyListener(gesture);
        widget.addMouseListener(gesture);
        widget.addMouseMotionListener(gesture);
        widget.addMouseWheelListener(gesture);
    }

    private void setVolume(
            IBoundable volume
    ) {
        // needsFit is raised only when the manipulator's setVolume returns true.
        if (this.manipulator.setVolume(volume)) {
            this.needsFit = true;
        }
    }

    private IBoundable getVolume() {
        return manipulator.getVolume();
    }

    private VolumeManipulator.DefaultEventGesture getGesture() {
        return (VolumeManipulator.DefaultEventGesture) manipulator.getGesture();
    }

    private void updateView(
            SceneView sceneView
    ) {
        manipulator.setSceneView(sceneView);
        // A pending fit first resets the manipulator, so each attempt starts from a clean state.
        // While fitToFrustum fails, needsFit stays set and the projection is left unadjusted, so
        // the whole sequence repeats on the next frame.
        if (needsFit) {
            manipulator.reset();
            ((VolumeManipulator.DefaultEventGesture) manipulator.getGesture()).view(1);
            needsFit = !(manipulator.fitToFrustum());
            if (!needsFit) {
                manipulator.adjustProjection();
            }
        }
        manipulator.update(sceneView, registry.getTimer().getTimePassedMillis());
    }

    private void renderView(
            IGLApi glApi,
            SceneView sceneView
    ) {
        IGL gl = glApi.getGL();
        if (useProjection) {
            sceneView.getView().setProjection(gl);
        }
        RenderUtil.applyLookAt(gl, sceneView, manipulator);
    }

    @Override
    public final void destroy(
            IGLApi glApi
    ) {
        manipulator.setVolume(null);
    }

    private void requestFit() {
        needsFit = true;
    }

    private void setActive(boolean active) {
        manipulator.setActive(active);
    }

    private boolean isActive() {
        return manipulator.isActive();
    }

    private VolumeManipulator getManipulator() {
        return manipulator;
    }

    private boolean isUseProjection() {
        return useProjection;
    }

    private void setUseProjection(boolean useProjection) {
        this.useProjection = useProjection;
    }
}
