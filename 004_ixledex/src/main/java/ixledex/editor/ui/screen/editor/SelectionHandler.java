/*
 * Drives mouse picking in the editor viewport and turns picks into selection changes on an
 * EditorSelection that it creates and owns. For each pick, pickEvent decides whether picking may
 * run and what should be drawn: scene nodes, spline content or gizmo handles. It records that
 * choice in flags. renderObjects then draws just those things with the picker. processPicked
 * receives what was hit, gives the gizmos first claim, and then builds and applies a new node or
 * spline-point selection. pickMissed clears the selection on an empty click. The ctrlPressed flag
 * switches between replacing and toggling selections.
 */
package ixledex.editor.ui.screen.editor;

import app.AppContext;
import app.Bound;
import app.ProjectPanels;
import app.SceneNode;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.gl.level.LevelModeController;

import com.ixledex.gamekit.GameObject;
import com.ixledex.io.input.IInput;
import com.ixledex.io.input.IInputListener;
import com.ixledex.math.Area;
import com.ixledex.math.MathFunc;
import com.ixledex.model.ModelInstance;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.Pickable;
import com.ixledex.opengl.helper.Picker;
import com.ixledex.opengl.helper.PickingEvent;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.renderer.Renderer;
import com.ixledex.scene.SceneView;
import com.ixledex.spline.ControlPoint;
import com.ixledex.spline.Spline;
import com.ixledex.ui.UI;
import com.ixledex.util.Array;

import java.util.Set;

// Handles picking and selection of objects and splines.
final class SelectionHandler implements IInputListener, Pickable {
	@Bound
	private AppContext eventBus;
	@Bound
	private BonzaiEditor editor;
	@Bound
	private ProjectPanels sceneManager;

	private final Picker picker;
	private final EditorLayer editorContext;
	private final EditorSelection selection;
	/**
	 * Picking options that render only root models. They are used when pickEvent asks for scene
	 * geometry.
	 */
	private final RenderOptions renderOptions;

	private boolean ctrlPressed = false;
	/**
	 * Records that this class put text in the floating status, so that a later pick knows to clear
	 * it.
	 */
	private boolean statusSet = false;
	/**
	 * Set only for a Drag pick while ctrlPressed is true.
	 */
	private Area pickArea;
	/**
	 * Per-pick flags set by pickEvent and read by renderObjects. The dragging flags choose which
	 * scene content is drawn; the selecting flags choose which gizmos are drawn.
	 */
	private boolean draggingObjects;
	private boolean selectingObjects;
	private boolean selectingSplines;
	private boolean draggingSplines;

	SelectionHandler(EditorLayer editorContext) {
		editorContext.getEditorHost().getApplication().register(this);
		this.editorContext = editorContext;
		selection = new EditorSelection(editorContext);

		// Accuracy is UI.SCALE truncated to an int, with a minimum of 1; for example, a scale of
		// 0.75 truncates to 0 and is raised to 1.
		int pickAccuracy = (int)UI.SCALE;
		picker = new Picker(this);
		picker.setPickAccuracy(MathFunc.max(pickAccuracy, 1));

		// picking render options
		renderOptions = new RenderOptions();
		renderOptions.setPicking(true);
		renderOptions.setPickingPicker(picker);
		renderOptions.setPickingRootModelOnly(true);
	}

	public EditorSelection getSelection() { return selection; }
	public Area getArea() { return pickArea; }

	// Resets state.
	private void reset() {
		if (statusSet) {
			statusSet = false;
			editorContext.getOwner().setFloatingText(null);
		}
		pickArea = null;
		draggingObjects = false;
		selectingObjects = false;
		selectingSplines = false;
		draggingSplines = false;
	}

