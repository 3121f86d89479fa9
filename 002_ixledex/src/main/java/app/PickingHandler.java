/*
 * Handles viewport picking for the loaded model. pickEvent accepts only left clicks and double
 * left clicks, and only while a model is loaded. renderObjects draws the model with picking render
 * options bound to the given picker. processPicked filters the hits to models, meshes and geometry
 * data, highlights them and sends the highlighted set to the viewer controller; a double click
 * also opens the first hit. pickMissed re-sends the highlighted set without adding to it. The
 * nested BoundingVolumeHighlighter records each object's previous bounding-volume flag so it can
 * be put back.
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

/**
 * Handles viewport picking: clicking or double-clicking objects in the 3D view
 * to select them and passing the selection to the viewer controller.
 * <p>
 * {@link #renderObjects(IGLApi, SceneView, Picker)} renders the scene to the picking buffer so hits can be resolved.
 */
public final class PickingHandler implements Pickable {

	private final AppContext context;
	private final ModelViewer modelProvider;
	private final ViewerSceneRenderer sceneController;
	private final ModelViewController selectionProvider;
	private final ViewerController treeHelper;
	private final ViewerSettings overlay;
	/**
	 * Created once after construction by initRenderOptions and reused for every picking pass; only
	 * its picker changes from pass to pass.
	 */
	private RenderOptions renderOptions;

	@PostConstruct
	private void initRenderOptions () {
		renderOptions = new RenderOptions();
		renderOptions.setBoundingVolumeOptions(0);
		renderOptions.setPicking(true);
		// Root-only picking is off, so child models in the hierarchy can be hit as well.
		renderOptions.setPickingRootModelOnly(false);
	}

	@Override
	public final boolean pickEvent (IGLApi gl, PickingEvent event, Area viewport) {
		// Any other event, or no loaded model, makes this return false and declines the pick.
		if (event != PickingEvent.LeftClick && event != PickingEvent.DoubleLeftClick) {
			return false;
		}
		// Only allow picking when a model is loaded
		final Model model = modelProvider.getModel();
		if (model == null) return false;
		return true;
	}

	@Override
	public final void pickMissed (IGLApi gl, PickingEvent event, Area viewport) {
		// Click on empty space - no object picked
		ModelPicker.BoundingVolumeHighlighter highlighter = this.selectionProvider.getCameraControl();
		// The highlighter is restored only when its initialized flag is false. The set sent
		// afterwards may be empty after a restore.
		if (!highlighter.initialized) {
			highlighter.restore();
		}
		this.treeHelper.selectObjects(highlighter.getHighlighted());
	}

	@Override
	public final void renderObjects (IGLApi api, SceneView sceneView, Picker picker) {
		this.sceneController.resetOverlay();
		IGL gl = api.getGL();
		VolumeManipulator cameraController = this.sceneController.getVolumeManipulator();
		Model model = this.modelProvider.getModel();
		// The overlay is reset before the null checks, so the reset happens even on passes that
		// draw nothing.
		if (cameraController == null || this.overlay == null || model == null) return;
		SceneUtils.applyCamera(gl, sceneView, cameraController);
		// The picker is rebound on each pass because the same RenderOptions instance is shared by
		// all passes.
		this.renderOptions.setPickingPicker(picker);
		Renderer renderer = Renderer.get();
		renderer.start(api);
		renderer.render(model, renderOptions);
		renderer.end();
	}

	@Override
	public final void processPicked (IGLApi api, PickingEvent event, Area viewport, Object results, Set<Object> supported) {
		Array<Object> viewed = new Array<>();
		// Only models, meshes and geometry data are kept from the supported set; other picked
		// objects are ignored.
		for (Object o : supported) {
			if (o instanceof Model || o instanceof Mesh || o instanceof GeometryData) {
				viewed.add(o);
			}
		}
		// Drop highlighting when the selection changes
		ModelPicker.BoundingVolumeHighlighter highlighter = this.selectionProvider.getCameraControl();
		if (!highlighter.initialized) {
			highlighter.restore();
		}
		highlighter.highlight(viewed);
		this.treeHelper.selectObjects(highlighter.getHighlighted());
		// On a double click the first kept item is opened, and which item is first follows the
		// supported set's iteration order.
		if (event == PickingEvent.DoubleLeftClick && !viewed.isEmpty()) {
			Object item = viewed.get(0);
			if (item instanceof GeometryData) {
				treeHelper.selectGeometry((GeometryData)item);
			} else if (item instanceof Mesh) {
				treeHelper.setMesh((Mesh)item);
			} else if (item instanceof Model) {
				treeHelper.setModel((Model)item);
			}
		}
	}

	private PickingHandler (AppContext context, ModelViewer modelProvider, ViewerSceneRenderer sceneController, ModelViewController selectionProvider,
							ViewerController treeHelper, ViewerSettings overlay) {
		this.context = context;
		this.modelProvider = modelProvider;
		this.sceneController = sceneController;
		this.selectionProvider = selectionProvider;
		this.treeHelper = treeHelper;
		this.overlay = overlay;
	}

	/**
	 * Tracks the objects whose bounding volume is drawn for the selection so the
	 * flag can be reverted after selection changes.
	 */
	static final class BoundingVolumeHighlighter {
		boolean highlightEnabled = false;
		/**
		 * Parallel to savedDrawFlags: index i there holds the flag that object i had before it was
		 * highlighted.
		 */
		private final Array<Object> highlightedObjects = new Array<>();
		private final Array<Boolean> savedDrawFlags = new Array<>();

		public BoundingVolumeHighlighter () {
		}

		public final void highlight (Iterable<?> items) {
			for (Object obj : items) {
				if (obj instanceof Model) {
					Model model = (Model)obj;
					// Objects already tracked are skipped, so their saved original flag is never
					// replaced by the forced true.
					if (!highlightedObjects.contains(model)) {
						highlightedObjects.add(model);
						savedDrawFlags.add(model.isDrawBoundingVolume());
						model.setDrawBoundingVolume(true);
					}
				} else if (obj instanceof Mesh) {
					Mesh mesh = (Mesh)obj;
					if (!highlightedObjects.contains(mesh)) {
						highlightedObjects.add(mesh);
						savedDrawFlags.add(mesh.isDrawBoundingVolume());
						mesh.setDrawBoundingVolume(true);
					}
				} else if (obj instanceof GeometryData) {
					GeometryData data = (GeometryData)obj;
					if (!highlightedObjects.contains(data)) {
						highlightedObjects.add(data);
						savedDrawFlags.add(data.isDrawBoundingVolume());
						data.setDrawBoundingVolume(true);
					}
				}
			}
		}

		final void restore () {
			// Writes each saved flag back to its object, then clears both arrays so the
			// highlighter starts empty.
			for (int i = 0; i < highlightedObjects.size(); i++) {
				Object obj = highlightedObjects.get(i);
				Boolean savedFlag = savedDrawFlags.get(i);
				if (obj instanceof Model) {
					((Model)obj).setDrawBoundingVolume(savedFlag);
				} else if (obj instanceof Mesh) {
					((Mesh)obj).setDrawBoundingVolume(savedFlag);
				} else if (obj instanceof GeometryData) {
					((GeometryData)obj).setDrawBoundingVolume(savedFlag);
				}
			}
			highlightedObjects.clear();
			savedDrawFlags.clear();
		}

		final Array<Object> snapshot () {
			return this.highlightedObjects.clone();
		}
	}
}
