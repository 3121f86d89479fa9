/*
 * Keeps the camera controller of an editor view, picking a volume manipulator or a free camera
 * from the mode and rebuilding it lazily after a setter marks it dirty. update(view, delta) is the
 * main path. When dirty or when no camera exists, it reads the look-at from the current camera,
 * then creates or reuses the controller the mode needs and carries that look-at over. With no
 * look-at, it fits to or centers on the volume instead. It then activates and updates the camera
 * on every call and fixes the clipping planes. Pausing or deactivating discards any edit in
 * progress, and render hands the camera to CameraSetup.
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

/**
 * Manipulator for use on editor view.
 */
@SuppressWarnings("synthetic-access")
public final class CameraController implements IActivableCamera {

	/**
	 * Filled by context.inject(this) in the App constructor; setActive(false), setPaused(true) and
	 * attachToWidget read these.
	 */
	@Bound
	private App context;
	@Bound
	private InputSource input;

	/**
	 * Volume the camera is fitted to.
	 */
	private IBoundable volume;

	private boolean orthographic = false;

	/**
	 * Selects which controller type the next rebuild creates; changing it marks dirty so the
	 * switch happens on the next update.
	 */
	private ControlMode mode = ControlMode.VolumeManipulator;

	/**
	 * The manipulators are active, listen.
	 */
	private boolean active = true;

	/**
	 * Null until the first update builds it; reset sets it back to null so the next update builds
	 * a fresh controller.
	 */
	private IActivableCamera camera;

	/**
	 * Starts true so the first update builds a controller; cleared only at the end of the rebuild
	 * block.
	 */
	private boolean dirty = true;

	/**
	 * Temporarily suspends the camera.
	 */
	private boolean paused;

	/**
	 * Set by requestFit and consumed only while the camera is a VolumeManipulator; it stays set
	 * until a fit succeeds.
	 */
	private boolean fitOnNextUpdate;
	private boolean fitRequested;

	/**
	 * Created lazily by attachToWidget and handed to every manipulator built later, so the
	 * listeners already registered on a widget drive the new manipulator too.
	 */
	private VolumeManipulator.Gesture gesture;

	public CameraController(App context) {
		context.inject(this);
	}

	/**
	 * Deactivating first discards any edit on the old camera before it is dropped; the new camera
	 * is then fitted on its next update.
	 */
	public void reset() {
		setActive(false);
		camera = null;
		requestFit();
		markDirty();
	}

	public void attachToWidget(Widget widget) {
		if (gesture == null) {
			gesture = new VolumeManipulator.DefaultEventGesture(input);
		}
		// Only a DefaultEventGesture is wired to the widget; a gesture of another kind set through
		// setGesture is left unattached.
		if (!(gesture instanceof VolumeManipulator.DefaultEventGesture)) {
			return;
		}
		VolumeManipulator.DefaultEventGesture gesture = (VolumeManipulator.DefaultEventGesture) this.gesture;
		widget.addKeyListener(gesture);
		widget.addMouseListener(gesture);
		widget.addMouseMotionListener(gesture);
		widget.addMouseWheelListener(gesture);
	}

	public void setVolume(IBoundable volume) {
		// Reference comparison: passing the same volume again does not trigger a rebuild.
		if (this.volume != volume) {
			this.volume = volume;
			markDirty();
		}
	}

	public void setMode(ControlMode mode) {
		if (this.mode != mode) {
			this.mode = mode;
			markDirty();
		}
	}

	@Override
	public void setActive(boolean active) {
		if (this.active != active) {
			this.active = active;
			// Turning off discards a half-finished drag or pointer grab on the current camera;
			// turning on only sets the flag.
			if (!active) {
				discardEdition(context.getInputSystem());
			}
		}
	}

	private void markDirty() {
		this.dirty = true;
	}

	/**
	 * Same rule as the first line of update: a missing camera always counts as dirty.
	 */
	private boolean needsRebuild() {
		dirty |= (camera == null);
		return dirty;
	}

	public void setOrthographic(boolean orthographic) {
		if (this.orthographic != orthographic) {
			this.orthographic = orthographic;
			markDirty();
		}
	}

	public void setPaused(boolean paused) {
		if (this.paused != paused) {
			this.paused = paused;
			/**
			 * When pause is activated, always discard edition.
			 */
			if (this.paused) {
				discardEdition(context.getInputSystem());
			}
		}
	}