	@Override
	public boolean pickEvent(IGLApi gl, PickingEvent event, Area area) {
		// Picking requires an active writable world, the panel's secondary selection active, one
		// of the two selection tools current, an active camera, an event other than RightPress,
		// and a mouse that the screen has not freed. Failing any of these returns false.
		var projectData = editor.getActiveWorld();

		var screen = editorContext.getOwner();
		var tool = editorContext.getTool();
		var canPick = projectData != null
			&& !projectData.isReadOnly()
			&& sceneManager.isSecondarySelectionActive()
			&& (tool == selection.objectTools || tool == selection.splineTools)
			&& editorContext.getCameraController().getActiveCamera() != null
			&& event != PickingEvent.RightPress
			&& !screen.isMouseFree();
		if (!canPick) return false;

		// prevent picking during run mode
		var sceneContext = editorContext.getLevel();
		// Run mode blocks picking entirely. Simulate mode sets moveFromCamera to false, which
		// disables point picking and the Move and Drag/Area content picks. A missing level counts
		// as not simulating.
		LevelModeController.Mode mode = null;
		if (sceneContext != null) {
			mode = sceneContext.getMode();
			if (mode == LevelModeController.Mode.run) return false;
		}
		boolean moveFromCamera = mode != LevelModeController.Mode.simulate;
		var state = this;

		// Clears the status text and flags left over from the previous pick before anything is
		// decided.
		if (state.statusSet) {
			state.statusSet = false;
			state.editorContext.getOwner().setFloatingText(null);
		}

		state.pickArea = null;
		state.draggingObjects = false;
		state.selectingObjects = false;
		state.selectingSplines = false;
		state.draggingSplines = false;

		var assets = editor.getAssets2();
		var options = editor.getWorldModel();
		// angularMove is simply the inverse of ctrlPressed.
		boolean angularMove = !state.ctrlPressed;
		// Nodes are pickable only in a non-empty level with the pivot hidden. Points are pickable
		// only outside simulate mode, with at least one spline asset and splines visible.
		boolean descendants = sceneContext != null && !sceneContext.isLevelEmpty() && !options.isPivotVisible();
		boolean controlPoints = moveFromCamera && assets.splines.size() > 0 && options.isSplineVisible();
		// objects can be picked and some are selected
		boolean descendantSelected = descendants && selection.hasObjects();
		// spline points can be picked and some are selected
		boolean controlPointSelected = moveFromCamera && selection.hasSplinePoints() && controlPoints;

		if (event == PickingEvent.Drag && state.ctrlPressed)
			state.pickArea = area;

		// With nothing to manipulate, the object tool is swapped for the spline tool. Otherwise, a
		// gizmo that claims the event is marked for picking and true is returned at once. If
		// neither gizmo claims it but one is still active, picking is refused.
		if (!descendantSelected && !controlPoints) {
			// nothing to manipulate: leave the object tool
			if (tool == selection.objectTools) editorContext.setTool(selection.splineTools);
		} else {
			// if current handles started dragging
			boolean startedDrag = false;
			if (descendantSelected && selection.objectHandles.handlePickEvent(event)) {
				state.selectingObjects = true;
				startedDrag = true;
			}
			if (controlPoints && selection.pointHandles.handlePickEvent(event)) {
				state.selectingSplines = true;
				startedDrag = true;
			}
			if (startedDrag) return true;
			// if a handle is still active
			if (selection.isAnyActive()) return false;
		}

		// With ctrlPressed and no nodes selected, the camera controller is deactivated; an Area
		// event re-enables it below.
		if(!selection.hasObjects() && state.ctrlPressed)
			editorContext.getCameraController().setActive(false);

		// decide what gets rendered for picking
		switch (event) {
			case Drag:
			case Area:
				if (moveFromCamera && state.ctrlPressed) {
					state.draggingObjects = descendants && (angularMove || !controlPointSelected);
					state.draggingSplines = controlPoints && (angularMove || !descendantSelected);
					if (event == PickingEvent.Area)
						editorContext.getCameraController().setActive(true);
				}
				break;
			case Move:
				if (moveFromCamera) {
					state.draggingObjects = descendants && !controlPointSelected;
					state.draggingSplines = controlPoints && (angularMove || !descendantSelected);
				}
				break;
			case LeftClick:
				state.draggingObjects = descendants && !controlPointSelected;
				state.draggingSplines = controlPoints && (angularMove || !descendantSelected);
				break;
			default:
				break;
		}

		// Any flag set means something will be drawn for picking, so the pick proceeds.
		if (state.draggingObjects || state.draggingSplines
				|| state.selectingObjects || state.selectingSplines) return true;
		return false;
	}

