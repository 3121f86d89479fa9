// Stand-in for the engine's com.ixledex.camera.VolumeManipulator: a camera orbiting a volume, driven by a
// gesture. It keeps its look-at matrix, volume and settings; with no pointer input it never moves by itself.
package com.ixledex.camera;

import com.ixledex.io.event.KeyListener;
import com.ixledex.io.event.MouseListener;
import com.ixledex.io.event.MouseMotionListener;
import com.ixledex.io.event.MouseWheelListener;
import com.ixledex.io.input.IInput;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.scene.SceneView;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

public class VolumeManipulator implements IActivableCamera
{
    /** Turns pointer input into camera moves. */
    public interface Gesture
    {
    }

    /** The gesture driven by a widget's key and mouse events. */
    public static class DefaultEventGesture implements Gesture, KeyListener, MouseListener, MouseMotionListener, MouseWheelListener
    {
        /** Lets the gesture read and switch the orthographic mode of the view. */
        public interface ProjectionController
        {
            boolean isOrtho();

            void setOrtho(boolean ortho);
        }

        private final IViewConfiguration configuration;
        private ProjectionController projectionController;
        private int view;

        public DefaultEventGesture(IViewConfiguration configuration)
        {
            this.configuration = configuration;
        }

        public IViewConfiguration getConfiguration()
        {
            return configuration;
        }

        public void setProjectionController(ProjectionController controller)
        {
            projectionController = controller;
        }

        public ProjectionController getProjectionController()
        {
            return projectionController;
        }

        /** Asks for one of the preset views (front, side, top...) by number. */
        public void view(int view)
        {
            this.view = view;
        }

        public int getView()
        {
            return view;
        }
    }

    /** A gesture whose mouse drag does one thing at a time. */
    public static class SimpleGesture implements Gesture
    {
        public enum Mode
        {
            MOVE, ZOOM, ROTATE
        }

        private final IViewConfiguration configuration;
        private Mode mode = Mode.ROTATE;

        public SimpleGesture(IViewConfiguration configuration)
        {
            this.configuration = configuration;
        }

        public IViewConfiguration getConfiguration()
        {
            return configuration;
        }

        public Mode getMode()
        {
            return mode;
        }

        public void setMode(Mode mode)
        {
            this.mode = mode;
        }
    }

    private final Mat4x4 lookAt = new Mat4x4();
    private SceneView sceneView;
    private IBoundable volume;
    private Gesture gesture;
    private boolean active = true;
    private boolean editing;
    private boolean mouseControlledInEdition;
    private boolean changed = true;
    private float zNear = 0.1f, zNearRatio = -1, zFar = 1000f, zFarRatio = -1;

    public void setSceneView(SceneView sceneView)
    {
        this.sceneView = sceneView;
    }

    public SceneView getSceneView()
    {
        return sceneView;
    }

    /** Sets the volume to orbit; true when it differs from the previous one. */
    public boolean setVolume(IBoundable volume)
    {
        if (this.volume == volume) return false;
        this.volume = volume;
        changed = true;
        return true;
    }

    public IBoundable getVolume()
    {
        return volume;
    }

    public void setGesture(Gesture gesture)
    {
        this.gesture = gesture;
    }

    public Gesture getGesture()
    {
        return gesture;
    }

    /** Listens to the polled input; the stand-in's input never moves the camera. */
    public void registerGesture(IInput input)
    {
    }

    @Override
    public void setActive(boolean active)
    {
        this.active = active;
    }

    public boolean isActive()
    {
        return active;
    }

    public boolean isEditing()
    {
        return editing;
    }

    /** Drops a move in progress. */
    public void discardEdition(IInput input)
    {
        editing = false;
    }

    public void setMouseControlledInEdition(boolean mouseControlled)
    {
        mouseControlledInEdition = mouseControlled;
    }

    public boolean isMouseControlledInEdition()
    {
        return mouseControlledInEdition;
    }

    public void setProjectionParameters(float zNear, float zNearRatio, float zFar, float zFarRatio)
    {
        this.zNear = zNear;
        this.zNearRatio = zNearRatio;
        this.zFar = zFar;
        this.zFarRatio = zFarRatio;
    }

    /** Places the camera to see the whole volume; with no geometry to measure it stays and reports false. */
    public boolean fitToFrustum()
    {
        return fitToFrustum(volume);
    }

    /** Keeps the view direction and moves the eye back from the bounds' centre until their sphere fits the field of view. */
    public boolean fitToFrustum(IBoundable bounds)
    {
        Box box = bounds == null ? null : Volumes.asBox(bounds.getVolume(VolumeOptions.axisAligned(VolumeType.BOX)));
        if (box == null) return false;
        Vec3 center = box.getCenter(new Vec3());
        float radius = Math.max(box.getSize(new Vec3()).magnitude() / 2, 0.01f);
        float fovY = sceneView == null ? 45f : sceneView.getProjection().getPerspective().getFovY();
        float distance = radius / (float) Math.sin(Math.toRadians(fovY) / 2);
        Vec3 eye = new Vec3().addScale(center, lookAt.getLookAtForward(new Vec3()), -distance);
        lookAt.setLookAt(eye, center, lookAt.getLookAtUp(new Vec3()));
        changed = true;
        return true;
    }

    /** Sets the clip planes of the scene view's perspective from the projection parameters. */
    public void adjustProjection()
    {
        if (sceneView == null) return;
        PerspectiveProjection perspective = sceneView.getProjection().getPerspective();
        perspective.setZNear(zNear);
        perspective.setZFar(zFar);
    }

    /** Keeps the view direction and the eye's distance to the volume's centre, and moves the eye so that centre is straight ahead. */
    public void moveToCenter()
    {
        Box box = volume == null ? null : Volumes.asBox(volume.getVolume(VolumeOptions.axisAligned(VolumeType.BOX)));
        if (box == null) return;
        Vec3 center = box.getCenter(new Vec3());
        float distance = Math.max(lookAt.getLookAtPosition(new Vec3()).distance(center), 0.01f);
        lookAt.setLookAt(new Vec3().addScale(center, lookAt.getLookAtForward(new Vec3()), -distance), center, lookAt.getLookAtUp(new Vec3()));
        changed = true;
    }

    public void reset()
    {
        lookAt.setIdentity();
        editing = false;
        changed = true;
    }

    /** True once after the look-at matrix changed. */
    public boolean hasChanged()
    {
        boolean c = changed;
        changed = false;
        return c;
    }

    @Override
    public void update(SceneView view, long deltaMillis)
    {
        sceneView = view;
    }

    @Override
    public Mat4x4 getLookAt(Mat4x4 dest)
    {
        dest.set(lookAt);
        return dest;
    }

    @Override
    public void setLookAt(Mat4x4 lookAt)
    {
        this.lookAt.set(lookAt);
        changed = true;
    }
}
