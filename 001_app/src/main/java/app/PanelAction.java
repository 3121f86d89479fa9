/*
 * Base for actions that build a browse request and show it as a browser on the application's HUD.
 */
package app;

import ixledex.tool.plugin.ui.Hud;

public abstract class PanelAction<T extends ContextAware> implements Action<T> {

    @Override
    public final void run(T g) {
        Hud.BrowseRequest request = createPanel();
        g.getApplication().getHud().showBrowser(request);
    }

    protected abstract Hud.BrowseRequest createPanel();
}
