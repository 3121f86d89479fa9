/*
 * Passes an editor tool on to the active layer of the editor screen. The editor screen, editor and
 * context come from the editor's injector, not from this class.
 */
package app;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.ui.screen.editor.EditorScreen;
import ixledex.editor.ui.screen.editor.EditorTool;

final class SelectionRelay {

    @Bound
    private AppContext events;
    @Bound
    private BonzaiEditor editor;
    @Bound
    private EditorScreen editorPanel;

    public SelectionRelay(BonzaiEditor editor) {
        editor.getInjector().inject(this);
    }

    private void forwardSelection(EditorTool tool) {
        editorPanel.activeLayer().setTool(tool);
    }
}
