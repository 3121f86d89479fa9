/*
 * Switches between two camera kinds, a volume manipulator and a free camera, behind one
 * IActivableCamera face. Setters for mode, volume and the orthographic flag only raise the dirty
 * flag. The next update then builds or reuses the matching camera and hands over the previous
 * look-at matrix, or, when there is none, fits the volume or centres on it; it then sizes the
 * projection and clears the flag. Every update after that forwards activation and the frame to the
 * current camera, then refits it or adjusts the projection. The camera stays null until the first
 * update, so getLookAt yields identity before then.
 */
package app;

import com.ixledex.camera.IActivableCamera;
import com.ixledex.camera.OrthographicProjection;
import com.ixledex.camera.PerspectiveProjection;
import com.ixledex.camera.Projection;
import com.ixledex.camera.Viewport;
import com.ixledex.camera.VolumeManipulator;
import com.ixledex.gamekit.util.FreeCamera;
import com.ixledex.gamekit.util.IMovable;
import com.ixledex.io.input.IInput;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.SceneView;
import com.ixledex.ui.widget.Widget;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

public final class CameraSwitcher implements IActivableCamera {

    @Bound
    private AppContext registry;

    @Bound
    private ViewConfig viewConfig;

    /**
     * Bounds that the volume manipulator frames and that the free camera is centred on; may be
     * null.
     */
    private IBoundable volume;
    private boolean orthographic = false;
    /**
     * One of the Mode constants; a change only takes effect at the next update.
     */
    private int mode = Mode.VOLUME;
    private boolean active = true;
    /**
     * Current camera, replaced only when the mode asks for a different kind; null before the first
     * update and after reset.
     */
    private IActivableCamera camera;
    /**
     * Set by every state change and forced on while camera is null; update and refresh rebuild the
     * camera and then clear it.
     */
    private boolean dirty = true;
    /**
     * Combined with active on each frame: the camera is active only when active is true and this
     * is false.
     */
    private boolean suspended;
    /**
     * Asks update to fit the volume manipulator to the frustum again; stays set while the fit
     * reports failure.
     */
    private boolean refit;
    /**
     * Keeps refit set for one extra frame after a fit attempt, then is cleared.
     */
    private boolean pendingFit;
    /**
     * Gesture handed to each new volume manipulator and registered on widgets; when null, a
     * default one is made on demand.
     */
    private VolumeManipulator.Gesture gesture;

    private CameraSwitcher(
            SceneApp sceneApp
    ) {
        sceneApp.register(this);
    }

    /**
     * Drops the camera and marks both dirty and refit, so the next update builds a fresh camera
     * and fits it; deactivating first ends any edit on the old camera.
     */
    private void reset() {
        this.setActive(false);
        camera = null;
        refit = true;
        dirty = true;
    }

    /**
     * Creates the default gesture if none is set, so the widget and any volume manipulator built
     * later share one instance. Only a DefaultEventGesture is registered for key, mouse, motion
     * and wheel events; a gesture of another type is left unattached.
     */
    private void attachListeners(
            Widget widget
    ) {
        if (gesture == null) {
            gesture = new VolumeManipulator.DefaultEventGesture(viewConfig);
        }
        if (gesture instanceof VolumeManipulator.DefaultEventGesture) {
            VolumeManipulator.DefaultEventGesture g = ((VolumeManipulator.DefaultEventGesture) gesture);
            widget.addKeyListener(g);
            widget.addMouseListener(g);
            widget.addMouseMotionListener(g);
            widget.addMouseWheelListener(g);
        }
    }

    /**
     * Identity comparison: passing the same object again does not mark the camera dirty.
     */
    private void setVolume(
            IBoundable value
    ) {
        if (volume != value) {
            volume = value;
            dirty = true;
        }
    }

    private void setMode(int value) {
        if (mode != value) {
            mode = value;
            dirty = true;
        }
    }

