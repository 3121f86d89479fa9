/*
 * Shows or hides the log in the application's plugin UI. The owner passed to run must be a Module.
 */
package app;

public final class SetFlagAction implements Action {
  private final boolean enabled;
  @Override
  public void run(ContextAware owner) {
    this.applyFlag((Module) owner);
  }

  public void applyFlag(Module module) {
    module.getApplication().getPluginUi().setLogVisible(this.enabled);
  }

  private static boolean alwaysTrue() {
    return true;
  }

  public SetFlagAction(boolean enabled) {
    this.enabled = enabled;
  }
}
