package ixledex.tool.plugin.ui.widget;

/**
 * Told when a PanelToogle is minimized or restored.
 */
public interface PanelListener {

    /**
     * The new state: true once minimized, false once restored.
     */
    void onMinimizeChanged(boolean minimized);
}
