/*
 * The contract ScreenStack drives: a screen supplies its root widget, says whether it may close,
 * receives phase changes and is updated each frame.
 */
package app;

import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.ui.widget.Widget;

public interface Screen extends ContextAware, IDestroyable {
    public AppContext getContext();

    @Override
    default AppContext getApplication() {
        return getContext();
    }

    public Widget getWidget();

    public default boolean hasContent() {
        // ScreenStack reads this on the top screen to choose between its widget and the loading
        // screen.
        return getWidget() != null;
    }

    public default boolean isBackgroundVisible() {
        return true;
    }

    /**
     * @return If this screen is a modal.
     */
    default boolean isModal() {
        return false;
    }

    boolean canClose();

    void onPhase(ScreenPhase phase);

    void update();
}
