/*
 * Replaces a scene node in the level with a new node named from a dialog. onValid runs
 * ProjectActions.checkOwns on the old node when there is one, opens an edit and puts a fresh named
 * node in its place. It then lets an optional callback see the new node and reports the addition.
 * Next it calls ProjectActions.copyAcross from the old node to the new one and refreshes the old
 * node's children in any active level. Last, it selects the new node.
 */
package ixledex.editor;

import app.AssetChangeListener;
import app.SceneNode;
import app.ValidCallback;

import ixledex.editor.gl.level.LevelModeController;
import ixledex.tool.plugin.ui.DialogAction;

final class ReplaceEntityCallback implements ValidCallback {
    private SceneNode replaced;
    private LevelModeController levelMode;
    private ValidCallback callback;

    private ProjectActions actions;

    ReplaceEntityCallback(
        ProjectActions actions,
        SceneNode replaced,
        LevelModeController levelMode,
        ValidCallback callback) {
        this.actions = actions;
        this.replaced = replaced;
        this.levelMode = levelMode;
        this.callback = callback;
    }

    @Override
    public void onValid(Object value) {
        var name = (String) value;

        // A null replaced node skips only this check; it still flows into replaceNode, copyAcross
        // and getChildren.
        if (replaced != null) {
            ProjectActions.checkOwns(levelMode.getLevel(), replaced);
        }

        actions.editor.beginEdit();

        SceneNode node;
        (node = new SceneNode()).setName2(name);
        levelMode.replaceNode(replaced, node);

        if (callback != null) {
            callback.onValid(node);
        }

        actions.editor.getChangeListener().onModelChanged(node, AssetChangeListener.ChangeType.add);
        ProjectActions.copyAcross(actions, replaced, node);

        LevelModeController currentMode;
        // Children are looked up by the replaced node in the editor's current level mode, and the
        // refresh is skipped when no level mode is active.
        if ((currentMode = actions.editor.getLevelMode()) != null) {
            for (SceneNode linked : currentMode.getLevel().getChildren(replaced)) {
                actions.editor.getChangeListener().onModelChanged(linked, AssetChangeListener.ChangeType.refresh);
            }
        }

        actions.assetLoader.select(node);
    }

    @Override
    public void onCancel() {
        actions.mainFrame.getDialogManager().closeDialog(DialogAction.abortDialog);
    }
}
