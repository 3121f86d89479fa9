/*
 * Builds and draws the editor's view of a level by walking a tree of game objects under one root
 * and keeping the renderable ones that pass frustum culling. updateVisibility must run before
 * render: it releases the previous frame's pooled CullItems back to the pool, refreshes the
 * frustum and fills visibleItems through VisibilityFilter, which render then draws, with a flat
 * color per object when picking. The root is either created and owned here or passed in by a
 * caller. Only an owned root is synchronized each frame and stripped of its game objects on
 * destroy.
 */
package ixledex.editor.gl.level;

import app.SnapshotEntry;
import ixledex.editor.BonzaiEditor;
import ixledex.editor.gl.level.component.ComponentFieldUtil;

import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.component.RenderableComponent;
import com.ixledex.math.Mat4x4;
import com.ixledex.memory.ObjectPool;
import com.ixledex.model.ModelInstance;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.opengl.helper.Picker;
import com.ixledex.physics.PhysicWorld;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.renderer.Renderer;
import com.ixledex.scene.SceneView;
import com.ixledex.scene.visibility.Visibility;
import com.ixledex.util.Array;
import com.ixledex.util.Trees;
import com.ixledex.visibility.CullTest;
import com.ixledex.visibility.Frustum;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.ICullable;
import com.ixledex.visibility.ICullableNode;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.OrientedVolume;
import com.ixledex.visibility.VolumeOptions;

import java.util.function.Predicate;

final class EditModeScene implements IDestroyable {

	private final BonzaiEditor editor;

	/**
	 * Either a root created by the one-argument constructor or one handed in by the caller;
	 * ownsRoot records which.
	 */
	private GameObject rootObject;
	private boolean ownsRoot;

	private boolean frustumFrozen;

	private PhysicWorld physicWorld;

	/**
	 * CullItems are taken from this pool during the tree walk and returned either at once when
	 * culled or on the next clearItems.
	 */
	private final ObjectPool<CullItem> itemPool;
	private final Array<CullItem> visibleItems;

	private final VisibilityFilter visibilityFilter;
	private final Visibility visibility;

	private boolean sortEnabled;
	/**
	 * Reused for every picking pass so no RenderOptions is allocated per frame; renderItems copies
	 * the caller's render mode and bounding volume options into it.
	 */
	private final RenderOptions pickOptions;

	public EditModeScene(BonzaiEditor editor, GameObject rootObject) {
		// The one-argument constructor allocates its own root and marks it owned, so both fields
		// are overwritten after it returns.
		this(editor);
		this.rootObject = rootObject;
		ownsRoot = false;
	}

	public EditModeScene(BonzaiEditor editor) {
		this.editor = editor;

		itemPool = new ObjectPool<CullItem>(16, () -> new CullItem());
		visibleItems = new Array<CullItem>(128);

		visibilityFilter = new VisibilityFilter();
		visibility = new Visibility();
		visibility.setFrustumCullingMaxDepth(0);

		sortEnabled = true;

		pickOptions = new RenderOptions();
		pickOptions.setPicking(true);

		rootObject = new GameObject();
		ownsRoot = true;
	}

	public final PhysicWorld getPhysicWorld() {
		// Created lazily on first request and then kept for this scene's lifetime.
		if (physicWorld == null) {
			physicWorld = new PhysicWorld();
		}
		return physicWorld;
	}

	public final void updateVisibility(SceneView sceneView) {
		// A root passed in by the caller is not synchronized here.
		if (ownsRoot) {
			rootObject.synchronize();
		}
		Frustum frustum = visibility.getFrustum();

		// Update frustum
		if (!frustumFrozen) {
			frustum.update(sceneView.getView());
		}

		// Collect the visible items
		clearItems();
		Trees.visitIgnoreRoot(rootObject, visibilityFilter);

		// Sort
		if (sortEnabled) {
			// The same array is passed as source and destination, so the visible list is reordered
			// in place.
			visibility.sort(visibleItems, visibleItems, true);
		}
	}

	public final void render(Renderer renderer, RenderOptions options) {
		boolean isLoading = editor.getActiveWorld().isLoading();

		// Render the world
		if (!isLoading) {
			renderItems(renderer, options);
		}

		// Render the snapshots
		for (SnapshotEntry entry : editor.getActiveWorld().getSnapshots().getEntries()) {
			// Enabled snapshots draw, get their own visitor run over the tree, then reset;
			// disabled ones have their GL resources destroyed on every pass.
			if (entry.isEnabled()) {
				entry.render(renderer);

				Trees.visitIgnoreRoot(rootObject, entry.getVisitor());

				entry.reset();
			} else {
				entry.destroy(renderer.getCurrentContext());
			}
		}
	}

	private void renderItems(Renderer renderer, RenderOptions options) {
		// Picking needs options that report it; with null options items draw with their own render
		// options.
		boolean picking = options != null && options.isPicking();
		Picker picker = options != null ? options.getPickingPicker() : null;

		if (picking) {
			pickOptions.setRenderMode(options.getRenderMode());
			pickOptions.setBoundingVolumeOptions(options.getBoundingVolumeOptions());

			options = pickOptions;
		}

		// Draw regular items
		GLc glc = renderer.getCurrentContext().getGL().getGLc();

		MatrixStack modelview = glc.getModelview();

		// Each item is drawn inside its own modelview push and pop, so world matrices never
		// accumulate across items.
		for (CullItem item : visibleItems) {
			boolean pushed = item.worldMatrix != null;

			// Transform item into world space
			if (pushed) {
				modelview.push();
				modelview.multiply(item.worldMatrix);
			}

			// An exact class match: only ModelInstance itself is drawn, not subclasses or other
			// cullables.
			if (item.cullable.getClass() == ModelInstance.class) {
				ModelInstance instance = (ModelInstance) item.cullable;
				if (picking && picker != null) {
					// The picker color is keyed by the item's GameObject, so a hit maps back to
					// the object.
					glc.setColor(picker.getColorId(item.pickId));
				}

				renderer.render(instance.getModel(), picking ? options : instance.renderOptions);
			}

			if (pushed) {
				modelview.pop();
			}
		}
		if (picking && picker != null) {
			// Resets the draw color to opaque white so later drawing is not tinted by the last
			// pick id.
			glc.setColor(1f, 1f, 1f, 1f);
		}
	}

