/*
 * Keeps the editor's current selection of scene nodes and spline control points, each held by its
 * own TransformGizmo, and keeps the scene panels in step with it. Node selection and spline-point
 * selection exclude each other: selectObjects drops the spline when nodes are chosen, and
 * selectSplinePoints clears the nodes whenever a spline is given. The point gizmo edits through
 * ControlPointTransform objects cached in pointEditors, which is emptied each time a new spline
 * point set is applied. Both gizmos report edits through EditCallbacks, which groups changes into
 * history steps. volumeSelector supplies bounds for the selection, falling back to the spline,
 * then the scene, then a new unit volume.
 */
package ixledex.editor.ui.screen.editor;

import app.AppContext;
import app.Bound;
import app.ProjectPanels;
import app.SceneNode;
import app.TransformGizmo;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.gl.level.GameObjectTransformEditor;
import ixledex.editor.gl.versioning.history.SaveGuard;
import ixledex.editor.ui.screen.asset.AssetGroups;
import ixledex.editor.ui.screen.asset.spline.ControlPointTransform;

import com.ixledex.io.input.IInput;
import com.ixledex.io.input.IInputListener;
import com.ixledex.math.Mat4x4;
import com.ixledex.opengl.helper.Picker;
import com.ixledex.renderer.RenderState;
import com.ixledex.renderer.Renderer;
import com.ixledex.scene.SceneView;
import com.ixledex.spline.ControlPoint;
import com.ixledex.spline.Spline;
import com.ixledex.util.Array;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.Volumes;

import java.util.HashMap;

// Selection model and manipulation handles
public final class EditorSelection implements IInputListener {
	@Bound
	private AppContext eventBus;
	@Bound
	private BonzaiEditor editor;
	@Bound
	private ProjectPanels sceneManager;

	/**
	 * Owning layer; source of the camera controller, scene, current spline and floating status
	 * text used throughout.
	 */
	private final EditorLayer editorLayer;

	/**
	 * SelectionHandler compares the layer's current tool against these two instances by identity
	 * to decide whether picking is allowed.
	 */
	final ObjectTools objectTools;
	final SplineTools splineTools;

	/**
	 * The node gizmo's selection is the node selection itself; getObjects, hasObjects and
	 * getAssetGroups all read it from here.
	 */
	final TransformGizmo<SceneNode> objectHandles;
	final TransformGizmo<ControlPoint> pointHandles;
	/**
	 * One transform editor per control point, created on demand by getPointEditor so that repeated
	 * lookups for a point reuse the same editor.
	 */
	private final HashMap<ControlPoint, ControlPointTransform> pointEditors;

	/**
	 * Returns the first non-null volume in a fixed order: selected nodes, selected points, current
	 * spline, current scene.
	 */
	private final IBoundable volumeSelector;

