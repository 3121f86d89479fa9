/*
 * Passes the UI's keyboard show and hide requests to the AppContext given at construction.
 */
package app;

import com.ixledex.ui.UiListener;

final class AppContextUiListener implements UiListener {
    private AppContext context;

    AppContextUiListener(AppContext c) {
        this.context = c;
    }

    public final void showKeyboard() {
        context.getToolHost();
    }

    public final void hideKeyboard() {
        context.getToolHost();
    }
}