	private void discardEdition(IInput input) {
		// Does nothing when the camera is null or of neither known type.
		if (camera instanceof VolumeManipulator) {
			((VolumeManipulator) camera).discardEdition(input);
		} else if (camera instanceof FreeCamera) {
			((FreeCamera) camera).discardPointerControl(input);
		}
	}

	private boolean hasCamera() {
		return ((camera != null));
	}

	private boolean isVolumeManipulator() {
		return (camera instanceof VolumeManipulator);
	}

	private boolean isFreeCamera() {
		return (camera instanceof FreeCamera);
	}

	private boolean isInteracting() {
		// True while a manipulator edit or a free-camera pointer grab is in progress.
		if (((camera instanceof VolumeManipulator) && ((VolumeManipulator) camera).isEditing()) || ((camera instanceof FreeCamera) && ((FreeCamera) camera).isPointerControlled())) {
			return true;
		}
		return false;
	}

	/**
	 * Updates the projection ratio from the viewport.
	 */
	private void adjustRatio(SceneView view) {
		Viewport vp = view.getViewport();
		Projection projection = view.getProjection();
		// The height is clamped to at least 1, so an 800x0 viewport gives a ratio of 800 instead
		// of dividing by zero.
		float ratio = vp.width / (float) MathFunc.max(vp.height, 1);
		projection.getPerspective().setRatio(ratio);
		if (view.getProjection().isOrthographic()) {
			PerspectiveProjection persp = projection.getPerspective();
			// The vertical extent is kept and the horizontal one is rescaled: with a top of 5 and
			// a ratio of 1.5, the height is 10 and the width 15, giving bounds of ±7.5 by ±5.
			float top = view.getProjection().getOrthographic().getTop() * 2;
			float right = top * persp.getRatio();
			view.getProjection().setOrthographic(-right / 2, right / 2, -top / 2, top / 2, persp.getZNear(), persp.getZFar());
		}
	}

