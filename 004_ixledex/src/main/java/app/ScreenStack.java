/*
 * Keeps the screen stack and a root panel that shows the top screen's widget over the loading
 * screen. Pushes are queued and applied in update(), which sends the ENTER, BACKGROUND, FOREGROUND
 * and EXIT phases. update() rebuilds the panel when the top screen changes or the layout was
 * invalidated, then updates the visible screens and toggles the loading screen. Popped screens are
 * destroyed through context.runInGl. Popping the last remaining screen calls the exit action
 * instead.
 */
package app;

import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Widget;
import com.ixledex.util.Array;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Getter;

public final class ScreenStack {
    @Getter
    private final AppContext context;
    private final LoadingScreen loadingScreen;
    @Getter
    private final Panel panel = new Panel();

    /**
     * Set by rebuildLayout; it holds at most the top screen.
     */
    private Array<Screen> visibleScreens = new Array<>();
    private final Array<Screen> screenStack = new Array<>();
    /**
     * processPending swaps in a new list, so screens queued while the queue is being processed
     * wait for the next update.
     */
    private List<Screen> pendingScreens = new Array<>();

    private Screen currentScreen = null;
    private boolean layoutDirty;
    /**
     * Set by exitScreen and read once by rebuildLayout to keep open dialogs after a pop.
     */
    private boolean screenLeft;

    private ScreenStack(AppContext context, LoadingScreen loadingScreen) {
        this.context = context;
        this.loadingScreen = loadingScreen;
    }

    @PostConstruct
    private void initPanel() {
        panel.setLayout(new GridLayout());
        panel.setInsets(0, 0, 0, 0);
    }

    @Subscribes(eventType = DefaultLoadable.class)
    public void invalidateLayout() {
        // Only marks the layout; the rebuild happens in the next update().
        this.layoutDirty = true;
    }

    // Deferred mutation
    public void queueScreen(Screen screen) {
        pendingScreens.add(screen);
    }

    public Screen getTopScreen() {
        return screenStack.peek();
    }

    public boolean tryCloseTop() {
        var screen = screenStack.peek();
        boolean result;

        if (!(result = screen.canClose())) {
            if (screenStack.size() > 1) {
                // If stack size > 1: pop
                popScreen(screen);
                result = true;
            }
        }

        return result;
    }

    public void popScreen(Screen screen) {
        // Only the top screen may be popped; any other screen throws.
        if (screen != screenStack.peek()) {
            throw new IllegalArgumentException("Screen is not current");
        }

        // The bottom screen is never popped; the exit is handled instead (return or quit).
        if (screenStack.size() == 1) {
            context.getActions().handleExit();
        } else {
            // Else: pop screen
            exitScreen(screenStack.pop());

            if (!screenStack.isEmpty()) {
                // The screen now on top is told it is in front again.
                screenStack.peek().onPhase(ScreenPhase.FOREGROUND);
            }
        }
    }

    private void popUntil(Screen screen) {
        if (!screenStack.contains(screen)) {
            throw new IllegalArgumentException("Screen does not exist");
        }

        // For a stack [A, B, C], popUntil(A) exits C, then B, and A then gets FOREGROUND; the
        // target itself stays.
        while (screenStack.peek() != screen) {
            exitScreen(screenStack.pop());
        }

        if (!screenStack.isEmpty()) {
            screenStack.peek().onPhase(ScreenPhase.FOREGROUND);
        }
    }

    private void exitScreen(Screen screen) {
        screen.onPhase(ScreenPhase.EXIT);
        screenLeft = true;
        // Destruction is passed to runInGl rather than done here.
        context.runInGl(screen::destroy);
    }

    private void processPending() {
        if (pendingScreens.isEmpty()) {
            return;
        }

        var pending = pendingScreens;
        pendingScreens = new ArrayList<>();

        for (var screen : pending) {
            // Same screen already on top
            if (!screenStack.isEmpty() && screenStack.peek() == screen) {
                continue;
            }

            // Pop to screen if it already exists
            if (screenStack.contains(screen)) {
                popUntil(screen);
            } else {
                // New screen: FOREGROUND/BACKGROUND lifecycle
                if (!screenStack.isEmpty()) {
                    // The old top gets BACKGROUND before the new screen is pushed and gets ENTER.
                    screenStack.peek().onPhase(ScreenPhase.BACKGROUND);
                }

                screenStack.push(screen);
                screen.onPhase(ScreenPhase.ENTER);
            }
        }
    }

    private void rebuildLayout() {
        var ui = context.getUI();
        Widget popup;

        // Any popup and dialog from the previous screen is closed before the new layout. A screen
        // that left has answered, and the task waiting on it may already show its next dialog, so
        // after a pop the dialogs stay.
        if ((popup = ui.getPopup()) != null) {
            popup.setVisible(false);
            ui.setPopup(null);
        }

        if (!screenLeft) {
            ui.closeAllDialogs();
        }
        screenLeft = false;
        var screens = new Array<Screen>();

        // Loading behind screen
        var widgets = new Array<Widget>();
        // The loading widget goes first; the reverse below puts the top screen's widget ahead of
        // it in the panel.
        widgets.add(loadingScreen.getWidget());

        // Top of screen stack
        int popupIndex = screenStack.size() - 1;

        if (popupIndex >= 0) {
            Screen screen;
            screens.add((screen = screenStack.get(popupIndex)));
            Widget widget = screen.getWidget();

            // A ToggleableWidget screen is shown as a dialog and is left out of the panel.
            if (screen instanceof ToggleableWidget) {
                ui.addDialog(widget);
            } else if (widget != null) {
                widgets.add(widget);
            }
        }

        Collections.reverse(widgets);
        visibleScreens = screens;
        panel.removeAll();

        for (var widget : widgets) {
            // Every widget gets weight 1, 1 and fills both axes of the grid.
            widget.getConstraint().setWeight(1, 1).setFill(true, true);
            panel.add(widget);
        }
    }

    public void update() {
        // Process queued pushes
        processPending();

        // Rebuild layout if screen changed
        Screen top;

        // The rebuild runs when the top screen's identity changes or when invalidateLayout was
        // called since the last one.
        if ((top = screenStack.peek()) != currentScreen || layoutDirty) {
            currentScreen = top;
            rebuildLayout();
            layoutDirty = false;
        }

        // Update + visibility
        boolean someFailed = false;

        for (var screen : visibleScreens) {
            boolean result = top.hasContent(); // hasContent() could change in following update()
            screen.update();
            if (screen.getWidget() != null) screen.getWidget().setVisible(result);

            if (!result) {
                someFailed = true;
            }
        }

        // Loading screen
        if (someFailed) {
            loadingScreen.getWidget().setVisible(true);
        } else if (loadingScreen.getWidget().isVisible()) {
            loadingScreen.start();
        }
    }
}