    // Kinds of camera the switcher can create.
    public static final class Mode {
        /**
         * Plain int constants; update and refresh switch on these two values.
         */
        public static final int VOLUME = 1, FREE = 2;
        private static final int[] ALL_MODES = { VOLUME, FREE };
        private Mode(String s, int v) {}

        /**
         * Returns a copy so callers cannot alter the shared array.
         */
        public static int[] values() {
            return ALL_MODES.clone();
        }
    }

    /**
     * Turning the switcher off also ends any edit or pointer control in progress, using the input
     * from the registry. Turning it on does nothing more until the next update passes the flag to
     * the camera.
     */
    @Override
    public final void setActive(
            boolean value
    ) {
        if (active != value) {
            active = value;
            if (! value) {
                discardEdition(registry.getInput());
            }
        }
    }

    private void markDirty() {
        dirty = true;
    }

    /**
     * Reports true while no camera exists even if nothing was changed, and keeps that result in
     * dirty.
     */
    private boolean needsUpdate() {
        dirty |= camera == null;
        return dirty;
    }

    private void setOrthographicMode(
            boolean ortho
    ) {
        if (orthographic != ortho) {
            orthographic = ortho;
            dirty = true;
        }
    }

    /**
     * Suspending ends any edit in progress just as deactivation does; resuming leaves the camera
     * to be reactivated by the next update.
     */
    private void setSuspended(
            boolean value
    ) {
        if (suspended != value) {
            suspended = value;
            if (suspended) {
                discardEdition(registry.getInput());
            }
        }
    }

    /**
     * Dispatches on the camera's kind: a volume manipulator discards its edit, a free camera
     * releases pointer control, and with no camera nothing happens.
     */
    private void discardEdition(
            IInput input
    ) {
        IActivableCamera cam;
        if ((cam = camera) instanceof VolumeManipulator) {
            ((VolumeManipulator) cam).discardEdition(input);
            return;
        }
        if (cam instanceof FreeCamera) {
            ((FreeCamera) cam).discardPointerControl(input);
        }
    }

    private boolean hasCamera() {
        return camera != null;
    }

    private boolean isVolumeMode() {
        return camera instanceof VolumeManipulator;
    }

    private boolean isFreeMode() {
        return camera instanceof FreeCamera;
    }

    public final boolean isActive() {
        return active;
    }

    /**
     * True while the current camera is busy with user input, meaning an edit on the volume
     * manipulator or pointer control on the free camera; false with no camera.
     */
    private boolean isEditing() {
        return (camera instanceof VolumeManipulator) && ((VolumeManipulator) camera).isEditing()
                || (camera instanceof FreeCamera) && ((FreeCamera) camera).isPointerControlled();
    }

    /**
     * Sets the perspective aspect ratio from the viewport. When the projection is orthographic, it
     * also widens the orthographic box to the same ratio while keeping its height.
     */
    private void fitProjectionRatio(
            SceneView sceneView
    ) {
        Viewport vp = sceneView.getViewport();
        Projection projection = sceneView.getProjection();
        // The height is clamped to at least 1 to avoid division by zero; an 800 by 600 viewport
        // gives 1.333, and a zero-height one gives the width itself.
        float ratio = ((float) vp.width / MathFunc.max(vp.height, 1));
        PerspectiveProjection persp = projection.getPerspective();
        persp.setRatio(ratio);
        if (sceneView.getProjection().isOrthographic()) {
            // The height is twice the current top; with top 5 and ratio 1.333 the box becomes
            // ±6.67 by ±5, using the perspective near and far planes.
            float h = sceneView.getProjection().getOrthographic().getTop() * 2;
            float w = h * persp.getRatio();
            sceneView.getProjection().setOrthographic(-w / 2, w / 2, -h / 2, h / 2,
                    persp.getZNear(), persp.getZFar());
        }
    }

