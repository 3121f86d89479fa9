package app;

import com.ixledex.model.Model;

/**
 * Runs the render loop's generator on the model and always reports success.
 */
public final class GenerateModelAction extends WorkerAction {
	private final Model model;
	private final AssetCallback<Boolean> callback;

	private GenerateModelAction(Model model, AssetCallback<Boolean> callback) {
		this.model = model;
		this.callback = callback;
	}

	@Override
	protected final boolean execute(SceneAppProvider g) {
		AssetType asset = (AssetType) g;
		return generateModel(asset);
	}

	private boolean generateModel(AssetType g) {
		g.getSceneApp().getRenderLoop().getGenerator().generate(model);

		// The callback is optional; null means nobody waits for the result.
		if (callback != null) {
			callback.onValid(true);
		}

		return true;
	}
}