	@Override
	public void pickMissed(IGLApi gl, PickingEvent event, Area area) {
		// handles get a "last" chance at input
		if (selection.objectHandles.isDragging() && selection.objectHandles.handleClick(event))
			return;
		if (selection.pointHandles.isDragging() && selection.pointHandles.handleClick(event))
			return;
		// allow selected objects to be unselected
		if (event == PickingEvent.LeftClick && !ctrlPressed
			&& !editorContext.getOwner().isMouseFree()) {
			selection.clearSelection();
		}
	}

	@Override
	public void renderObjects(IGLApi gl, SceneView sv, Picker picker) {
		// pickEvent sets draggingObjects only when getLevel returned a level, so scene is non-null
		// whenever the level is rendered below.
		var scene = editorContext.getLevel();
		var mv = gl.getGL().getGLc().getModelview();
		mv.set(sv.getModelview().getMatrix());
		var details = editorContext.getOwner().gizmoRenderer;
		// The clip plane is applied before drawing, and the projection is restored in finally even
		// if rendering throws.
		details.applyClipPlane(gl);
		// Render objects
		try {
			if (draggingObjects) {
				scene.renderWithOptions(gl, renderOptions);
			}
			// Render gizmos
			var renderer = Renderer.get();
			renderer.start(gl);
			// Gizmo picking always goes through here; selection.render returns at once when
			// neither selecting flag is set.
			selection.render(renderer, this.picker, selectingObjects, selectingSplines);

			// Render splines
			if (draggingSplines) {
				this.sceneManager.getSplineEditor2().renderPicking(renderer, this.picker);
			}
			renderer.end();
		} finally {
			details.restoreProjection(gl);
		}
	}