    /**
     * Per-frame entry point: rebuilds the camera when dirty, then always forwards activation and
     * the frame to it. Rebuilding runs first so that the camera exists by the time it is used.
     */
    @Override
    public final void update(
            SceneView sceneView,
            long delta
    ) {
        dirty |= this.camera == null;
        if (this.dirty) {
            // apply mode changes
            Mat4x4 transform = new Mat4x4();
            // Captured before any camera is swapped, so the new camera can take over the old view;
            // with no camera this is identity.
            this.getLookAt(transform);
            // An identity matrix counts as no view at all, so a camera actually sitting at
            // identity is also refitted or recentred.
            boolean transformed = !transform.isIdentity();
            switch (mode) {
                case Mode.VOLUME:
                    // An existing volume manipulator is kept, so only its volume and view are
                    // refreshed.
                    if (! (this.camera instanceof VolumeManipulator)) {
                        VolumeManipulator newManipulator;
                        (newManipulator = new VolumeManipulator()).setSceneView(sceneView);
                        newManipulator.setMouseControlledInEdition(true);
                        // Reuses the shared gesture when set, so listeners already attached to a
                        // widget keep driving this manipulator.
                        if (this.gesture != null) {
                            newManipulator.setGesture(this.gesture);
                        } else {
                            newManipulator.setGesture(new VolumeManipulator.DefaultEventGesture(this.viewConfig));
                        }
                        this.camera = newManipulator;
                    }
                    VolumeManipulator volumeManipulator;
                    (volumeManipulator = (VolumeManipulator) this.camera).setVolume(this.volume);
                    // A carried-over view wins; otherwise the manipulator frames the volume.
                    if (transformed) {
                        volumeManipulator.setLookAt(transform);
                    } else {
                        volumeManipulator.fitToFrustum();
                    }
                    break;
                case Mode.FREE:
                    if (! (this.camera instanceof FreeCamera)) {
                        FreeCamera newFreeCamera;
                        (newFreeCamera = new FreeCamera()).setSpeed(5f);
                        this.camera = newFreeCamera;
                    }
                    FreeCamera freeCamera;
                    IMovable movable = (freeCamera = (FreeCamera) this.camera).getMovable();
                    if (transformed) {
                        freeCamera.setLookAt(transform);
                    } else {
                        // place the free camera at the volume center and reset its rotation
                        Box bounds = null;
                        // The bounds are the visible axis-aligned box of the volume; with no
                        // volume the position is passed as null.
                        if (this.volume != null) {
                            bounds = Volumes.asBox(this.volume.getVolume(VolumeOptions.axisAlignedVisible(VolumeType.BOX)));
                        }
                        Transform t = new Transform();
                        movable.getTransform(t);
                        if (bounds != null) {
                            t.setPosition(bounds.getCenter(new Vec3()));
                        } else {
                            t.setPosition(null);
                        }
                        t.setRotation(null);
                        movable.setTransform(t);
                    }
                    break;
            }
            // Orthographic mode derives its box from the perspective: the plane size at the
            // camera's distance along z, halved to give symmetric bounds.
            boolean orthographic = this.orthographic;
            IActivableCamera acam;
            if ((acam = this.camera) != null) {
                PerspectiveProjection persp = sceneView.getProjection().getPerspective();
                OrthographicProjection ortho = sceneView.getProjection().getOrthographic();
                Projection projection = sceneView.getProjection();
                if (orthographic) {
                    projection.getOrthographicMatrix();
                    // The distance is the absolute z of the camera's world translation, so a
                    // camera at -z and one at +z give the same box.
                    float dist = MathFunc.abs(acam.getLookAt(new Mat4x4()).getTranslationWorld(new Vec3()).z);
                    Vec2 pm = persp.getPlaneSize(dist);
                    float w = pm.x;
                    float h = pm.y;
                    // A 4 by 3 plane becomes left -2, right 2, bottom -1.5, top 1.5; zoom is reset
                    // to 1 so the box is used as set.
                    w = w / 2;
                    h = h / 2;
                    ortho.set(-w, w, -h, h, persp.getZNear(), persp.getZFar());
                    ortho.setZoom(1);
                } else {
                    projection.getPerspectiveMatrix();
                    ortho.getZoom();
                    acam.getLookAt(new Mat4x4()).getLookAtForward(new Vec3());
                }
            }
            // Cleared after the rebuild, so later frames skip it until a setter marks the state
            // again.
            this.dirty = false;
        }
        IActivableCamera cam = this.camera;
        // Re-applied on every frame, so changes to active or suspended reach the camera without a
        // rebuild.
        cam.setActive(active && !suspended);
        cam.update(sceneView, delta);
        if (this.camera instanceof VolumeManipulator) {
            VolumeManipulator manipulator = (VolumeManipulator) cam;
            if (this.refit) {
                // Refit stays set while the fit fails, and for one more frame when pendingFit is
                // set. For example, a successful fit with pendingFit true leaves refit true, and
                // the next successful fit clears it.
                this.refit = !manipulator.fitToFrustum() || pendingFit;
                pendingFit = false;
            }
            manipulator.adjustProjection();
        } else {
            // other cameras: adjust the perspective to the camera and the volume
            sceneView.getProjection().getPerspective().adjust(cam, volume,
                    0.9f, .01f, 1.1f, -1);
        }
    }

