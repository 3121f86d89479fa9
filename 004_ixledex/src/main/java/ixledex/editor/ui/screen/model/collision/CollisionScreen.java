package ixledex.editor.ui.screen.model.collision;

import app.AppContext;
import app.ColliderShape;
import app.DefaultLoadable;
import app.Screen;
import app.ScreenPhase;
import app.SceneNode;
import app.Subscribes;
import app.ValidCallback;

import ixledex.editor.BonzaiEditor;
import ixledex.tool.plugin.ui.WidgetLoader;

import com.ixledex.opengl.IGLApi;
import com.ixledex.ui.widget.Widget;

/// Collision studio screen.
///
/// Provides a dedicated environment for editing model collision shapes with
/// a live 3D preview, gizmos, and physics simulation.
public final class CollisionScreen implements Screen {

    /// Parent environment.
    private final AppContext context;

    /// Associated editor instance.
    private final BonzaiEditor environment;

    /// Collision studio panel.
    private ModelCollisionStudioPanel panel;

    /// Opens the collision screen, restarting the panel if a previous session
    /// existed.
    ///
    /// On each open, a fresh panel instance is created. If the screen was
    /// previously open, the existing panel is scheduled for destruction and
    /// its context is preserved for the new instance.
    @Subscribes(eventType = DefaultLoadable.class)
    public final void open() {
        // Settings from an earlier session are carried over, so reopening the screen keeps the
        // current node and descriptors.
        CollisionSettings cs = null;
        if (panel != null) {
            cs = panel.context;
            // The old panel is destroyed later rather than now, because it may still be in use
            // during this event.
            environment.destroyLater(panel);
        }

        // A new panel is always created on open, even when one already exists.
        panel = WidgetLoader.loadWidget(environment, ModelCollisionStudioPanel.class, false);
        if (cs != null)
            panel.setContext(cs);
    }

    @Override
    public final void destroy(IGLApi api) {
        // Assumes open has run; a screen destroyed before it was opened has no panel and throws.
        panel.destroy(api);
    }

    @Override
    public final void update() {
    }

    @Override
    public final boolean canClose() {
        // Closing the screen is allowed only when the panel accepts escape, so the panel can
        // cancel the close.
        return panel.onEscape();
    }

    @Override
    public final void onPhase(ScreenPhase phase) {
        if (phase == ScreenPhase.EXIT)
            panel.onExitScreen();
    }

    /// Returns the associated editor instance.
    ///
    /// @return the editor
    private BonzaiEditor getEnvironment() {
        return environment;
    }

    /// Returns the collision studio panel managed by this screen.
    ///
    /// @return the collision panel
    private ModelCollisionStudioPanel getPanel() {
        return panel;
    }

    /// Internal constructor.
    private CollisionScreen(AppContext context, BonzaiEditor environment) {
        this.context = context;
        this.environment = environment;

    }

    @Override
    public final AppContext getContext() {
        return context;
    }

    @Override
    public final Widget getWidget() {
        return panel;
    }

    /// Configures the screen to edit collision shapes for a scene node.
    ///
    /// @param node       the scene node to receive collision data
    /// @param descriptors the initial collision shape descriptors
    /// @param callback   called with updated descriptors on change
    public final void setCollisionRequest(SceneNode node, ColliderShape[] descriptors,
                                          ValidCallback<ColliderShape[]> callback) {
        // Replaces the panel's whole context with a new request for this node; the callback
        // receives the edited descriptors.
        this.panel.setContext(new CollisionSettings(node, descriptors, callback));
    }
}