	/**
	 * Fills a pooled item: the object's world matrix goes into the item's own buffer and the
	 * cullable's matrix into its scratch matrix, then set combines them.
	 */
	private CullItem obtainItem(GameObject gameObject, ICullableNode cullable) {
		CullItem item = itemPool.use();
		Mat4x4 worldMatrix = gameObject.getWorldMatrix(item.worldMatrixBuffer);
		Mat4x4 matrix = cullable.getMatrix(item.scratchMatrix);

		item.set(cullable, worldMatrix, matrix);

		// Pick object
		item.pickId = gameObject;

		return item;
	}

	private void releaseItem(CullItem item) {
		// Only the cullable reference is dropped; both matrices are overwritten on the next set.
		item.clear();
		itemPool.release(item);
	}

	private void clearItems() {
		while (!visibleItems.isEmpty()) {
			releaseItem(visibleItems.removeLast());
		}
	}

	/**
	 * Pooled record of one renderable, its world matrix and its matrix combined into world space,
	 * used both for culling and drawing.
	 */
	private static final class CullItem implements IBoundable {
		final Mat4x4 worldMatrixBuffer;
		Mat4x4 worldMatrix;

		final Mat4x4 scratchMatrix;
		Mat4x4 matrix;

		ICullable cullable;
		Object pickId;

		private CullItem() {
			worldMatrixBuffer = new Mat4x4();
			scratchMatrix = new Mat4x4();
		}

		/**
		 * With a world matrix, scratchMatrix ends holding the cullable's matrix combined with it,
		 * and matrix points at scratchMatrix; without one, matrix stays as the cullable returned
		 * it.
		 */
		private void set(ICullable cullable, Mat4x4 worldMatrix, Mat4x4 matrix) {
			this.cullable = cullable;
			this.worldMatrix = worldMatrix;
			this.matrix = matrix;
			if (this.worldMatrix != null) {
				// Transform into world space
				this.matrix = scratchMatrix.multiply(this.worldMatrix, this.scratchMatrix);
			}
		}

		private void clear() {
			cullable = null;
		}

		@Override
		public final IVolume<?> getVolume(int flags) {
			// The cullable is always asked for a volume with the oriented flag added; only a
			// caller that did not ask for one gets it wrapped with this item's matrix.
			IVolume<?> volume = cullable.getVolume(VolumeOptions.withOrientedFlag(flags));
			if (VolumeOptions.hasOrientedFlag(flags)) {
				return volume;
			}
			return OrientedVolume.of(volume, matrix);
		}
	}

	@Override
	public final void destroy(IGLApi api) {
		// Releases pooled items and snapshot GL resources; an owned root also has every game
		// object below it destroyed and its children detached.
		clearItems();
		for (SnapshotEntry entry : editor.getActiveWorld().getSnapshots().getEntries()) {
			entry.destroy(api);
		}

		if (ownsRoot) {
			for (GameObject gameObject : Trees.list(rootObject, false)) {
				ComponentFieldUtil.destroyGameObject(gameObject);
			}
			rootObject.removeChilds();
		}
	}

	final class VisibilityFilter implements Predicate<GameObject> {

		private EditModeScene owner;

		VisibilityFilter() {
			owner = EditModeScene.this;
		}

		/**
		 * Adds the node's renderable to visibleItems when the node is visible, its renderable
		 * component reports a visible cullable and culling returns Visible; the node's visibility
		 * flag is what goes back to the tree walk.
		 */
		private boolean testObject(GameObject gameObject) {
			boolean skipNode = gameObject.isNodeVisible();
			if (skipNode) {
				RenderableComponent object = gameObject.renderable;
				if (object != null) {
					// A component not yet bound to a game object is initialized with this node
					// before use.
					if (object.getGameObject() == null) {
						object.init(gameObject);
					}
					ICullableNode cullable = object.getRenderable();
					if (cullable.isVisible()) {
						CullItem item = owner.obtainItem(gameObject, cullable);
						CullTest cullTest = owner.visibility.cull(item);
						if (cullTest == CullTest.Visible) {
							owner.visibleItems.add(item);
						} else {
							owner.releaseItem(item);
						}
					}
				}
			}
			return skipNode;
		}

		@Override
		public final boolean test(GameObject gameObject) {
			return testObject(gameObject);
		}

	}

	public final GameObject getRootObject() {
		return rootObject;
	}

	private boolean isFrustumFrozen() {
		return frustumFrozen;
	}

	public final void setFrustumFrozen(boolean frustumFrozen) {
		this.frustumFrozen = frustumFrozen;
	}

	private boolean isSortEnabled() {
		return sortEnabled;
	}

	public final void setSortEnabled(boolean sortEnabled) {
		this.sortEnabled = sortEnabled;
	}

}
