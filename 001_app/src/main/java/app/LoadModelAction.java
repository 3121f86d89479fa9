/*
 * Loads a model synchronously, logs the open and close with elapsed time, and reports to the
 * callback. Load errors, a null model or an empty model call onInvalid and return false, while a
 * usable model goes to onValid.
 */
package app;

import ixledex.tool.plugin.ui.DialogAction;
import com.ixledex.IxleDex;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.ModelReaderSettings;

public final class LoadModelAction extends WorkerAction {
	private final ModelReaderSettings settings;
	private final AssetManager assets;
	private final ValidCallback<Model> callback;

	private LoadModelAction(ModelReaderSettings settings, AssetManager assets, ValidCallback<Model> callback) {
		this.settings = settings;
		this.assets = assets;
		this.callback = callback;
	}

	@Override
	protected final boolean computeResult(ContextAware g) {
		Module module = (Module) g;
		return loadModel(module);
	}

	private boolean loadModel(Module g) {
		AppContext sceneApp = g.getApplication();

		sceneApp.getLogger().log(Logger.LogMessage.FileOpening, settings.stream.getName());

		// Set the key store for the file
		IxleDex.get().setKeyStore(stream -> settings.key);

		long time = System.currentTimeMillis();

		// Read the model
		final Model model;
		try {
			model = assets.loadModelSync(settings);
		} catch (final Throwable e) {
			sceneApp.getLogger().logException(Logger.LogMessage.Error, e);
			sceneApp.getHud().showMessage(Strings.failToLoad.format(e.getMessage()));
			callback.onInvalid();
			return false;
		}

		// Timing covers only loadModelSync; a failed load returns earlier and logs no close entry.
		time = System.currentTimeMillis() - time;
		String msg = Strings.fileLoadedIn.format(settings.stream.getName(), time);
		sceneApp.getLogger().log(Logger.LogMessage.FileClose, msg);

		if (model == null) {
			sceneApp.getHud().showDialog(DialogAction.modelErrorNotFoundDialog);
			callback.onInvalid();
			return false;
		}

		// Any mesh, child or skeleton is enough to accept the model.
		if (model.getMeshes().isEmpty() && model.getNumChilds() == 0 && model.skeleton == null) {
			sceneApp.getHud().showDialog(DialogAction.emptyModelDialog);
			callback.onInvalid();
			return false;
		}

		callback.onValid(model);
		return true;
	}
}
