/*
 * Drives the editor viewport camera. A CameraController holds the navigable camera, and an
 * override camera set from outside takes precedence in every query that goes through
 * getActiveCamera. Each update stores the scene view and rebuilds the managed camera from the
 * world model when it is marked dirty. It then picks the gesture mode from the owning screen's
 * panel index, advances the active camera and pins the near and far planes. Settings events and
 * refreshCamera only mark the manager dirty, so their effect appears at the next update. An
 * override stays installed until CameraOverrideHandler.isActive is next called, which clears it.
 */
package ixledex.editor.ui.screen.editor;

import app.AppContext;
import app.CameraController;
import app.Bound;
import app.ProjectPanels;
import app.ViewConfiguration;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.EditorEventDispatcher;
import ixledex.editor.EditorSettings;

import com.ixledex.camera.ICamera;
import com.ixledex.camera.PerspectiveProjection;
import com.ixledex.camera.Projection;
import com.ixledex.camera.Viewport;
import com.ixledex.camera.VolumeManipulator;
import com.ixledex.io.log.Check;
import com.ixledex.math.Color4b;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.memory.LocalMemory;
import com.ixledex.model.util.Utils;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.shape.ShapeRenderer;
import com.ixledex.scene.SceneView;
import com.ixledex.shape.IShapeRepresentation;
import com.ixledex.shape.geometry.Box;
import com.ixledex.shape.geometry.Cone;
import com.ixledex.shape.geometry.Lines;
import com.ixledex.shape.geometry.Quad;
import com.ixledex.shape.modifier.Aggregation;
import com.ixledex.shape.modifier.Orientation;
import com.ixledex.ui.widget.Widget;
import com.ixledex.visibility.IBoundable;

public final class EditorCameraController implements EditorEventDispatcher.SettingsListener, ICamera {

	@Bound
	private AppContext editorContext;

	@Bound
	private BonzaiEditor editorContext2;

	@Bound
	private ProjectPanels projectContext;

	@Bound
	private EditorScreen selection;
	
	@Bound
	private ViewConfiguration settings;
	
	private final EditorLayer layer;
	private final CameraOverrideHandler cameraOverride;
	private final CameraController cameraManager;
	/**
	 * When non-null, this camera replaces the managed one for look-at, update, scaling and
	 * fitting. When null, the CameraController's camera is used.
	 */
	private ICamera overrideCamera;
	/**
	 * Distance along the look-at up vector that getLookAt subtracts from the override camera's
	 * translation; it has no effect while no override is set.
	 */
	private float lookAtHeight;
	/**
	 * Last scene view passed to update. getScreenScale and the orthographic toggle read it, so
	 * both need update to have run at least once.
	 */
	private SceneView sceneView;

	// CONSTRUCTION
	
	public EditorCameraController(EditorLayer layer) {
		layer.getEditorHost().getApplication().register(this);
		this.layer = layer;
		
		cameraManager = new CameraController(editorContext);
		if (AppContext.volumeManipulatorEnabled) {
			cameraManager.setGesture(new VolumeManipulator.SimpleGesture(settings));
		} else {
			VolumeManipulator.DefaultEventGesture gesture = new VolumeManipulator.DefaultEventGesture(settings);
			// The orthographic toggle is stored in the world model's matrix-dirty flag, the same
			// flag syncCamera passes to setOrthoView. Setting it also updates the projection at
			// once for the last stored scene view.
			gesture.setProjectionController(new VolumeManipulator.DefaultEventGesture.ProjectionController() {
				@Override
				public boolean isOrtho() {
					return editorContext2.getWorldModel().isMatrixDirty();
				}
				@Override
				public void setOrtho(boolean ortho) {
					editorContext2.getWorldModel().setMatrixDirty(ortho);
					cameraManager.updateProjection(sceneView, ortho);
				}
			});
			cameraManager.setGesture(gesture);
		}
		
		cameraOverride = new CameraOverrideHandler();
		editorContext2.getManipulators().addSettingsListener(this);
	}
	
	public final void addWidget(Widget widget) {
		cameraManager.attachListeners(widget);
	}

	@Override
	public final void onSettingsStateChanged(EditorEventDispatcher.SettingsState e) {
		switch (e) {
			case CameraChanged:
				cameraManager.markDirty();
				break;
			default:
				break;
		}
	}

	public final void resetCamera() {
		cameraManager.reset();
	}
	
	public final void refreshCamera() {
		cameraManager.markDirty();
	}

	/**
	 * Returns the override camera when one is set, otherwise the managed camera, which may be
	 * null; the callers in this class check for that.
	 */
	public final ICamera getActiveCamera() {
		if (overrideCamera != null) {
			return overrideCamera;
		}
		return cameraManager.getCamera();
	}

	public final void setActive(boolean active) {
		cameraManager.setActive(active);
	}

	public final void deactivate() {
		cameraManager.setSuspended(false);
	}

	/**
	 * Movement is allowed only for the managed camera in volume-manipulator mode; an override
	 * camera blocks it.
	 */
	public final boolean canMove() {
		if (!isOverridden() && cameraManager.isUsingVolumeManipulator()) {
			return true;
		}
		return false;
	}

