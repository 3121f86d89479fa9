/*
 * Generates shaders for one model with the project store's shader generator inside computeResult,
 * then reports success to the optional callback.
 */
package app;

import com.ixledex.model.Model;

public final class GenerateModelAction extends WorkerAction {
	private final Model model;
	private final ValidCallback<Boolean> callback;

	private GenerateModelAction(Model model, ValidCallback<Boolean> callback) {
		this.model = model;
		this.callback = callback;
	}

	@Override
	protected final boolean computeResult(ContextAware g) {
		Module module = (Module) g;
		return generateModel(module);
	}

	private boolean generateModel(Module g) {
		g.getApplication().getProjectStore().getShaderGenerator().generate(model);

		if (callback != null) {
			callback.onValid(true);
		}

		// Always returns true; exceptions from generate are not caught here.
		return true;
	}
}