	EditorSelection(EditorLayer context) {
		// Registers with the application before building the gizmos, which are given the editor
		// field at construction.
		context.getEditorHost().getApplication().register(this);
		editorLayer = context;
		objectTools = new ObjectTools();
		splineTools = new SplineTools();

		// Each resolved node gets a fresh GameObjectTransformEditor; unlike points, node editors
		// are not cached.
		objectHandles = new TransformGizmo<>(editor, new EditCallbacks<SceneNode>() {
			@Override
			public final TransformGizmo.EditTarget resolveTarget(SceneNode n)
			{ return new GameObjectTransformEditor(editor, n); }
		});
		pointEditors = new HashMap<>();
		pointHandles = new TransformGizmo<>(editor, new EditCallbacks<ControlPoint>() {
			@Override
			public final TransformGizmo.EditTarget resolveTarget(ControlPoint p) {
				// When the point's editor is in look-at mode, the seven scale handles and rotateZ
				// are disabled. The flags are recomputed on every resolve, so resolving a point
				// that is not in look-at mode turns them back on.
				var editor = getPointEditor(p);
				boolean lookAtMode = editor.isLookAtMode();
				pointHandles.setHandleEnabled(TransformGizmo.Handle.scale, !lookAtMode);
				pointHandles.setHandleEnabled(TransformGizmo.Handle.scaleX, !lookAtMode);
				pointHandles.setHandleEnabled(TransformGizmo.Handle.scaleXY, !lookAtMode);
				pointHandles.setHandleEnabled(TransformGizmo.Handle.scaleXZ, !lookAtMode);
				pointHandles.setHandleEnabled(TransformGizmo.Handle.scaleY, !lookAtMode);
				pointHandles.setHandleEnabled(TransformGizmo.Handle.scaleYZ, !lookAtMode);
				pointHandles.setHandleEnabled(TransformGizmo.Handle.scaleZ, !lookAtMode);
				pointHandles.setHandleEnabled(TransformGizmo.Handle.rotateZ, !lookAtMode);
				return editor;
			}
		});

		// Volume of the current selection, spline or scene
		volumeSelector = v -> {
			// Try first with object selection
			var selectedObjects = objectHandles.getSelection();
			var objectVolume = Volumes.getVolume(v, (Array)selectedObjects);
			if (objectVolume != null) return objectVolume;
			// Then with spline points
			var points = Array.map(pointHandles.getSelection(), this::getPointEditor);
			var pointVolume = Volumes.getVolume(v, points);
			if (pointVolume != null) return pointVolume;
			// Then with current spline
			var spline = this.editorLayer.getOwner().getSpline();
			if (spline != null) {
				var splineVolume = spline.getVolume(v);
				if (splineVolume != null) return splineVolume;
			}
			// Then with current scene
			var root = this.editorLayer.getScene();
			if (root != null) {
				var sceneVolume = root.getVolume(v);
				if (sceneVolume != null) return sceneVolume;
			}
			// Create new volume
			return Volumes.createVolume(VolumeOptions.getType(v), 1.0F);
		};
	}

	/**
	 * isActive has a side effect. When anything is selected, it clears the selection and returns
	 * true. With nothing selected, it returns false and changes nothing.
	 */
	class ToolHandler implements EditorTool {
		@Override public final boolean isActive() {
			if (!EditorSelection.this.hasSelection()) return false;
			EditorSelection.this.clearSelection();
			return true;
		}
		@Override
		public final void update() { }
		@Override
		public final void render(Renderer renderer) {
			EditorSelection.this.renderHandles(renderer);
		}
    }

	/**
	 * The two subclasses behave identically; they exist as separate instances so the current tool
	 * can be told apart by identity.
	 */
	final class ObjectTools extends ToolHandler { }
	final class SplineTools extends ToolHandler { }

	/**
	 * Non-picking draw. Both gizmos are re-centred on the world model's volume origin and rescaled
	 * for the camera before drawing. When clipping is disabled, the NOTEST render state is set
	 * around the draw and the default state is restored after it.
	 */
	private void renderHandles(Renderer renderer) {
		var projectData = editor.getWorldModel();
		var pivot = projectData.getVolumeOrigin();
		boolean depthTest = !projectData.isClipEnabled();
		objectHandles.setOrigin(pivot);
		pointHandles.setOrigin(pivot);
		objectHandles.updateScale(editorLayer.getCameraController());
		pointHandles.updateScale(editorLayer.getCameraController());
		if (depthTest) renderer.setRenderState(RenderState.RENDERSTATE_DEPTH_NOTEST);
		objectHandles.render(renderer, null);
		pointHandles.render(renderer, null);
		if (depthTest) renderer.setRenderState(RenderState.RENDERSTATE_DEFAULT);
	}

	/**
	 * Render gizmos for scene objects and spline points
	 */
	public void render(Renderer renderer, Picker picker,
		boolean selectingObjects, boolean selectingSplines)
	{
		// Picking pass. Draws only the gizmos whose kind SelectionHandler is currently picking and
		// passes the picker instead of null. Unlike renderHandles, it does not reposition or
		// rescale the gizmos.
		if (!selectingObjects && !selectingSplines) return;

		// Render gizmos
		var projectData = editor.getWorldModel();
		boolean depthTest = !projectData.isClipEnabled();
		if (depthTest) renderer.setRenderState(RenderState.RENDERSTATE_DEPTH_NOTEST);
		if (selectingObjects)
			objectHandles.render(renderer, picker);
		if (selectingSplines)
			pointHandles.render(renderer, picker);
		if (depthTest) renderer.setRenderState(RenderState.RENDERSTATE_DEFAULT);
	}