	@Override
	public void processPicked(IGLApi gl, PickingEvent event, Area area, Object pivotObj, Set<Object> objs) {
		boolean angularMove = !ctrlPressed;
		var screen = editorContext.getOwner();
		// Nothing is processed while the screen reports the mouse as free.
		if (screen.isMouseFree()) return;
		var projectData = editor.getActiveWorld();
		var bucket = projectData.getRepository();
		var scene = editorContext.getScene();
		// Move only updates the hover status; statusSet makes the next pick clear that text.
		if (event == PickingEvent.Move) {
			if (pivotObj instanceof GameObject) {
				// Show node name in status
				var node = scene.findByObject((GameObject)pivotObj);
				if (node != null) {
					screen.setFloatingText(node.getName4());
					statusSet = true;
				}
			}
			else if (pivotObj instanceof ModelInstance) {
				// Show node name in status
				var node = scene.findByModel((ModelInstance)pivotObj);
				if (node != null) {
					screen.setFloatingText(node.getName4());
					statusSet = true;
				}
			}
			else if (pivotObj instanceof Spline) {
				// Show spline name in status
				var name = bucket.getSplineName((Spline)pivotObj);
				if (name != null) {
					screen.setFloatingText(name);
					statusSet = true;
				}
			}
			else if (pivotObj instanceof ControlPoint) {
				// Show spline and control point name in status
				ControlPoint point = (ControlPoint)pivotObj;
				String name = null;
				int index = 0;
				// Searches every spline for the point, and the first spline containing it wins.
				// For example, a spline keyed "path" with the point at index 3 shows "path [3]".
				for (var entry : bucket.getSplineEntries()) {
					var spline = entry.getValue();
					int i = spline.indexOf(point);
					if (i >= 0) {
						name = entry.getKey();
						index = i;
						break;
					}
				}
				if (name != null) {
					screen.setFloatingText(name + " [" + index + "]");
					statusSet = true;
				}
			}
		}
		// handles get first chance at the event
		if (event != PickingEvent.Area) {
			if (selection.objectHandles.handlePickEvent(event)) {
				if (selection.objectHandles.handlePick(event, objs)) {
					return;
				}
			}
			else if (selection.objectHandles.isActive()) {
				// all input absorbed by active handle
				return;
			}

			if (selection.pointHandles.handlePickEvent(event)) {
				if (selection.pointHandles.handlePick(event, objs)) {
					return;
				}
			}
			else if (selection.pointHandles.isActive()) {
				// all input absorbed by active handle
				return;
			}
		}
		// Existing selections are carried over only for a LeftClick with ctrlPressed; in that case
		// each hit toggles its membership.
		if (event == PickingEvent.Drag || event == PickingEvent.Area || event == PickingEvent.LeftClick) {
			// update selection
			boolean singleSelect = event == PickingEvent.Drag || event == PickingEvent.Area;
			var selectedObjects = new Array<SceneNode>();
			Spline selectedSpline = null;
			var selectedPoints = new Array<ControlPoint>();
			if (!singleSelect && !angularMove) {
				// add existing selections first
				selectedObjects.addElements(selection.objectHandles.getSelection());
				selectedSpline = screen.getSpline();
				selectedPoints.addElements(selection.pointHandles.getSelection());
			}
			boolean startSelect = true;
			Array<Refreshable> updated = new Array<>();
			for (var obj : objs) {
				// A LeftClick without ctrlPressed keeps only the first hit that selects something:
				// startSelect goes false and the loop breaks on the next object. Drag, Area and
				// ctrlPressed clicks take every hit. Hits that resolve to nothing, and Refreshable
				// hits, leave startSelect true.
				if (singleSelect || !angularMove || startSelect) {
					if (obj instanceof GameObject) {
						var node = scene.findByObject((GameObject)obj);
						if (node != null) {
							if (!selectedObjects.contains(node))
								selectedObjects.add(node);
							else
								selectedObjects.remove(node);
							startSelect = false;
						}
					}
					else if (obj instanceof Spline) {
						var spline = (Spline)obj;
						// Only one spline can be selected: the first one hit, or the one already
						// carried over. Splines and points hit on other splines are ignored.
						if (selectedSpline == null || selectedSpline == spline) {
							selectedSpline = spline;
							startSelect = false;
						}
					}
					else if (obj instanceof ControlPoint) {
						var point = (ControlPoint)obj;
						// find spline
						Spline spline = null;
						for (var entry : bucket.getSplineEntries()) {
							var spline2 = entry.getValue();
							int i = spline2.indexOf(point);
							if (i >= 0) {
								spline = spline2;
								break;
							}
						}
						if (spline != null && (selectedSpline == null || selectedSpline == spline)) {
							selectedSpline = spline;
							if (!selectedPoints.contains(point))
								selectedPoints.add(point);
							else
								selectedPoints.remove(point);
							startSelect = false;
						}
					}
					else if (obj instanceof Refreshable) {
						var buffer = (Refreshable)obj;
						updated.add(buffer);
					}
					continue;
				}
				break;
			}
			// When both nodes and a spline were picked, the spline wins, because
			// selectSplinePoints with a spline always clears the node selection. If nothing
			// resolved, the selection is left unchanged.
			if (!selectedObjects.isEmpty()) {
				selection.selectSplinePoints(null, null);
				selection.selectObjects(selectedObjects);
			}
			if (selectedSpline != null) {
				if (!selectedPoints.isEmpty()) selection.selectObjects(null);
				selection.selectSplinePoints(selectedSpline, selectedPoints);
			}

			if (!updated.isEmpty() && selectedObjects.isEmpty() &&
				selectedPoints.isEmpty() && selectedSpline == null)
			{
				for (var buffer : updated) {
				}
			}
		}
	}

	public void processInput(SceneView sv, IInput input) {
		// The flag is refreshed on every input event from key code 17.
		ctrlPressed = input.isKeyPressed(17) > 0;
	}

	public Picker getPicker() { return picker; }
}
