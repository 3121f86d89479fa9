package app;

import ixledex.editor.BonzaiEditor;

/**
 * Shows or hides both side panels of the editor screen at once (the H key of EditorScreen).
 */
public final class PanelVisibilityAction {
    private final boolean visible;

    public PanelVisibilityAction(boolean visible) {
        this.visible = visible;
    }

    /**
     * Both sides get the same value, so they always show or hide together.
     */
    public final void apply(BonzaiEditor editor) {
        editor.getEditorScreen().getEditorPanel().showLeftPanels(visible);
        editor.getEditorScreen().setRightPanelsVisible(visible);
    }
}