	public void processInput(SceneView sv, IInput input) {
		// Both gizmos receive every input event, whichever one holds a selection.
		objectHandles.processInput(sv, input);
		pointHandles.processInput(sv, input);
	}

	private void refreshHandles() {
		objectHandles.cancelHover();
		pointHandles.cancelHover();
	}

	/**
	 * Clears the selection, keeps the current spline selected without points
	 */
	public void clearSelection() {
		// After both gizmos are emptied, the current spline is reapplied with no points. Through
		// selectSplinePoints, this refreshes the spline inspector and clears node selection. The
		// camera is re-enabled in case a busy gizmo had turned it off.
		objectHandles.clearSelection();
		pointHandles.clearSelection();
		selectSplinePoints(editorLayer.getOwner().getSpline(), null);
		editorLayer.getCameraController().setActive(true);
	}

	/**
	 * Bridges gizmo callbacks to the owning layer's status text and camera, and to the editor's
	 * history.
	 */
	abstract class EditCallbacks<T> implements TransformGizmo.Host<T> {
		private EditorSelection owner;
		EditCallbacks() {
			owner = EditorSelection.this;
		}

		@Override
		public final void setStatus(String status) {
			this.owner.editorLayer.getOwner().setFloatingText(status);
		}

		@Override
		public Mat4x4 getLookAt(Mat4x4 size) {
			return this.owner.editorLayer.getCameraController().getLookAt(size);
		}
		@Override
		public final void setBusy(boolean busy) { this.owner.editorLayer.getCameraController().setActive(!busy); }

		/**
		 * One history handle covers a run of edits. beforeChange creates it only when absent and
		 * begins a step, finish commits it, and changed drops it so that the next beforeChange
		 * opens a new handle.
		 */
		private SaveGuard saveGuard;
		@Override
		public final void changed() { saveGuard = null; }
		@Override
		public void beforeChange() {
			if (saveGuard == null)
				saveGuard = this.owner.editor.newHistoryHandle();
			saveGuard.begin();
		}
		@Override
		public void afterChange() { }
		@Override
		public final void finish() {
			if (saveGuard != null) saveGuard.commit();
		}
	}

	/**
	 * Gets supported asset groups of the current selection
	 */
	public AssetGroups getAssetGroups() {
		// The current spline is added even when no points are selected, so an open spline with
		// zero points still yields one spline entry.
		var assets = new AssetGroups();
		assets.gameObjects.addElements(objectHandles.getSelection());
		var spline = editorLayer.getOwner().getSpline();
		if (spline != null) {
			assets.splines.add(spline);
		}
		assets.controlPoints.addElements(pointHandles.getSelection());
		return assets;
	}

	/**
	 * Iterates over the selection of scene nodes
	 */
	public Iterable<SceneNode> getObjects() { return objectHandles.getSelection(); }

	/**
	 * Sets the selected node and resets selected splines/points
	 */
	public void selectObject(SceneNode node) {
		// A null node gives a null array, which selectObjects treats as a request to clear.
		Array<SceneNode> selection = null;
		if (node != null) {
			selection = new Array<>();
			selection.add(node);
		}
		selectObjects(selection);
	}

	/**
	 * Sets the selection of nodes by scene node array
	 */
	public void selectObjects(Array<SceneNode> selection) {
		// Null and empty both clear the node gizmo. A non-empty selection also calls
		// selectSpline(null), which acts only if the spline editor has a spline open. The
		// inspector shows a node only for exactly one selected node; two nodes give
		// inspectGameObject(null).
		if (selection == null)
			selection = new Array<>();
		if (!selection.isEmpty()) {
			objectHandles.setSelection(selection);
			// deselect splines
			selectSpline(null);
		}
		else {
			objectHandles.clearSelection();
		}

		var node = selection.size() == 1 ? selection.get(0) : null;
		sceneManager.inspectGameObject(node, false);
		sceneManager.selectGameObjects(selection);
	}

