package app;

import com.ixledex.camera.VolumeManipulator;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.scene.SceneView;
import com.ixledex.ui.widget.Widget;
import com.ixledex.visibility.IBoundable;

/**
 * Drives a volume manipulator over a scene view and fits it to the volume
 * when requested.
 */
public final class VolumeEditor implements IDestroyable {

	@Bound
	private App context;

	@Bound
	private InputSource input;

	/**
	 * Manipulator to navigate.
	  */
	private final VolumeManipulator manipulator;

	/**
	 * When set, the view's projection is applied on render.
	 */
	private boolean projectionDirty;

	private boolean needsFit = true;

	/**
	 * Constructor.
	 */
	public VolumeEditor(App context) {
		// Injection must run before the gesture is built, since it reads the injected input.
		context.inject(this);
		manipulator = new VolumeManipulator();
		manipulator.setGesture(new VolumeManipulator.DefaultEventGesture(input));
		manipulator.setMouseControlledInEdition(true);
	}

	public void attachToWidget(Widget widget) {
		// The cast holds only while the gesture set in the constructor has not been replaced.
		VolumeManipulator.DefaultEventGesture gesture = (VolumeManipulator.DefaultEventGesture) manipulator.getGesture();
		widget.addKeyListener(gesture);
		widget.addMouseListener(gesture);
		widget.addMouseMotionListener(gesture);
		widget.addMouseWheelListener(gesture);
	}

	public void setVolume(IBoundable volume) {
		// Refits only when the manipulator reports the volume changed.
		if (manipulator.setVolume(volume)) {
			needsFit = true;
		}
	}

	private IBoundable getVolume() {
		return manipulator.getVolume();
	}

	public VolumeManipulator.DefaultEventGesture getGesture() {
		return (VolumeManipulator.DefaultEventGesture) manipulator.getGesture();
	}

	/**
	 * @param view
	 *            The window location and size, also has de Projection matrix
	 *            properties.
	 */
	public void update(SceneView view) {
		manipulator.setSceneView(view);
		if (needsFit) {
			manipulator.reset();
			// The fit is retried every update until fitToFrustum succeeds; the projection is
			// adjusted only after a successful fit.
			getGesture().view(1);
			needsFit = !manipulator.fitToFrustum();
			if (!needsFit) {
				manipulator.adjustProjection();
			}
		}
		manipulator.update(view, context.getTimer().getTimePassedMillis());
	}

	/**
	 * Applies the projection when marked and the manipulator to the view.
	 */
	public void render(IGLApi api, SceneView view) {
		IGL gl = api.getGL();
		// The flag is never cleared here, so once marked the projection is applied on every
		// render.
		if (projectionDirty) {
			view.getView().setProjection(gl);
		}
		CameraSetup.apply(gl, view, manipulator);
	}

	/**
	 * Releases the manipulated volume.
	 */
	@Override
	public void destroy(IGLApi api) {
		// Only the volume reference is dropped; no GL resources are released.
		manipulator.setVolume(null);
	}

	public void requestFit() {
		needsFit = true;
	}

	private void setActive(boolean active) {
		manipulator.setActive(active);
	}

	private boolean isActive() {
		return manipulator.isActive();
	}

	public VolumeManipulator getManipulator() {
		return manipulator;
	}

	private boolean isProjectionDirty() {
		return projectionDirty;
	}

	public void markProjectionDirty() {
		projectionDirty = true;
	}

}
