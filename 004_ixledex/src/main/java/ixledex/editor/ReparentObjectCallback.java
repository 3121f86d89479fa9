/*
 * Moves an existing scene node under the target chosen in a game-object dialog and refreshes what
 * hangs off its root. onValid opens an edit, reparents the node and reports it as moved. It then
 * calls ProjectActions.moveAcross with the node's root. Finally, if a level mode is active, it
 * sends a refresh for each child of that root in the active level.
 */
package ixledex.editor;

import app.AssetChangeListener;
import app.SceneNode;
import app.ValidCallback;

import ixledex.editor.gl.level.LevelModeController;
import ixledex.editor.gl.level.gameobject.NewGameObjectPanel;
import ixledex.tool.plugin.ui.DialogAction;

final class ReparentObjectCallback implements ValidCallback {
    private LevelModeController levelMode;
    private SceneNode node;

    private ProjectActions actions;

    ReparentObjectCallback(ProjectActions actions, LevelModeController levelMode, SceneNode node) {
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

        var root = SceneNode.getRoot(node);
        ProjectActions.moveAcross(actions, root, node);

        LevelModeController currentMode;
        // The refresh pass uses the editor's current level mode, not the stored one, and is
        // skipped when there is none; the move has already been reported by then.
        if ((currentMode = actions.editor.getLevelMode()) != null) {
            for (SceneNode linked : currentMode.getLevel().getChildren(root)) {
                actions.editor.getChangeListener().onModelChanged(linked, AssetChangeListener.ChangeType.refresh);
            }
        }
    }

    @Override
    public void onCancel() {
        actions.mainFrame.getDialogManager().closeDialog(DialogAction.abortDialog);
    }
}
