package ixledex.editor;

import app.SceneNode;
import app.ValidCallback;

import ixledex.tool.plugin.ui.DialogAction;

/**
 * Creates an empty scene node named by the dialog, lets the wrapped callback fill it, then
 * registers and selects it.
 */
final class CreateNamedEntityCallback implements ValidCallback {
    private ValidCallback callback;

    private ProjectActions actions;

    CreateNamedEntityCallback(ProjectActions actions, ValidCallback callback) {
        this.actions = actions;
        this.callback = callback;
    }

    @Override
    public void onValid(Object value) {
        var name = (String) value;
        actions.editor.beginEdit();

        SceneNode node;
        (node = new SceneNode()).setName2(name);

        // The wrapped callback runs before the node is added to the repository, so it sees the
        // node unregistered; newGameObject passes none.
        if (callback != null) callback.onValid(node);
        actions.editor.getProject().getRepository().addSceneNode(node);
        actions.assetLoader.select(node);
    }

    @Override
    public void onCancel() {
        actions.mainFrame.getDialogManager().closeDialog(DialogAction.abortDialog);
    }
}
