/*
 * Applies a configured Optimizer to one model. Each static factory builds a preset, and the
 * private constructor pairs it with the model. perform passes the viewer's Z-up setting as the
 * transform flag, then refreshes the plugin. All six presets turn on vertex range optimization.
 */
package app;

import ixledex.viewer.ModelViewer;
import ixledex.viewer.ViewerSettings;
import com.ixledex.model.Model;
import com.ixledex.model.util.Optimizer;

/** Command that optimizes a model with a configured {@link Optimizer}. */
public final class ModelOptimizeCommand extends AsyncAction
{
	private final Optimizer optimizer;
	private final Model model;

	/**
	 * Starts from the options Optimizer.getBestOptions picks for this model, then adds removal of
	 * hidden objects and unloaded maps.
	 */
	public static ModelOptimizeCommand createBestOptimized(Model model) {
		Optimizer optimizer = Optimizer.getBestOptions(model);
		optimizer.setOptimizeVertexRange(true);

		optimizer.setRemoveHiddenObject(true);
		optimizer.setRemoveMapNotLoaded(true);

		return new ModelOptimizeCommand(optimizer, model);
	}

	/**
	 * Combines removal of hidden and empty objects, unused materials, unloaded maps and unused
	 * vertex attributes with merging of duplicated materials.
	 */
	public static ModelOptimizeCommand createCleanup(Model model) {
		Optimizer optimizer = new Optimizer();
		optimizer.setOptimizeVertexRange(true);
		optimizer.setRemoveHiddenObject(true);
		optimizer.setRemoveEmptyObject(true);
		optimizer.setRemoveUnusedMaterial(true);
		optimizer.setRemoveMapNotLoaded(true);
		optimizer.setMergeDuplicatedMaterials(true);
		optimizer.setRemoveUnusedVertexAttributes(true);

		return new ModelOptimizeCommand(optimizer, model);
	}

	public static ModelOptimizeCommand createTransformed(Model model) {
		Optimizer optimizer = new Optimizer();
		optimizer.setOptimizeVertexRange(true);
		optimizer.setTransformAll(true);

		return new ModelOptimizeCommand(optimizer, model);
	}

	/**
	 * Flattens both the model and mesh hierarchies and merges meshes that share a material ID.
	 */
	public static ModelOptimizeCommand createFlattened(Model model) {
		Optimizer optimizer = new Optimizer();
		optimizer.setOptimizeVertexRange(true);
		optimizer.setFlattenModelHierarchy(true);
		optimizer.setFlattenMeshHierarchy(true);
		optimizer.setMergeMeshPerMaterialId(true);

		return new ModelOptimizeCommand(optimizer, model);
	}

	public static ModelOptimizeCommand createWithoutAnimation(Model model) {
		Optimizer optimizer = new Optimizer();
		optimizer.setOptimizeVertexRange(true);
		optimizer.setRemoveAnimation(true);

		return new ModelOptimizeCommand(optimizer, model);
	}

	/**
	 * The level is passed to the optimizer as given, with no range check here.
	 */
	public static ModelOptimizeCommand createCompressed(Model model, int compression) {
		Optimizer optimizer = new Optimizer();
		optimizer.setOptimizeVertexRange(true);
		optimizer.setAnimationCompressionLevel(compression);

		return new ModelOptimizeCommand(optimizer, model);
	}

	private boolean optimize(ModelViewer app) {
		ViewerSettings viewerSettings = app.getOptions();
		ViewConfiguration t = viewerSettings.getListener();
		boolean transform = t.isZUp();
		// No result from optimize is used, and this method returns true whenever it finishes, so a
		// failure shows up only as an exception.
		optimizer.optimize(model, transform);
		app.getPlugin().refresh();
		return true;
	}

	private ModelOptimizeCommand(Optimizer optimizer, Model model) {
		this.optimizer = optimizer;
		this.model = model;
	}

	@Override
	protected final boolean perform(ContextAware app) {
		return optimize((ModelViewer) app);
	}
}
