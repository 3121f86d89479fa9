/*
 * Stores a prepared material graph under the name a dialog returns: onValid opens an edit, adds
 * the graph to the project repository under that name and opens the material it returns, while a
 * cancel closes the dialog with the abort action.
 */
package ixledex.editor;

import app.ValidCallback;

import ixledex.tool.plugin.ui.DialogAction;

import com.ixledex.material.graph.MaterialGraph;

final class CreateMaterialGraphCallback implements ValidCallback {
    private MaterialGraph graph;

    private ProjectActions actions;

    CreateMaterialGraphCallback(ProjectActions actions, MaterialGraph graph) {
        this.actions = actions;
        this.graph = graph;
    }

    @Override
    public void onValid(Object value) {
        var name = (String) value;
        actions.editor.beginEdit();

        var material = actions.editor.getProject().getRepository().addMaterialGraph(name, graph);
        actions.assetLoader.openMaterial(material);
    }

    @Override
    public void onCancel() {
        actions.mainFrame.getDialogManager().closeDialog(DialogAction.abortDialog);
    }
}
