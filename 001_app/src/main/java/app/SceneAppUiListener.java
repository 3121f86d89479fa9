package app;

import com.ixledex.ui.UiListener;

/** assigned as global ui listener */
final class SceneAppUiListener implements UiListener {
	/**
	 * Keeps a strong reference to the app for as long as the UI holds this listener.
	 */
	private SceneApp sceneApp;
	SceneAppUiListener(SceneApp sceneApp) {
		this.sceneApp = sceneApp;
	}

	/**
	 * Both keyboard callbacks only fetch the tool host and ignore it, so they do nothing visible.
	 */
	@Override
	public void showKeyboard() {
		sceneApp.getToolHost();
	}
	@Override
	public void hideKeyboard() {
		sceneApp.getToolHost();
	}
}
