package app;

import ixledex.tool.plugin.ui.PopupType;
import com.ixledex.IxleDex;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.ModelReaderSettings;

/**
 * Loads a model synchronously on the worker and reports the result exactly once through the
 * callback.
 */
public final class LoadModelAction extends WorkerAction {
	private final ModelReaderSettings settings;
	private final AssetManager assets;
	private final AssetCallback<Model> callback;

	private LoadModelAction(ModelReaderSettings settings, AssetManager assets, AssetCallback<Model> callback) {
		this.settings = settings;
		this.assets = assets;
		this.callback = callback;
	}

	@Override
	protected final boolean execute(SceneAppProvider g) {
		AssetType asset = (AssetType) g;
		return loadModel(asset);
	}

	private boolean loadModel(AssetType g) {
		SceneApp sceneApp = g.getSceneApp();

		sceneApp.getLogger().log(LogLevel.FileOpening, settings.stream.getName());

		// Set the key store for the file
		IxleDex.get().setKeyStore(stream -> settings.key);

		long time = System.currentTimeMillis();

		// Read the model
		final Model model;
		try {
			model = assets.loadModelSync(settings);
		} catch (final Throwable e) {
			sceneApp.getLogger().log(LogLevel.Error, e);
			sceneApp.getHud().showMessage(CommandType.failToLoad.format(e.getMessage()));
			callback.onInvalid();
			return false;
		}

		// Elapsed milliseconds, for example a start of 1000 and an end of 1250 logs 250.
		time = System.currentTimeMillis() - time;
		String msg = CommandType.fileLoadedIn.format(settings.stream.getName(), time);
		sceneApp.getLogger().log(LogLevel.FileClose, msg);

		// A load that returns null is treated as not found, not as an exception.
		if (model == null) {
			sceneApp.getHud().showPopup(PopupType.MODEL_ERROR_NOT_FOUND);
			callback.onInvalid();
			return false;
		}

		// A model counts as empty only when it has no meshes, no children and no skeleton; any one
		// of these is enough to accept it.
		if (model.getMeshes().isEmpty() && model.getNumChilds() == 0 && model.skeleton == null) {
			sceneApp.getHud().showPopup(PopupType.EMPTY_MODEL);
			callback.onInvalid();
			return false;
		}

		callback.onValid(model);
		return true;
	}
}
