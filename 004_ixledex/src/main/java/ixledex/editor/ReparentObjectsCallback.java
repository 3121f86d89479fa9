/*
 * Moves a batch of scene nodes under one target picked in a game-object dialog: onValid opens a
 * single edit for the whole batch, reparents every node, and only then reports each as moved,
 * while a cancel closes the dialog.
 */
package ixledex.editor;

import app.AssetChangeListener;
import app.SceneNode;
import app.ValidCallback;

import ixledex.editor.gl.level.LevelModeController;
import ixledex.editor.gl.level.gameobject.NewGameObjectPanel;
import ixledex.tool.plugin.ui.DialogAction;

import com.ixledex.util.Array;

final class ReparentObjectsCallback implements ValidCallback {
    private Array nodes;
    private LevelModeController levelMode;

    private ProjectActions actions;

    ReparentObjectsCallback(ProjectActions actions, Array nodes, LevelModeController levelMode) {
        this.actions = actions;
        this.nodes = nodes;
        this.levelMode = levelMode;
    }

    @Override
    public void onValid(Object value) {
        var draft = (NewGameObjectPanel.GameObjectDraft) value;
        actions.editor.beginEdit();

        for (var node : nodes) {
            // Each element is cast to SceneNode, so the array may hold only scene nodes.
            levelMode.reparentNode((SceneNode) node, draft.target);
        }

        // Because the reports come in a second pass, every node is already under the new parent
        // when the first move is reported.
        for (var node : nodes) {
            actions.editor.getChangeListener().onModelChanged((SceneNode) node, AssetChangeListener.ChangeType.move);
        }
    }

    @Override
    public void onCancel() {
        actions.mainFrame.getDialogManager().closeDialog(DialogAction.abortDialog);
    }
}