	private void removeObjectIfEmpty(SceneNode node) {
		var editor = objectHandles;
		// clear the selection once the last node is removed
		if (editor.removeTarget(node) && editor.getSelectionSize() == 0) {
			selectObjects(null);
		}
	}

	/**
	 * Iterator for all selected control points
	 */
	public Iterable<ControlPoint> getPoints() { return pointHandles.getSelection(); }

	/**
	 * Selects the specified spline and deselects any selected points
	 */
	public void selectSpline(Spline spline) {
		// skip if spline already selected
		if (sceneManager.getSplineEditor2().getSpline() != spline)
			selectSplinePoints(spline, null);
	}

	/**
	 * Selects the specified spline and control points
	 */
	public void selectSplinePoints(Spline spline, Array<ControlPoint> selection) {
		// With a spline: the inspector shows it, plus a point only when exactly one point is
		// given, and node selection is cleared. The call to selectObjects(null) passes an empty
		// selection, so it does not call back into selectSpline. With null: the inspector is
		// cleared and the point gizmo is emptied, while nodes are left as they are.
		if (spline != null) {
			// set selected points to UI
			if (selection == null)
				selection = new Array<>();
			var selectedPoint = selection.size() == 1 ? selection.get(0) : null;
			sceneManager.inspectSpline(spline, false, false);
			sceneManager.selectControlPoint(selectedPoint);
			// deselect gameobjects
			selectObjects(null);
			// Cached editors are discarded before the new points are set, so transforms built for
			// an earlier selection are not reused.
			pointEditors.clear();
			pointHandles.setSelection(selection);
		}
		else {
			sceneManager.inspectSpline(null, false, false);
			pointHandles.clearSelection();
		}
	}

	/**
	 * Creates and caches a transform editor the first time a point is seen, and returns the cached
	 * one afterwards.
	 */
	private ControlPointTransform getPointEditor(ControlPoint point) {
		var editor = pointEditors.get(point);
		if (editor == null) {
			editor = new ControlPointTransform(this.editor, point);
			pointEditors.put(point, editor);
		}
		return editor;
	}

	/**
	 * Gets the bounds provider of the current selection
	 */
	public IBoundable getVolumeSelector() {
		return volumeSelector;
	}

	/**
	 * Gets whether anything is selected or not
	 */
	public boolean hasSelection() {
		// A spline that is open but has no selected points counts as no selection.
		return hasObjects() || hasSplinePoints();
	}

	/**
	 * Gets the number of selected handles
	 */
	private int countSelected() {
		return objectHandles.getSelectionSize() + pointHandles.getSelectionSize();
	}
	/**
	 * Whether scene objects are selected
	 */
	public boolean hasObjects() {
		return objectHandles.getSelectionSize() > 0;
	}

	/**
	 * Whether spline points are selected
	 */
	public boolean hasSplinePoints() {
		return pointHandles.getSelectionSize() > 0;
	}

	/**
	 * Gets whether any handle is active
	 */
	public boolean isAnyActive() {
		// SelectionHandler uses this to refuse a pick when neither gizmo claimed the event but one
		// is still active.
		return objectHandles.isActive() || pointHandles.isActive();
	}

	/**
	 * Gets whether any handle has a scale start
	 */
	private boolean hasMovable() {
		return objectHandles.hasScaleStart() || pointHandles.hasScaleStart();
	}

	/**
	 * Gets whether any handle is hover-dragging
	 */
	private boolean hasScalable() {
		return objectHandles.isHoverDrag() || pointHandles.isHoverDrag();
	}

	/**
	 * Gets whether any handle is being dragged
	 */
	public boolean hasHoverable() {
		return objectHandles.isDragging() || pointHandles.isDragging();
	}
}