	/**
	 * Zoom is allowed only for the managed camera in free-camera mode; an override camera blocks
	 * it.
	 */
	public final boolean canZoom() {
		if (!isOverridden() && cameraManager.isUsingFreeCamera()) {
			return true;
		}
		return false;
	}
	
	
	
	// CAMERA UPDATES
	
	public final boolean isOverridden() {
		return getActiveCamera() == overrideCamera && overrideCamera != null;
	}

	public final boolean hasCameraControl() {
		return isOverridden() || cameraManager.isEditing();
	}

	/**
	 * The ratio divides by at least 1, so a zero-height viewport gives width/1 instead of dividing
	 * by zero; 800x600 gives 1.333. In orthographic mode the vertical extent (twice the top) is
	 * kept and the horizontal extent is rescaled: top 5 gives extent 10 and horizontal 13.33, so
	 * left/right are -6.67/6.67 and bottom/top are -5/5.
	 */
	public final void updateAspectRatio(SceneView sceneView) {
		Viewport viewport = sceneView.getViewport();
		Projection projection = sceneView.getProjection();
		float aspectRatio = (float) viewport.width / MathFunc.max(viewport.height, 1);
		projection.getPerspective().setRatio(aspectRatio);
		if (sceneView.getProjection().isOrthographic()) {
			PerspectiveProjection perspective = projection.getPerspective();
			float width = sceneView.getProjection().getOrthographic().getTop() * 2;
			float horizotal = width * perspective.getRatio();
			sceneView.getProjection().setOrthographic(-horizotal / 2, horizotal / 2, -width / 2, width / 2, perspective.getZNear(), perspective.getZFar());
		}
	}

	@Override
	public final void update(SceneView sceneView, long millies) {
		// Stored for getScreenScale and the orthographic toggle, which run outside update.
		this.sceneView = sceneView;
		syncCamera(sceneView);
		ICamera camera = getActiveCamera();
		
		EditorScreen screen = layer.getOwner();
		// With the simple gesture, the screen's panel index picks the gesture mode: 1 moves, 2
		// zooms and any other value rotates.
		if (AppContext.volumeManipulatorEnabled) {
			if (cameraManager.isUsingVolumeManipulator()) {
				VolumeManipulator.SimpleGesture gesture = (VolumeManipulator.SimpleGesture) ((VolumeManipulator) camera).getGesture();
				switch (screen.getPanelIndex()) {
					case 1:
						gesture.setMode(VolumeManipulator.SimpleGesture.Mode.MOVE);
						break;
					case 2:
						gesture.setMode(VolumeManipulator.SimpleGesture.Mode.ZOOM);
						break;
					default:
						gesture.setMode(VolumeManipulator.SimpleGesture.Mode.ROTATE);
						break;
				}
			}
		}
		// A free mouse on the screen suspends the manager while it is active.
		if (cameraManager.isActive() && screen.isMouseFree()) {
			cameraManager.setSuspended(true);
		}
		if (cameraManager.isActive() && !cameraManager.isSuspended()) {
			Check.logState(camera != null, "Camera missing!");
			if (camera == null) {
				syncCamera(sceneView);
				getActiveCamera();
			}
		}
		if (camera != null) {
			// Elapsed time comes from the application timer, not from the millies argument.
			camera.update(sceneView, editorContext.getTimer().getTimePassedMillis());
		}
		// Near and far planes are reset to 0.01 and 1000 after every camera update, replacing
		// whatever the camera set.
		PerspectiveProjection perspective = sceneView.getProjection().getPerspective();
		perspective.setZFar(1000f);
		perspective.setZNear(0.01f);
	}

	/**
	 * Does nothing unless the manager is dirty. Grid mode uses the world model's display matrix,
	 * otherwise the base matrix. Volume-manipulator mode frames the layer's volume selector and
	 * free-camera mode frames the whole scene; other modes keep the previous volume. The first
	 * sync, made when no camera existed yet, also activates the manager.
	 */
	private void syncCamera(SceneView sceneView) {
		if (!cameraManager.isDirty()) {
			return;
		}
		boolean justStarted = cameraManager.getCamera() == null;
		EditorSettings state = editorContext2.getWorldModel();
		Mat4x4 matrix = layer.isGridMode() ? state.getDisplayMatrix() : state.getBaseMatrix();
		CameraController.CameraMode mode = state.getCameraMode();
		switch (mode) {
			case VolumeManipulator:
				cameraManager.setVolume(layer.getState().getVolumeSelector());
				break;
			case FreeCamera:
				cameraManager.setVolume(layer.getScene());
				break;
		}
		cameraManager.setMode(mode);
		cameraManager.setOrthoView(state.isMatrixDirty());
		cameraManager.updateCamera(sceneView, matrix);
		if (justStarted) {
			setActive(true);
		}
	}
	
