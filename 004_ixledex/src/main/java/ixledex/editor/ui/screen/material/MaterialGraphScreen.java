/*
 * Hosts the material graph editing panel as a screen and hands widget, close, exit and destroy
 * handling to it. recreatePanel builds the panel and, when it replaces an existing one, carries
 * over the graph being edited. initPanel, destroy, canClose, onPhase and getWidget all dereference
 * the panel, so recreatePanel must have run before any of them.
 */
package ixledex.editor.ui.screen.material;

import app.AppContext;
import app.DefaultLoadable;
import app.Subscribes;
import app.Screen;
import app.ScreenPhase;
import app.MaterialAsset2;

import ixledex.editor.BonzaiEditor;
import ixledex.tool.plugin.ui.WidgetLoader;

import com.ixledex.opengl.IGLApi;
import com.ixledex.ui.widget.Widget;

/** Graph editor screen */
public final class MaterialGraphScreen implements Screen {
    private final AppContext application;
    private final BonzaiEditor editor;

    private MaterialGraphStudioPanel panel;

    @Override public AppContext getContext() { return this.application; }
    private BonzaiEditor getEditor() { return this.editor; }
    private MaterialGraphStudioPanel getPanel() { return this.panel; }

    private MaterialGraphScreen(AppContext application, BonzaiEditor editor) {
        this.application = application;
        this.editor = editor;
    }

    /**
     * Initialize this screen's panel to edit the given material graph asset
     */
    public final void initPanel(MaterialAsset2 mgraph) {
        this.panel.init(mgraph);
    }

    @Subscribes(eventType=DefaultLoadable.class)
    public final void recreatePanel() {
        // On a reload, the old panel's graph is kept and the old panel is queued for destruction
        // through the editor rather than destroyed at once. With no earlier panel, the new one is
        // left uninitialized.
        MaterialAsset2 mgraph = null;
        if (this.panel != null) {
            mgraph = this.panel.getMaterialGraph();
            this.editor.destroyLater(this.panel);
        }

        this.panel = WidgetLoader.loadWidget(this.editor, MaterialGraphStudioPanel.class, false);
        if (mgraph != null) {
            this.initPanel(mgraph);
        }
    }

    @Override public final void destroy(IGLApi api) { this.panel.destroy(api); }
    @Override public final void update() { /* Does nothing */ }
    /**
     * Whether the screen may close depends on the graph panel's escape handling result.
     */
    @Override public final boolean canClose() { return this.panel.onEscape(); }
    @Override public final void onPhase(ScreenPhase phase) {
        // Only the EXIT phase is forwarded, letting the panel save and reset itself.
        if (phase == ScreenPhase.EXIT) {
            this.panel.onExitScreen();
        }
    }

    @Override public final Widget getWidget() { return this.panel; }
}
