/*
 * A non-modal screen that shows and hides a single widget; a close request hides it, and canClose
 * returns true. hide pops this screen from its owning ScreenStack and then makes the widget
 * invisible. show only makes the widget visible and pushes nothing onto the stack. wrap adapts any
 * Widget into this interface with an empty update and a destroy that forwards to the widget when
 * it is IDestroyable.
 */
package app;

import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.ui.widget.Widget;

public interface ToggleableWidget extends Screen {
    default void show() {
        getWidget().setVisible(true);
    }

    default boolean isVisible2() {
        return getWidget().isVisible();
    }

    @Override
    default boolean isModal() {
        return false;
    }

    @Override
    default void onPhase(ScreenPhase phase) {
    }

    @Override
    default boolean canClose() {
        hide();
        return true;
    }

    default void hide() {
        getOwner().popScreen(this);
        getWidget().setVisible(false);
    }

    ScreenStack getOwner();

    static ToggleableWidget wrap(final Widget widget, final ScreenStack owner) {
        return new ToggleableWidget() {
            @Override
            public AppContext getContext() {
                return owner
                        .getContext();
            }

            @Override
            public ScreenStack getOwner() {
                return owner;
            }

            @Override
            public Widget getWidget() {
                return widget;
            }

            @Override
            public void update() {
            }

            @Override
            public void destroy(IGLApi gl) {
                if (widget instanceof IDestroyable) {
                    ((IDestroyable) widget)
                            .destroy(gl);
                }
            }
        };
    }
}
