/*
 * Renames a graph asset and keeps any open graph editor attached to it. onValid opens an edit and
 * calls renameGraphAsset on the repository. It then looks the old name up in the edge map of the
 * graph editors and re-keys any editor it finds. A cancel closes the dialog with the abort action.
 */
package ixledex.editor;

import app.AssetRepository;
import app.ValidCallback;

import ixledex.tool.plugin.ui.DialogAction;
import ixledex.tool.ui.grapheditor.NodeGraph;

final class RenameGraphAssetCallback implements ValidCallback {
    private AssetRepository repository;
    private String oldName;

    private ProjectActions actions;

    RenameGraphAssetCallback(ProjectActions actions, AssetRepository repository, String oldName) {
        this.actions = actions;
        this.repository = repository;
        this.oldName = oldName;
    }

    @Override
    public void onValid(Object value) {
        var name = (String) value;
        actions.editor.beginEdit();

        repository.renameGraphAsset(name, oldName);

        EditorSettings editors;
        NodeGraph graph;

        // move the open editor over to the new name
        if ((graph = (editors = actions.editor.getGraphEditors()).findEdge(oldName)) != null) {
            // Storing the editor under the new key before nulling the old one means one of the two
            // keys holds it at every step.
            editors.putEdge(name, graph);
            editors.putEdge(oldName, null);
        }
    }

    @Override
    public void onCancel() {
        actions.mainFrame.getDialogManager().closeDialog(DialogAction.abortDialog);
    }
}
