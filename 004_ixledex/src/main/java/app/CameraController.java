/*
 * Keeps the scene camera in step with the view settings and rebuilds it lazily whenever it is
 * marked dirty. The volume, mode and ortho setters raise the dirty flag only when the value
 * actually changes. update then calls updateCamera, which creates or reuses a VolumeManipulator or
 * FreeCamera to match the mode, seeds its look-at and sizes the projection. Deactivating or
 * suspending discards any edit or pointer control in progress on the current camera. A fit request
 * is held until a VolumeManipulator fit succeeds during update.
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

public final class CameraController implements IActivableCamera {

	@Bound private AppContext context;
	@Bound private ViewConfiguration settings;
	
	private IBoundable volume;
	private boolean orthoView = false;
	
	private CameraMode mode = CameraMode.VolumeManipulator;
	/**
	 * dirty starts true so the first update builds a camera, while fitPending and refitRequested
	 * drive the fit retry logic in update.
	 */
	private boolean active = true, dirty = true, suspended, fitPending, refitRequested;
	
	private IActivableCamera camera;
	private VolumeManipulator.Gesture gesture;
	
	public enum CameraMode {
		VolumeManipulator,
		FreeCamera
	}
	
	public CameraController(AppContext context) {
		context.inject(this);
	}
	
	public CameraController() {}
	
	/**
	 * Deactivates before dropping the camera, so an edit in progress is discarded while the old
	 * camera is still reachable. The next update then rebuilds the camera and fits it.
	 */
	public final void reset() {
		setActive(false);
		camera = null;
		fitPending = true;
		dirty = true;
	}
	
	/**
	 * Wires input only when the gesture is a DefaultEventGesture, so a custom gesture set through
	 * setGesture gets no listeners here. updateCamera later hands this same gesture instance to
	 * any new VolumeManipulator, which keeps these listeners connected across rebuilds.
	 */
	public final void attachListeners(Widget inputComp) {
		if (gesture == null)
			gesture = new VolumeManipulator.DefaultEventGesture(settings);
		
		if (gesture instanceof VolumeManipulator.DefaultEventGesture) {
			VolumeManipulator.DefaultEventGesture listener = (VolumeManipulator.DefaultEventGesture) gesture;
			
			inputComp.addKeyListener(listener);
			inputComp.addMouseListener(listener);
			inputComp.addMouseMotionListener(listener);
			inputComp.addMouseWheelListener(listener);
		}
	}
	
	public final void setVolume(IBoundable volume) {
		if (this.volume != volume) {
			this.volume = volume;
			dirty = true;
		}
	}
	private IBoundable getVolume() {
		return volume;
	}

	private boolean isOrthoView() {
		return orthoView;
	}
	
	public final void setMode(CameraMode mode) {
		if (this.mode != mode) {
			this.mode = mode;
			dirty = true;
		}
	}
	private CameraMode getMode() {
		return mode;
	}

	public final boolean isActive() {
		return active;
	}
	/**
	 * Only a change from true to false discards editing, and setting the same value again does
	 * nothing.
	 */
	@Override
	public final void setActive(boolean active) {
		if (this.active != active) {
			this.active = active;
			
			if (active == false)
				discardEdition(context.getInput());
		}
	}
	
	public final IActivableCamera getCamera() {
		return camera;
	}
	
	public final void markDirty() {
		this.dirty = true;
	}
	
	/**
	 * A missing camera forces the flag on, so callers never see a clean state until updateCamera
	 * has built a camera.
	 */
	public final boolean isDirty() {
		dirty |= !hasCamera();
		return dirty;
	}

	public final void setOrthoView(boolean orthoView) {
		if (this.orthoView != orthoView) {
			this.orthoView = orthoView;
			dirty = true;
		}
	}
	
	public final boolean isSuspended() {
		return suspended;
	}
	
	public final void setSuspended(boolean suspended) {
		if (this.suspended != suspended) {
			this.suspended = suspended;

			if (suspended)
				discardEdition(context.getInput());
		}
	}
	
	public final void requestFit() {
		fitPending = true;
	}
	
	public final void requestRefit() {
		refitRequested = true;
	}
	
	private void discardEdition(IInput input) {
		IActivableCamera cam = camera;
		
		if (cam instanceof VolumeManipulator) {
			((VolumeManipulator) cam).discardEdition(input);
		} else if (cam instanceof FreeCamera) {
			((FreeCamera) cam).discardPointerControl(input);
		}
	}
	
	private boolean hasCamera() {
		if (camera != null)
			return true;
		
		return false;
	}
	public final boolean isUsingVolumeManipulator() {
		return camera instanceof VolumeManipulator;
	}
	public final boolean isUsingFreeCamera() {
		return camera instanceof FreeCamera;
	}
	/**
	 * True while the manipulator is editing or the free camera holds the pointer. It is false when
	 * there is no camera.
	 */
	public final boolean isEditing() {
		if (camera instanceof VolumeManipulator && ((VolumeManipulator) camera).isEditing() ||
			camera instanceof FreeCamera && ((FreeCamera) camera).isPointerControlled())
			return true;
		
		return false;
	}

	private VolumeManipulator.Gesture getGesture() {
		return gesture;
	}
	public final void setGesture(VolumeManipulator.Gesture gesture) {
		this.gesture = gesture;
	}

	@SuppressWarnings("unused")
	private void adjustRatio(SceneView sceneView) {
		Viewport vp = sceneView.getViewport();
		Projection proj = sceneView.getProjection();
		float ratio = (float) vp.width / MathFunc.max(vp.height, 1);
		proj.getPerspective().setRatio(ratio);
		
		if (sceneView.getProjection().isOrthographic()) {
			PerspectiveProjection ppersp = proj.getPerspective();
			float screenWorldHeight = sceneView.getProjection().getOrthographic().getTop() * 2;
			float screenWorldWidth = screenWorldHeight * ppersp.getRatio();
			sceneView.getProjection().setOrthographic(-screenWorldWidth / 2, screenWorldWidth / 2, -screenWorldHeight / 2,
					screenWorldHeight / 2, ppersp.getZNear(), ppersp.getZFar());
		}
	}
	
	/**
	 * camRef is never null here because isDirty forces updateCamera to build a camera whenever
	 * none exists.
	 */
	@Override
	public final void update(SceneView sceneView, long eventFrequency) {
		// Update the local camera with the lookAt matrix
		updateCamera(sceneView, null);

		// Update the camera and its projection
		IActivableCamera camRef = camera;
		// The camera runs only when the controller is both active and not suspended.
		camRef.setActive(active && suspended == false);
		camRef.update(sceneView, eventFrequency);
		
		if (camRef instanceof VolumeManipulator) {
			VolumeManipulator vm = (VolumeManipulator) camRef;
			
			if (fitPending) {
				// fitPending clears only when fitToFrustum succeeds and no refit was requested.
				// For example, a successful fit with refitRequested true keeps fitPending and
				// consumes the request, so the next frame fits again.
				fitPending = !(vm.fitToFrustum() == true && refitRequested == false);
				refitRequested = false;
			}
			
			vm.adjustProjection();
		} else {
			sceneView.getProjection().getPerspective().adjust(camRef, volume, 0.9f, 0.01f, 1.1f, -1);
		}
	}

	public final void renderView(IGLApi api, SceneView sceneView) {
		SceneUtils.applyCamera(api.getGL(), sceneView, camera);
	}
	
	/**
	 * Returns at once unless dirty. A null or zero-trace refLookAt is replaced by the current
	 * look-at, which is the identity when no camera exists. An identity look-at counts as no
	 * reference view, so the manipulator fits to the frustum and the free camera is recentred
	 * instead.
	 */
	public final void updateCamera(SceneView sceneView, Mat4x4 refLookAt) {
		if (isDirty() == false)
			return;

		if (refLookAt == null || refLookAt.trace() == 0)
			getLookAt(refLookAt = new Mat4x4());

		boolean refLookAtUsed = !refLookAt.isIdentity();
		switch (mode) {
		case VolumeManipulator: {
			// A new manipulator is built only when the camera is not already one, so switching
			// back from FreeCamera creates a fresh instance while repeated dirty updates reuse the
			// existing one.
			if (!(camera instanceof VolumeManipulator)) {
				VolumeManipulator vm = new VolumeManipulator();
				vm.setSceneView(sceneView);
				vm.setMouseControlledInEdition(true);

				if (gesture != null)
					vm.setGesture(gesture);
				else
					vm.setGesture(new VolumeManipulator.DefaultEventGesture(settings));

				camera = vm;
			}

			VolumeManipulator vm = (VolumeManipulator) camera;
			vm.setVolume(volume);

			if (refLookAtUsed) {
				vm.setLookAt(refLookAt);
			} else {
				vm.fitToFrustum();
			}
			break;
		}
		case FreeCamera: {
			if (!(camera instanceof FreeCamera)) {
				FreeCamera fc = new FreeCamera();
				fc.setSpeed(5);

				camera = fc;
			}

			FreeCamera fc = (FreeCamera) camera;
			IMovable fcmov = fc.getMovable();

			if (refLookAtUsed) {
				fc.setLookAt(refLookAt);
			} else {
				// With no reference view, the free camera is moved to the centre of the volume's
				// axis-aligned visible box, or given a null position when there is no volume, and
				// its rotation is passed null.
				Box box = null;

				if (volume != null)
					box = Volumes.asBox(volume.getVolume(
							VolumeOptions.axisAlignedVisible(VolumeType.BOX)));

				Transform t = new Transform();

				fcmov.getTransform(t);

				if (box != null) {
					t.setPosition(box.getCenter(new Vec3()));
				} else {
					t.setPosition(null);
				}

				t.setRotation(null);
				fcmov.setTransform(t);
			}
			break;
		}
		}

		updateProjection(sceneView, orthoView);
		// Dirty is cleared last, so an exception above leaves the camera marked for another
		// rebuild.
		dirty = false;
	}

	/**
	 * In ortho mode the orthographic bounds take the perspective plane size at the camera
	 * distance, which is the absolute z of the look-at translation. For example, an 8 by 6 plane
	 * gives bounds of -4..4 by -3..3, using the perspective near and far planes, with zoom reset
	 * to 1.
	 */
	public final void updateProjection(SceneView sceneView, boolean ortho) {
		IActivableCamera camRef = camera;

		if (camRef == null)
			return;

		PerspectiveProjection perspProj = sceneView.getProjection().getPerspective();
		OrthographicProjection orthoProj = sceneView.getProjection().getOrthographic();
		Projection proj = sceneView.getProjection();

		if (ortho) {
			// Size the ortho projection to the perspective plane at the camera distance
			proj.getOrthographicMatrix();

			Vec2 plane = perspProj
					.getPlaneSize(MathFunc.abs(camRef.getLookAt(new Mat4x4()).getTranslationWorld(new Vec3()).z));
			float w = plane.x;
			float h = plane.y;

			orthoProj.set(-w / 2, w / 2, -h / 2, h / 2, perspProj.getZNear(), perspProj.getZFar());

			orthoProj.setZoom(1);
		} else {
			proj.getPerspectiveMatrix();

			orthoProj.getZoom();
			camRef.getLookAt(new Mat4x4()).getLookAtForward(new Vec3());
		}
	}
	
	@Override
	public final Mat4x4 getLookAt(Mat4x4 matrix) {
		IActivableCamera camRef = camera;
		
		if (camRef == null) {
			matrix.setIdentity();
		} else {
			camRef.getLookAt(matrix);
		}
		
		return matrix;
	}

	@Override
	public final void setLookAt(Mat4x4 lookAt) {
		IActivableCamera camRef = camera;
		
		if (camRef != null)
			camRef.setLookAt(lookAt);
	}
}
