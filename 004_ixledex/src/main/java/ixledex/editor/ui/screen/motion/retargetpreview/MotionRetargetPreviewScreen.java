/*
 * Screen wrapper around a MotionRetargetPreviewPanel: open loads a fresh panel, and the screen
 * forwards retarget selection, destruction, close checks and the exit phase to it.
 */
package ixledex.editor.ui.screen.motion.retargetpreview;

import app.AppContext;
import app.DefaultLoadable;
import app.RetargetedMotionAsset;
import app.Screen;
import app.ScreenPhase;
import app.Subscribes;

import ixledex.editor.BonzaiEditor;
import ixledex.tool.plugin.ui.WidgetLoader;

import com.ixledex.opengl.IGLApi;
import com.ixledex.ui.widget.Widget;

public final class MotionRetargetPreviewScreen implements Screen
{
    private final AppContext engine;

    private final BonzaiEditor screenManager;

    private MotionRetargetPreviewPanel panel;

    /**
     * Requires open to have run first, since panel is null until a panel is loaded.
     */
    public final void setRetarget(final RetargetedMotionAsset motionRetarget)
    {
        panel.init(motionRetarget);
    }

    @Subscribes(eventType = DefaultLoadable.class)
    public final void open()
    {
        // Any existing panel is queued for destruction and replaced; its retarget is re-applied to
        // the new panel only when getMotionRetarget returns one.
        RetargetedMotionAsset oldRetarget = null;
        if (panel != null)
        {
            oldRetarget = panel.getMotionRetarget();
            screenManager.destroyLater(panel);
        }
        panel = WidgetLoader.loadWidget(screenManager, MotionRetargetPreviewPanel.class, false);
        if (oldRetarget != null)
        {
            setRetarget(oldRetarget);
        }
    }

    @Override
    public final void destroy(final IGLApi api)
    {
        panel.destroy(api);
    }

    @Override
    public final void update()
    {
    }

    @Override
    public final boolean canClose()
    {
        // Closing is decided by the panel's onEscape, which answers false.
        return panel.onEscape();
    }

    @Override
    public final void onPhase(final ScreenPhase phase)
    {
        // Only the exit phase is handled: the panel empties its previews and queues its own
        // destruction.
        if (phase == ScreenPhase.EXIT)
        {
            panel.onExitScreen();
        }
    }

    private MotionRetargetPreviewScreen(final AppContext engine, final BonzaiEditor screenManager)
    {
        this.engine = engine;
        this.screenManager = screenManager;
    }

    @Override
    public final AppContext getContext()
    {
        return engine;
    }

    private BonzaiEditor getScreenManager()
    {
        return screenManager;
    }

    private MotionRetargetPreviewPanel getPanel()
    {
        return panel;
    }

    @Override
    public final Widget getWidget()
    {
        return panel;
    }
}