	@Override
	public void update(SceneView view, long delta) {
		dirty |= (camera == null);
		if (dirty) {
			Mat4x4 lookAt = new Mat4x4();
			// Read before the camera is replaced, so position and orientation carry across a mode
			// switch; with no camera this yields identity.
			getLookAt(lookAt);

			// Identity stands for "no previous view" (first build or after reset), so a camera
			// that really sits at identity is treated the same way.
			boolean lookAtValid = !lookAt.isIdentity();

			/**
			 * Detect the wanted controller and set properties to detected
			 * manipulator.
			 */
			switch (mode) {
			case VolumeManipulator:
				// An existing manipulator is reused so its state survives; a new one is built only
				// when the type differs.
				if (!(camera instanceof VolumeManipulator)) {
					VolumeManipulator manipulator;
					{
						manipulator = new VolumeManipulator();
						manipulator.setSceneView(view);
						manipulator.setMouseControlledInEdition(true);
						// Reusing the shared gesture keeps the widget's listeners connected; the
						// fallback gesture is not attached to any widget.
						if (gesture != null) {
							manipulator.setGesture(gesture);
						} else {
							manipulator.setGesture(new VolumeManipulator.DefaultEventGesture(input));
						}
					}
					camera = manipulator;
				}
				VolumeManipulator manipulator = (VolumeManipulator) camera;
				// Pushed on every rebuild so a volume changed through setVolume reaches the
				// manipulator.
				manipulator.setVolume(volume);
				if (lookAtValid) {
					manipulator.setLookAt(lookAt);
				} else {
					manipulator.fitToFrustum();
				}
				break;
			case FreeCamera:
				if (!(camera instanceof FreeCamera)) {
					FreeCamera freeCamera;
					{
						/**
						 * Create a new free camera controller
						 */
						freeCamera = new FreeCamera();
						freeCamera.setSpeed(5.0f);
					}
					camera = freeCamera;
				}
				FreeCamera freeCamera = (FreeCamera) camera;
				IMovable movable = freeCamera.getMovable();
				if (lookAtValid) {
					/**
					 * As all Camera classes are a expression of LookAt matrix
					 * too, set the calculated LookAt transform.
					 */
					freeCamera.setLookAt(lookAt);
				} else {
					/**
					 * Place the camera at the center of the volume with the
					 * default rotation.
					 */
					Box box = null;
					if (volume != null) {
						// Uses the axis-aligned box of the volume's visible bounds to find the
						// center.
						box = Volumes.asBox(volume.getVolume(VolumeOptions.axisAlignedVisible(VolumeType.BOX)));
					}
					Transform transform = new Transform();
					movable.getTransform(transform);
					if (box != null) {
						transform.setPosition(box.getCenter(new Vec3()));
					} else {
						transform.setPosition(null);
					}
					transform.setRotation(null);
					movable.setTransform(transform);
				}
				break;
			default:
				break;
			}

			boolean ortho = orthographic;

			// In orthographic mode the box matches what the perspective shows at the camera's
			// depth: with a translation z of -10, getPlaneSize(10) gives width w and height h, and
			// the box becomes ±w/2 by ±h/2.
			if (camera != null) {
				PerspectiveProjection persp = view.getProjection().getPerspective();
				OrthographicProjection ortogr = view.getProjection().getOrthographic();
				Projection projection = view.getProjection();
				if (ortho) {
					projection.getOrthographicMatrix();
					Vec3 front = camera.getLookAt(new Mat4x4()).getTranslationWorld(new Vec3());
					float dist = MathFunc.abs(front.z);
					Vec2 size = persp.getPlaneSize(dist);
					float left = size.x;
					float top = size.y;
					ortogr.set(-left / 2, left / 2, -top / 2, top / 2, persp.getZNear(), persp.getZFar());
					ortogr.setZoom(1.0f);
				} else {
					projection.getPerspectiveMatrix();
					ortogr.getZoom();
					camera.getLookAt(new Mat4x4()).getLookAtForward(new Vec3());
				}
			}

			// Cleared only after the whole rebuild, so a setter called during it still takes
			// effect next time.
			dirty = false;
		}

		/**
		 * Only update if is active and don't is paused.
		 */
		camera.setActive(active && !paused);
		/**
		 * Update the selected camera controller.
		 */
		camera.update(view, delta);
		/**
		 * If is a volume manipulator, then update special properties.
		 */
		if (camera instanceof VolumeManipulator) {
			VolumeManipulator manipulator = (VolumeManipulator) camera;
			/**
			 * Force fit the volume to view.
			 */
			if (fitOnNextUpdate) {
				// A fit that fails keeps the flag for a retry on the next update. A success with
				// fitRequested set keeps it for one more pass and clears fitRequested, and a
				// success otherwise ends fitting.
				fitOnNextUpdate = !manipulator.fitToFrustum() || fitRequested;
				fitRequested = false;
			}
			/**
			 * Fix the projection near and far clipping planes.
			 */
			manipulator.adjustProjection();
		} else {
			/**
			 * Fix the near and far clipping planes.
			 */
			view.getProjection().getPerspective().adjust(camera, volume, 0.90f, 0.01f, 1.1f, -1.0f);
		}
	}

	/**
	 * Applies the current camera to the view.
	 */
	public void render(IGLApi api, SceneView view) {
		// The camera is null here until update has run at least once.
		CameraSetup.apply(api.getGL(), view, camera);
	}

