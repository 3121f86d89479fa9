/*
 * Shows or hides both side panel groups of the editor screen together, and moves the hint widget's
 * second inset to 2 when the panels show or to 32 when they are hidden.
 */
package app;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.ui.screen.editor.EditorPanel;

public final class EditorPanelCommand implements Action {
	private final boolean showPanels;

	public final void configurePanels(BonzaiEditor edt) {
		EditorPanel panel = edt.getEditorScreen().getEditorPanel();
		panel.showLeftPanels(showPanels);
		panel.showRightPanels(showPanels);
		panel.getHintabout().setInsets(0, showPanels ? 2 : 32, 0, 0);
	}

	public EditorPanelCommand(boolean showPanels) {
		this.showPanels = showPanels;
	}

	@Override
	public final void run(ContextAware source) {
		// Throws ClassCastException unless the source is a BonzaiEditor.
		BonzaiEditor edt = (BonzaiEditor) source;
		EditorPanel panel = edt.getEditorScreen().getEditorPanel();
		panel.showLeftPanels(showPanels);
		panel.showRightPanels(showPanels);
		panel.getHintabout().setInsets(0, showPanels ? 2 : 32, 0, 0);
	}
}
