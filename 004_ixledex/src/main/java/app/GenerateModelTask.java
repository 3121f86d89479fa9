/*
 * Runs the project store's shader generator on one model as an async action, then reports true to
 * the optional callback. The owner must be a Module, and the task returns true whenever generation
 * returns.
 */
package app;

import com.ixledex.model.Model;

public final class GenerateModelTask extends AsyncAction {
  private final Model model;
  private final ValidCallback<Boolean> callback;

  @Override
  protected boolean perform(ContextAware owner) {
    Module module = (Module) owner;
    boolean result = this.generate2(module);
    return result;
  }

  public GenerateModelTask(Model model, ValidCallback<Boolean> callback) {
    this.model = model;
    this.callback = callback;
  }

  private boolean generate2(Module module) {
    AppContext application = module.getApplication();
    application.getProjectStore().getShaderGenerator().generate(this.model);
    if (this.callback != null) this.callback.onValid(true);
    return true;
  }
}
