package ixledex.hydraxskyx.ui;

import app.DefaultLoadable;
import app.Subscribes;

import ixledex.hydraxskyx.SoldelioSkyxModule;
import ixledex.tool.plugin.ui.WidgetLoader;

import com.ixledex.ui.widget.Menu;

/**
 * Owns the loaded editor panel for the plugin. The panel stays null until loadEditorPanel runs, so
 * getEditorPanel and getMenu depend on it having run first.
 */
public final class SoldelioSkyxEditorHolder {
    // Plugin to use.
    private final SoldelioSkyxModule plugin;
    // Binder.
    private final SoldelioSkyxPanelController binder;
    // The panel.
    private SoldelioSkyxEditorPanel editorPanel;

    /**
     * Constructs the class.
     *
     * @param plugin    The plugin to use.
     * @param binder    The binder.
     */
    private SoldelioSkyxEditorHolder(SoldelioSkyxModule plugin,
                                   SoldelioSkyxPanelController binder) {
        this.plugin = plugin;
        this.binder = binder;
    }

    /**
     * Loads the editor panel and binds listeners.
     */
    @Subscribes(eventType = DefaultLoadable.class)
    public final void loadEditorPanel() {
        // The panel must be loaded before init runs, because the binder attaches its
        // listeners to this panel.
        this.editorPanel = WidgetLoader.loadWidget(this.plugin, SoldelioSkyxEditorPanel.class, true);
        this.binder.init();
    }

    public final SoldelioSkyxEditorPanel getEditorPanel() {
        return this.editorPanel;
    }

    public final Menu getMenu() {
        return this.editorPanel.getMenu();
    }
}
