/*
 * Contract for a page that ScreenStack manages. A screen supplies its widget and its back and
 * refresh handlers, and by default it is modal and opaque.
 */
package app;

import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.ui.widget.Widget;

public interface Screen extends SceneAppProvider, IDestroyable {
	@Override
	SceneApp getSceneApp();

	default boolean hasWidget() {
		return getWidget()!=null;
	}

	Widget getWidget();

	default boolean isModal() {
		return true;
	}

	default boolean isTransparent() {
		return false;
	}

	void onDispose();

	/**
	 * @return true if handled
	 */
	boolean onBack();

	/**
	 * A method to refresh screen
	 */
	void onRefresh();
}
