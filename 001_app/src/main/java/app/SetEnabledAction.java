/*
 * Shows or hides the plugin UI's log according to the flag fixed at construction; the provider
 * must be a Module.
 */
package app;

public final class SetEnabledAction implements Action {
	private final boolean isEnabled;

	public SetEnabledAction(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	@Override
	public final void run(ContextAware g) {
		applyEnabled((Module) g);
	}

	public final void applyEnabled(Module g) {
		g.getApplication().getPluginUi().setLogVisible(isEnabled);
	}
}
