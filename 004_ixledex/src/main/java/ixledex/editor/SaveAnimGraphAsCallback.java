/*
 * Saves an animation graph under the name a dialog returns: onValid opens an edit, adds the graph
 * to the project repository under that name and selects the same graph object through the asset
 * loader, while a cancel closes the dialog with the abort action.
 */
package ixledex.editor;

import app.ValidCallback;

import ixledex.tool.plugin.ui.DialogAction;

import com.ixledex.animation.graph.AnimGraph;

final class SaveAnimGraphAsCallback implements ValidCallback {
    private AnimGraph graph;

    private ProjectActions actions;

    SaveAnimGraphAsCallback(ProjectActions actions, AnimGraph graph) {
        this.actions = actions;
        this.graph = graph;
    }

    @Override
    public void onValid(Object value) {
        var name = (String) value;
        actions.editor.beginEdit();

        actions.editor.getProject().getRepository().addAnimGraph(name, graph);
        actions.assetLoader.select(graph);
    }

    @Override
    public void onCancel() {
        actions.mainFrame.getDialogManager().closeDialog(DialogAction.abortDialog);
    }
}