    private void renderCamera(
            IGLApi glApi,
            SceneView sceneView
    ) {
        // Uses the camera that update built, so this is called after update.
        RenderUtil.applyLookAt(glApi.getGL(), sceneView, this.camera);
    }

    /**
     * Runs the same rebuild as update, when dirty or when no camera exists, but without forwarding
     * activation or the frame to the camera.
     */
    private void refresh(
            SceneView sceneView
    ) {
        dirty |= this.camera == null;
        if (! dirty) {
            return;
        }
        Mat4x4 lookAt = new Mat4x4();
        getLookAt(lookAt);
        boolean transformed = !lookAt.isIdentity();
        switch (mode) {
            case Mode.VOLUME:
                if (! (this.camera instanceof VolumeManipulator)) {
                    VolumeManipulator newManipulator;
                    (newManipulator = new VolumeManipulator()).setSceneView(sceneView);
                    newManipulator.setMouseControlledInEdition(true);
                    if (this.gesture != null) {
                        newManipulator.setGesture(this.gesture);
                    } else {
                        newManipulator.setGesture(new VolumeManipulator.DefaultEventGesture(this.viewConfig));
                    }
                    this.camera = newManipulator;
                }
                VolumeManipulator volumeManipulator;
                (volumeManipulator = (VolumeManipulator) this.camera).setVolume(this.volume);
                if (transformed) {
                    volumeManipulator.setLookAt(lookAt);
                } else {
                    volumeManipulator.fitToFrustum();
                }
                break;
            case Mode.FREE:
                if (! (this.camera instanceof FreeCamera)) {
                    FreeCamera newFreeCamera;
                    (newFreeCamera = new FreeCamera()).setSpeed(5f);
                    this.camera = newFreeCamera;
                }
                FreeCamera freeCamera;
                IMovable movable = (freeCamera = (FreeCamera) this.camera).getMovable();
                if (transformed) {
                    freeCamera.setLookAt(lookAt);
                } else {
                    Box bounds = null;
                    if (this.volume != null) {
                        bounds = Volumes.asBox(this.volume.getVolume(VolumeOptions.axisAlignedVisible(VolumeType.BOX)));
                    }
                    Transform t = new Transform();
                    movable.getTransform(t);
                    if (bounds != null) {
                        t.setPosition(bounds.getCenter(new Vec3()));
                    } else {
                        t.setPosition(null);
                    }
                    t.setRotation(null);
                    movable.setTransform(t);
                }
                break;
        }
        boolean orthographic = this.orthographic;
        IActivableCamera cam;
        if ((cam = this.camera) != null) {
            PerspectiveProjection persp = sceneView.getProjection().getPerspective();
            OrthographicProjection ortho = sceneView.getProjection().getOrthographic();
            Projection projection = sceneView.getProjection();
            if (orthographic) {
                projection.getOrthographicMatrix();
                float dist = MathFunc.abs(cam.getLookAt(new Mat4x4()).getTranslationWorld(new Vec3()).z);
                Vec2 pm = persp.getPlaneSize(dist);
                float w = pm.x;
                float h = pm.y;
                w = w / 2;
                h = h / 2;
                ortho.set(-w, w, -h, h, persp.getZNear(), persp.getZFar());
                ortho.setZoom(1);
            } else {
                projection.getPerspectiveMatrix();
                ortho.getZoom();
                cam.getLookAt(new Mat4x4()).getLookAtForward(new Vec3());
            }
        }
        this.dirty = false;
    }

