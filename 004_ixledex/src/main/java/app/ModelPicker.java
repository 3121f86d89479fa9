/*
 * Lets the viewer pick parts of the loaded model with the mouse, and marks each hit by turning on
 * its bounding-volume drawing. pickEvent accepts a click, renderObjects draws the model in picking
 * mode with the given Picker, and then processPicked or pickMissed receives the outcome. Hits are
 * narrowed to models, meshes and geometry and handed to the highlighter reached through
 * getCameraControl(). The highlighted list then goes to the selection listener, and a double click
 * also opens the first hit. The highlighter keeps each object's earlier flag so that restore can
 * put it back.
 */
package app;

import ixledex.viewer.ModelViewer;
import ixledex.viewer.ViewerSettings;

import com.ixledex.camera.VolumeManipulator;
import com.ixledex.math.Area;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.Pickable;
import com.ixledex.opengl.helper.Picker;
import com.ixledex.opengl.helper.PickingEvent;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.renderer.Renderer;
import com.ixledex.scene.SceneView;
import com.ixledex.util.Array;

import java.util.Set;

public final class ModelPicker implements Pickable {
	
	private final AppContext context;
	private final ModelViewer modelHolder;
	private final ViewerSceneRenderer sceneRenderer;
	private final ModelViewController highlightHolder;
	private final ViewerController selectionListener;
	private final ViewerSettings viewerState;

	/**
	 * These picking-only options are kept apart from the viewer's own render options;
	 * initRenderOptions sets them up, and each renderObjects call gives them the current Picker.
	 */
	private RenderOptions renderOptions;
	@PostConstruct
	private void initRenderOptions() {
		// Initialize our own render options for picking
		this.renderOptions = new RenderOptions();
		// Bounding-volume drawing is off for the picking pass, and root-only picking is off, so
		// the picked set can also hold child parts.
		this.renderOptions.setBoundingVolumeOptions(0);
		this.renderOptions.setPicking(true);
		this.renderOptions.setPickingRootModelOnly(false);
	}
	
