/*
 * Adds a retargeted motion asset from a retarget dialog's draft. onValid opens an edit, passes the
 * draft's id, model, motion and retarget fields plus a newly created platform map to the
 * repository, then reveals the new asset's path and selects it in the asset browser. A cancel
 * closes the dialog with the abort action.
 */
package ixledex.editor;

import app.BaseMotionAsset;
import app.ValidCallback;

import ixledex.editor.ui.screen.asset.NewMotionRetargetPanel;
import ixledex.tool.plugin.ui.DialogAction;

final class CreateRetargetedMotionCallback implements ValidCallback {
    private ProjectActions actions;

    CreateRetargetedMotionCallback(ProjectActions actions) {
        this.actions = actions;
    }

    @Override
    public void onValid(Object value) {
        var draft = (NewMotionRetargetPanel.RetargetDraft) value;
        actions.editor.beginEdit();

        var repo = actions.editor.getProject().getRepository();
        var motion = repo.addRetargetedMotion(draft.id, draft.model, draft.motion, draft.retarget, repo.createPlatformMap());

        actions.assetBrowser.selectPath((BaseMotionAsset) motion);
        actions.assetBrowser.select(motion);
    }

    @Override
    public void onCancel() {
        actions.mainFrame.getDialogManager().closeDialog(DialogAction.abortDialog);
    }
}
