/*
 * Moves a single scene node under the target picked in a game-object dialog. onValid opens an
 * edit, reparents the node through the level-mode controller and reports one move for it. It does
 * none of the root handling or child refreshes done by ReparentObjectCallback. A cancel closes the
 * dialog with the abort action.
 */
package ixledex.editor;

import app.AssetChangeListener;
import app.SceneNode;
import app.ValidCallback;

import ixledex.editor.gl.level.LevelModeController;
import ixledex.editor.gl.level.gameobject.NewGameObjectPanel;
import ixledex.tool.plugin.ui.DialogAction;

final class ReparentObjectOnlyCallback implements ValidCallback {
    private LevelModeController levelMode;
    private SceneNode node;

    private ProjectActions actions;

    ReparentObjectOnlyCallback(ProjectActions actions, LevelModeController levelMode, SceneNode node) {
        this.actions = actions;
        this.levelMode = levelMode;
        this.node = node;
    }

    @Override
    public void onValid(Object value) {
        var draft = (NewGameObjectPanel.GameObjectDraft) value;
        actions.editor.beginEdit();

        levelMode.reparentNode(node, draft.target);
        actions.editor.getChangeListener().onModelChanged(node, AssetChangeListener.ChangeType.move);
    }

    @Override
    public void onCancel() {
        actions.mainFrame.getDialogManager().closeDialog(DialogAction.abortDialog);
    }
}