	/**
	 * Only left and double-left clicks are accepted, and only while a model is loaded; any other
	 * event, or an empty viewer, returns false.
	 */
	@Override
	public final boolean pickEvent (IGLApi gl, PickingEvent event, Area cursor) {
		if (event == PickingEvent.LeftClick ||
				event == PickingEvent.DoubleLeftClick) {
			if (modelHolder.getModel() != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs when a click hits nothing. Earlier highlights are reverted only while the highlighter's
	 * initialized flag is false, and the current highlight list is reported either way.
	 */
	@Override
	public final void pickMissed (IGLApi gl, PickingEvent event, Area cursor) {
		// Restore all bounding volumes if the user clicks on empty space
		if (!(this.highlightHolder.getCameraControl()).initialized) {
			this.highlightHolder.getCameraControl().restore();
		}
		// Report the current highlight list to the selection
		selectionListener.selectObjects(this.highlightHolder.getCameraControl().getHighlighted());
	}

	@Override
	public final void renderObjects (IGLApi gl, SceneView view, Picker picker) {
		// The overlay is marked dirty first, so that happens even when the method returns early
		// below.
		this.sceneRenderer.resetOverlay();

		IGL gl2 = gl.getGL();
		VolumeManipulator manipulator = this.sceneRenderer.getVolumeManipulator();
		Model model = modelHolder.getModel();
		// Without a camera manipulator, settings or a model there is nothing to pick against, so
		// nothing is drawn.
		if (manipulator == null || viewerState == null || model == null) {
			return;
		}

		// The manipulator's camera is applied before drawing, so the picking pass uses the same
		// view transform as the visible scene.
		SceneUtils.applyCamera(gl2, view, manipulator);
		this.renderOptions.setPickingPicker(picker);

		Renderer renderer = Renderer.get();
		renderer.start(gl);
		renderer.render(model, this.renderOptions);
		renderer.end();
	}
	@Override
	public final void processPicked(IGLApi gl, PickingEvent eventType, Area cursor, Object originUnderCursor, Set<Object> objects) {
		// Filter unwanted elements
		Array<Object> pickedObjects = new Array<Object>();
		// Picked objects that are not a Model, Mesh or GeometryData are dropped; the kept ones
		// stay in the Set's iteration order.
		for (Object o : objects) {
			if (o instanceof Model || o instanceof Mesh ||
					o instanceof GeometryData) {
				pickedObjects.add(o);
			}
		}
		// Switch back to bounding volumes of the currently selected element
		BoundingVolumeHighlighter manager = this.highlightHolder.getCameraControl();
		// While initialized is false, earlier highlights get their saved flags back before the new
		// hits are marked, so only this click's objects keep bounding volumes on.
		if (!manager.initialized) {
			manager.restore();
		}
		manager.highlight(pickedObjects);
		selectionListener.selectObjects(manager.getHighlighted());
		
		// On a double click only the first kept hit is opened, tested as GeometryData, then Mesh,
		// then Model; an empty hit list opens nothing.
		if (eventType == PickingEvent.DoubleLeftClick) {
			if (!pickedObjects.isEmpty()) {
				Object picked = pickedObjects.get(0);
				if (picked instanceof GeometryData) {
					selectionListener.selectGeometry((GeometryData) picked);
				}
				else if (picked instanceof Mesh) {
					selectionListener.setMesh((Mesh) picked);
				}
				else if (picked instanceof Model) {
					selectionListener.setModel((Model) picked);
				}
			}
		}
	}

	private ModelPicker(AppContext context, ModelViewer modelHolder, ViewerSceneRenderer sceneRenderer,
			ModelViewController highlightHolder, ViewerController selectionListener,
			ViewerSettings viewerState) {
		this.context = context;
		this.modelHolder = modelHolder;
		this.sceneRenderer = sceneRenderer;
		this.highlightHolder = highlightHolder;
		this.selectionListener = selectionListener;
		this.viewerState = viewerState;
	}
	// Shows the bounding volumes of models, meshes and geometry and restores their previous flags.
	static final class BoundingVolumeHighlighter {
	
		boolean initialized = false;
		/**
		 * This list runs parallel to savedFlags: entry i here is the object whose earlier
		 * bounding-volume flag is entry i there, so both lists are always added to and cleared
		 * together.
		 */
		private final Array<Object> highlighted = new Array<Object>();
		private final Array<Boolean> savedFlags = new Array<Boolean>();
		public BoundingVolumeHighlighter() {
			super();
		}
		/**
		 * Each Model, Mesh or GeometryData not yet held is added, its current flag is saved, and
		 * then the flag is forced on; other types are ignored. An object already held is skipped,
		 * so its first saved flag survives. For example, a mesh whose flag was off and is picked
		 * twice keeps a single saved false.
		 */
		public final void highlight(Iterable<?> modelsToFocus) {
			for (Object o : modelsToFocus) {
				if (o instanceof Model) {
					Model model = (Model) o;
					if (!this.highlighted.contains(model)) {
						this.highlighted.add(model);
						this.savedFlags.add(model.isDrawBoundingVolume());
						model.setDrawBoundingVolume(true);
					}
				}
				else if (o instanceof Mesh) {
					Mesh mesh = (Mesh) o;
					if (!this.highlighted.contains(mesh)) {
						this.highlighted.add(mesh);
						this.savedFlags.add(Boolean.valueOf(mesh.isDrawBoundingVolume()));
						mesh.setDrawBoundingVolume(true);
					}
				}
				else if (o instanceof GeometryData) {
					GeometryData geometry = (GeometryData) o;
					if (!this.highlighted.contains(geometry)) {
						this.highlighted.add(geometry);
						this.savedFlags.add(Boolean.valueOf(geometry.isDrawBoundingVolume()));
						geometry.setDrawBoundingVolume(true);
					}
				}
			}
		}
		/**
		 * Each saved flag is written back to the object at the same index, and then both lists are
		 * emptied so the next highlight starts fresh.
		 */
		final void restore() {
			for (int i=0;i<this.highlighted.size();i++) {
				Object o = this.highlighted.get(i);
				Boolean b = this.savedFlags.get(i);
				if (o instanceof Model) {
					Model model = (Model) o;
					model.setDrawBoundingVolume(b);
				}
				else if (o instanceof Mesh) {
					Mesh mesh = (Mesh) o;
					mesh.setDrawBoundingVolume(b);
				}
				else if (o instanceof GeometryData) {
					GeometryData geometry = (GeometryData) o;
					geometry.setDrawBoundingVolume(b);
				}
			}
			this.highlighted.clear();
			this.savedFlags.clear();
		}
		/**
		 * Returns clone() of the list rather than the field itself.
		 */
		final Array<Object> getHighlighted() {
			return this.highlighted.clone();
		}
	}
}