	@SuppressWarnings("unused")
	private void rebuildCamera(SceneView view) {
		// Performs the same rebuild as the start of update, but delegates the projection step to
		// applyProjection.
		dirty |= (camera == null);
		if (!dirty) {
			return;
		}

		Mat4x4 lookAt = new Mat4x4();
		getLookAt(lookAt);

		boolean lookAtValid = !lookAt.isIdentity();

		/**
		 * Detect the wanted controller and set properties to detected
		 * manipulator.
		 */
		switch (mode) {
		case VolumeManipulator:
			if (!(camera instanceof VolumeManipulator)) {
				VolumeManipulator manipulator;
				{
					manipulator = new VolumeManipulator();
					manipulator.setSceneView(view);
					manipulator.setMouseControlledInEdition(true);
					if (gesture != null) {
						manipulator.setGesture(gesture);
					} else {
						manipulator.setGesture(new VolumeManipulator.DefaultEventGesture(input));
					}
				}
				camera = manipulator;
			}
			VolumeManipulator manipulator = (VolumeManipulator) camera;
			manipulator.setVolume(volume);
			if (lookAtValid) {
				manipulator.setLookAt(lookAt);
			} else {
				manipulator.fitToFrustum();
			}
			break;
		case FreeCamera:
			if (!(camera instanceof FreeCamera)) {
				FreeCamera freeCamera;
				{
					/**
					 * Create a new free camera controller
					 */
					freeCamera = new FreeCamera();
					freeCamera.setSpeed(5.0f);
				}
				camera = freeCamera;
			}
			FreeCamera freeCamera = (FreeCamera) camera;
			IMovable movable = freeCamera.getMovable();
			if (lookAtValid) {
				/**
				 * As all Camera classes are a expression of LookAt matrix too,
				 * set the calculated LookAt transform.
				 */
				freeCamera.setLookAt(lookAt);
			} else {
				/**
				 * Place the camera at the center of the volume with the
				 * default rotation.
				 */
				Box box = null;
				if (volume != null) {
					box = Volumes.asBox(volume.getVolume(VolumeOptions.axisAlignedVisible(VolumeType.BOX)));
				}
				Transform transform = new Transform();
				movable.getTransform(transform);
				if (box != null) {
					transform.setPosition(box.getCenter(new Vec3()));
				} else {
					transform.setPosition(null);
				}
				transform.setRotation(null);
				movable.setTransform(transform);
			}
			break;
		default:
			break;
		}

		boolean ortho = orthographic;

		applyProjection(view, ortho);

		dirty = false;
	}

	private void applyProjection(SceneView view, boolean ortho) {
		// Without a camera there is no look-at to size the orthographic box from.
		if (camera == null) {
			return;
		}
		PerspectiveProjection persp = view.getProjection().getPerspective();
		OrthographicProjection ortogr = view.getProjection().getOrthographic();
		Projection projection = view.getProjection();
		if (ortho) {
			projection.getOrthographicMatrix();
			Vec3 front = camera.getLookAt(new Mat4x4()).getTranslationWorld(new Vec3());
			float dist = MathFunc.abs(front.z);
			Vec2 size = persp.getPlaneSize(dist);
			float left = size.x;
			float top = size.y;
			ortogr.set(-left / 2, left / 2, -top / 2, top / 2, persp.getZNear(), persp.getZFar());
			ortogr.setZoom(1.0f);
		} else {
			projection.getPerspectiveMatrix();
			ortogr.getZoom();
			camera.getLookAt(new Mat4x4()).getLookAtForward(new Vec3());
		}
	}

	/**
	 * Delegate to camera.
	 */
	@Override
	public Mat4x4 getLookAt(Mat4x4 store) {
		// Identity is the "no valid look-at" value that the rebuild checks for.
		if (camera == null) {
			store.setIdentity();
		} else {
			camera.getLookAt(store);
		}
		return store;
	}

	/**
	 * Delegate to camera.
	 */
	@Override
	public void setLookAt(Mat4x4 lookAt) {
		// Ignored before the first update builds a camera.
		if (camera == null) {
			return;
		}
		camera.setLookAt(lookAt);
	}

	/**
	 * Skips injection, so context and input remain unset.
	 */
	public CameraController() {
	}

	private IBoundable getVolume() {
		return volume;
	}

	private boolean isOrthographic() {
		return orthographic;
	}

	private ControlMode getMode() {
		return mode;
	}

	public boolean isActive() {
		return active;
	}

	private IActivableCamera getCamera() {
		return camera;
	}

	private boolean isPaused() {
		return paused;
	}

	/**
	 * Fit next update.
	 */
	public void requestFit() {
		// Only honored while the mode yields a VolumeManipulator; in free-camera mode the request
		// stays pending.
		fitOnNextUpdate = true;
	}

	/**
	 * Keeps fitting for one more update after the next successful fit.
	 */
	public void requestFitFrustum() {
		// Read and cleared only inside the fitOnNextUpdate branch of update, so on its own it
		// waits for requestFit.
		fitRequested = true;
	}

	private VolumeManipulator.Gesture getGesture() {
		return gesture;
	}

	/**
	 * Affects only manipulators built afterwards; an existing manipulator keeps its previous
	 * gesture.
	 */
	private void setGesture(VolumeManipulator.Gesture gesture) {
		this.gesture = gesture;
	}

	public static enum ControlMode {
		VolumeManipulator, FreeCamera;
	}

}
