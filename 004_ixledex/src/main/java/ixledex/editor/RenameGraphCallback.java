/*
 * Renames a graph and keeps any open graph editor attached to it. onValid opens an edit and calls
 * renameGraph on the repository. It then looks the old name up in the node map of the graph
 * editors and re-keys any editor it finds. A cancel closes the dialog with the abort action.
 */
package ixledex.editor;

import app.AssetRepository;
import app.ValidCallback;

import ixledex.tool.plugin.ui.DialogAction;
import ixledex.tool.ui.grapheditor.NodeGraph;

final class RenameGraphCallback implements ValidCallback {
    private AssetRepository repository;
    private String oldName;

    private ProjectActions actions;

    RenameGraphCallback(ProjectActions actions, AssetRepository repository, String oldName) {
        this.actions = actions;
        this.repository = repository;
        this.oldName = oldName;
    }

    @Override
    public void onValid(Object value) {
        var name = (String) value;
        actions.editor.beginEdit();

        repository.renameGraph(name, oldName);

        EditorSettings editors;
        NodeGraph graph;

        // move the open editor over to the new name
        if ((graph = (editors = actions.editor.getGraphEditors()).findNode(oldName)) != null) {
            // The new key is filled before the old key is set to null, so the editor is reachable
            // under one of the names throughout.
            editors.putNode(name, graph);
            editors.putNode(oldName, null);
        }
    }

    @Override
    public void onCancel() {
        actions.mainFrame.getDialogManager().closeDialog(DialogAction.abortDialog);
    }
}