    /**
     * Sizes the projection for the current camera as update does after a rebuild, but uses the
     * orthographic flag passed in instead of the stored one; does nothing without a camera.
     */
    private void applyProjection(
            SceneView sceneView,
            boolean orthographic
    ) {
        IActivableCamera cam;
        if ((cam = this.camera) == null) {
            return;
        }
        PerspectiveProjection persp = sceneView.getProjection().getPerspective();
        OrthographicProjection ortho = sceneView.getProjection().getOrthographic();
        Projection projection = sceneView.getProjection();
        if (orthographic) {
            projection.getOrthographicMatrix();
            float dist = MathFunc.abs(cam.getLookAt(new Mat4x4()).getTranslationWorld(new Vec3()).z);
            Vec2 pm = persp.getPlaneSize(dist);
            float w = pm.x;
            float h = pm.y;
            w = w / 2;
            h = h / 2;
            ortho.set(-w, w, -h, h, persp.getZNear(), persp.getZFar());
            ortho.setZoom(1);
        } else {
            projection.getPerspectiveMatrix();
            ortho.getZoom();
            cam.getLookAt(new Mat4x4()).getLookAtForward(new Vec3());
        }
    }

    /**
     * Fills and returns the caller's matrix; yields identity before the first update, which update
     * itself reads as no view to carry over.
     */
    @Override
    public final Mat4x4 getLookAt(
            Mat4x4 out
    ) {
        IActivableCamera cam;
        if ((cam = this.camera) == null) {
            out.setIdentity();
        } else {
            cam.getLookAt(out);
        }
        return out;
    }

    /**
     * Ignored while no camera exists, so a view set before the first update is not kept.
     */
    @Override
    public final void setLookAt(
            Mat4x4 lookAt
    ) {
        IActivableCamera cam;
        if ((cam = this.camera) != null) {
            cam.setLookAt(lookAt);
        }
    }

    private IBoundable getVolume() {
        return volume;
    }

    private boolean isOrthographicMode() {
        return orthographic;
    }

    private int getMode() {
        return mode;
    }

    private IActivableCamera getCamera() {
        return camera;
    }

    private boolean isSuspended() {
        return suspended;
    }

    public CameraSwitcher() {
    }

    /**
     * Requests a fit of the volume manipulator on a later update; has no effect while a free
     * camera is current.
     */
    private void setRefit(
            boolean value
    ) {
        refit = value;
    }

    /**
     * Read only while refit is set; forces one additional fit attempt after the next one, even if
     * that one succeeds.
     */
    private void setPendingFit(
            boolean pendingFit
    ) {
        this.pendingFit = pendingFit;
    }

    private VolumeManipulator.Gesture getGesture() {
        return gesture;
    }

    /**
     * Takes effect for volume manipulators created afterwards; an existing manipulator keeps its
     * gesture, and widgets already wired keep the old listeners.
     */
    private void setGesture(
            VolumeManipulator.Gesture value
    ) {
        gesture = value;
    }
}
