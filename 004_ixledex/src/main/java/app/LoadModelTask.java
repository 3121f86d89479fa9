/*
 * Loads a model synchronously inside an async action, timing and logging the load, then passes the
 * model to the callback or cancels. Failures take three routes: an exception shows its message as
 * info, a null result shows the not-found dialog, and a model with no meshes, children or skeleton
 * shows the empty-model dialog. The callback is called without a null check, so one is required.
 */
package app;

import ixledex.tool.plugin.ui.DialogAction;
import com.ixledex.IxleDex;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.ModelReaderSettings;

public final class LoadModelTask extends AsyncAction {
  private final ModelReaderSettings settings;
  private final AssetManager assetManager;
  private final ValidCallback<Model> callback;

  @Override
  protected boolean perform(ContextAware owner) {
    Module module = (Module) owner;
    boolean result = this.loadModel(module);
    return result;
  }

  private boolean loadModel(Module module) {
    AppContext application = module.getApplication();
    application.getLogger().log(Logger.LogMessage.FileOpening, this.settings.stream.getName());
    // Installs, globally and before reading, a key store that returns the settings' key for any
    // stream.
    IxleDex.get().setKeyStore(stream -> this.settings.key);
    long beforeTime = System.currentTimeMillis();
    Model model;
    try {
      model = this.assetManager.loadModelSync(this.settings);
    } catch (Throwable e) {
      application.getLogger().logException(Logger.LogMessage.Error, e);
      application.getHud().showInfo((Object)Strings.failToLoad.format(new Object[]{e.getMessage()}));
      this.callback.onCancel();
      return false;
    }
    long afterTime = System.currentTimeMillis();
    // The elapsed time in milliseconds is formatted with the stream name; readings of 1200 and
    // 1450 give 250.
    String logEntry = Strings.fileLoadedIn.format(this.settings.stream.getName(), afterTime - beforeTime);
    application.getLogger().log(Logger.LogMessage.FileClose, logEntry);
    if (model == null) {
      application.getHud().showDialog(DialogAction.modelErrorNotFoundDialog);
      this.callback.onCancel();
      return false;
    }
    // A model counts as empty only if all three are missing, so a skeleton alone is still
    // accepted.
    if (model.getMeshes().isEmpty() && model.getNumChilds() == 0 && model.skeleton == null) {
      application.getHud().showDialog(DialogAction.emptyModelDialog);
      this.callback.onCancel();
      return false;
    }
    this.callback.onValid(model);
    return true;
  }

  public LoadModelTask(ModelReaderSettings settings, AssetManager assetManager, ValidCallback<Model> callback) {
    this.settings = settings;
    this.assetManager = assetManager;
    this.callback = callback;
  }
}