	@Override
	public final Mat4x4 getLookAt(Mat4x4 lookAt) {
		ICamera camera = getActiveCamera();
		if (camera == null) {
			lookAt.setIdentity();
		} else {
			camera.getLookAt(lookAt);
			if (isOverridden()) {
				Vec3 vec_1 = LocalMemory.get().vec_1;
				lookAt.getLookAtUp(vec_1);
				vec_1.multiply(lookAtHeight);
				lookAt.m[12] -= vec_1.x;
				lookAt.m[13] -= vec_1.y;
				lookAt.m[14] -= vec_1.z;
			}
		}
		return lookAt;
	}
	
	@Override
	public final void setLookAt(Mat4x4 lookAt) {
		ICamera camera = getActiveCamera();
		if (camera != null) {
			camera.setLookAt(lookAt);
		}
	}

	
	// CAMERA OVERRIDING
	
	public final void setOverrideCamera(ICamera camera) {
		overrideCamera = camera;
		layer.setTool(camera != null ? cameraOverride : null);
	}
	
	public final void setLookAtHeight(float height) {
		lookAtHeight = height;
	}
	
	/**
	 * Only a VolumeManipulator camera is fitted, and only while the project's secondary selection
	 * is active; otherwise the call does nothing.
	 */
	public final void fitToBounds(IBoundable bounds) {
		ICamera camera = getActiveCamera();
		if (camera instanceof VolumeManipulator) {
			if (projectContext.isSecondarySelectionActive()) {
				((VolumeManipulator) camera).fitToFrustum(bounds);
			}
		}
	}

	/**
	 * The scale is the distance along the camera's forward axis divided by 100, so a point 250
	 * units ahead gives 2.5. In orthographic mode it is also multiplied by the zoom. Without a
	 * camera it returns 1. It reads sceneView, so update must have run first.
	 */
	public final float getScreenScale(Vec3 pos) {
		ICamera camera = getActiveCamera();
		float distance = 1f;
		if (camera != null) {
			distance = Utils.getDistanceToViewAlongForwardAxis(camera, pos);
			Projection projection;
			distance /= 100.0f;
			projection = sceneView.getProjection();
			if (projection.isOrthographic()) {
				distance *= projection.getOrthographic().getZoom();
			}
		}
		return distance;
	}
	
	/**
	 * Draws a camera symbol at the transform, sized by getScreenScale. It has a 4x3x1 dark-grey
	 * body, a green strip on top and a grey cone lens. Five lines run from the origin to the
	 * centre and corners of a 4x3 frame 5 units ahead, and that frame is drawn as a wire quad; all
	 * sizes are multiplied by scale.
	 */
	private void renderGizmo(Renderer renderer, Transform transform) {
		float scale = getScreenScale(transform.getPosition(new Vec3()));
		final float width = 4f * scale;
		final float height = 3f * scale;
		final float depth = scale;

		final float arrowLength = 5f * scale;
		float arrowWing = 0.25f * scale;
		
		Mat4x4.identity().setRotationX(1.5707964f);
		
		Vec3Array arrows;
		arrows = new Vec3Array(10);
		arrows.set(0, Vec3.ZERO);
		arrows.set(1, 0f, 0f, arrowLength);
		arrows.set(2, Vec3.ZERO);
		arrows.set(3, width / 2f, height / 2f, arrowLength);
		arrows.set(4, Vec3.ZERO);
		arrows.set(5, width / 2f, -height / 2f, arrowLength);
		arrows.set(6, Vec3.ZERO);
		arrows.set(7, -width / 2f, height / 2f, arrowLength);
		arrows.set(8, Vec3.ZERO);
		arrows.set(9, -width / 2f, -height / 2f, arrowLength);
		
		
		ShapeRenderer.renderShape(renderer, false, true, null, 
					new IShapeRepresentation[] {
							Aggregation.of(
								new Box(new Vec3(-width / 2f, -height / 2f, -depth / 2f), new Vec3(width, height, depth), null).withColor(Color4b.DARK_GREY),
								new Quad(new Vec3(width - arrowWing, 0f, 0f), new Vec3(0f, 0f, depth - arrowWing), null).withColor(Color4b.GREEN).at(-(width - arrowWing) / 2f, height / 2f * 1.01f, -(depth - arrowWing) / 2f),

								new Cone(scale / 2f, scale, scale, null, 8, true).withColor(Color4b.GREY).at(new Vec3(0f, 0f, scale / 2f), Orientation.AXIS_Z),
								new Lines(arrows),
								new Quad(new Vec3(width, 0f, 0f), new Vec3(0f, height, 0f), null).wired().at(-width / 2f, -height / 2f, arrowLength)
							).at(transform)
					});
		
	}

	// INNER CLASSES

	final class CameraOverrideHandler implements EditorTool {
		@Override
		public final void update() {
		}
		@Override
		public final void render(Renderer renderer) {
		}
		/**
		 * Reports active once per override. The first call after an override is set clears it,
		 * which also removes this tool from the layer, and returns true; later calls return false.
		 */
		@Override
		public final boolean isActive() {
			if (overrideCamera != null) {
				setOverrideCamera(null);
				return true;
			}
			return false;
		}
	}
	
}
