package app;

/**
 * Turns the plugin bridge on or off with the flag fixed at construction.
 */
public final class SetEnabledAction implements Action {
	private final boolean isEnabled;

	public SetEnabledAction(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	@Override
	public final void run(SceneAppProvider g) {
		applyEnabled((AssetType) g);
	}

	public final void applyEnabled(AssetType g) {
		g.getSceneApp().getPluginBridge().setEnabled(isEnabled);
	}
}
