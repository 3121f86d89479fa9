/*
 * A Screen whose widget is shown as a dialog instead of a full page. show and hide switch the
 * widget's visibility, and hide also pops the screen from its ScreenStack. create wraps an
 * existing widget and stack into such a screen, taking its context from the stack.
 */
package app;

import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.ui.widget.Widget;

public interface DialogScreen extends Screen {
	default void show() {
		getWidget().setVisible(true);
	}
	default void hide() {
		getScreenStack().popScreen(this);
		getWidget().setVisible(false);
	}
	default boolean isShowing() {
		return getWidget().isVisible();
	}

	@Override default boolean isBackgroundVisible() {
		return false;
	}

	@Override default void onPhase(ScreenPhase phase) {
	}

	/**
	 * Closing always hides first, which pops the screen, and then reports the close as allowed.
	 */
	@Override default boolean canClose() {
		hide();
		return true;
	}

	ScreenStack getScreenStack();

	static DialogScreen create(Widget widget, ScreenStack screenStack) {
		return new DialogScreen() {

			@Override public final AppContext getContext() {
				return screenStack.getContext();
			}

			@Override public final ScreenStack getScreenStack() {
				return screenStack;
			}

			@Override public final Widget getWidget() {
				return widget;
			}

			@Override public final void update() {
			}

			@Override public final void destroy(IGLApi api) {
				// Only widgets that implement IDestroyable are released through the GL api; other
				// widgets need no cleanup here.
				if(widget instanceof IDestroyable) {
					((IDestroyable) widget).destroy(api);
				}
			}
		};
	}
}
