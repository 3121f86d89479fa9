/*
 * Turns a filled-in game-object dialog into a new scene node in the level. onValid runs
 * ProjectActions.checkOwns on the target against the level, opens an edit and puts a freshly named
 * SceneNode in the target's place. It then lets an optional wrapped callback see the node, reports
 * it as added and makes it the only selection. A cancel closes the dialog with the abort action
 * and never reaches the wrapped callback.
 */
package ixledex.editor;

import app.AssetChangeListener;
import app.SceneNode;
import app.ValidCallback;

import ixledex.editor.gl.level.LevelModeController;
import ixledex.editor.gl.level.gameobject.NewGameObjectPanel;
import ixledex.tool.plugin.ui.DialogAction;

final class CreateGameObjectCallback implements ValidCallback {
    private LevelModeController levelMode;
    private ValidCallback callback;

    private ProjectActions actions;

    CreateGameObjectCallback(ProjectActions actions, LevelModeController levelMode, ValidCallback callback) {
        this.actions = actions;
        this.levelMode = levelMode;
        this.callback = callback;
    }

    @Override
    public void onValid(Object value) {
        var draft = (NewGameObjectPanel.GameObjectDraft) value;

        // With no target the ownership check is skipped, but replaceNode still receives the null
        // target.
        if (draft.target != null) {
            ProjectActions.checkOwns(levelMode.getLevel(), draft.target);
        }

        actions.editor.beginEdit();

        SceneNode node;
        (node = new SceneNode()).setName2(draft.name);
        levelMode.replaceNode(draft.target, node);

        if (callback != null) {
            callback.onValid(node);
        }

        actions.editor.getChangeListener().onModelChanged(node, AssetChangeListener.ChangeType.add);

        actions.editor.clearSelection();
        actions.assetLoader.select(node);
    }

    @Override
    public void onCancel() {
        actions.mainFrame.getDialogManager().closeDialog(DialogAction.abortDialog);
    }
}
