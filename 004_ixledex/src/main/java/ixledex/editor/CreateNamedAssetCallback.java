/*
 * Creates an empty RetargetInfo asset under the name typed into a dialog and selects it in the
 * asset browser. If a follow-up callback was given, that callback receives the asset paired with
 * its name. A cancel closes the dialog first and then forwards the cancel to that callback.
 */
package ixledex.editor;

import app.NamedValue;
import app.RetargetInfo;
import app.ValidCallback;

import ixledex.tool.plugin.ui.DialogAction;

final class CreateNamedAssetCallback implements ValidCallback {
    private ValidCallback callback;

    private ProjectActions actions;

    CreateNamedAssetCallback(ProjectActions actions, ValidCallback callback) {
        this.actions = actions;
        this.callback = callback;
    }

    @Override
    public void onValid(Object value) {
        var name = (String) value;
        actions.editor.beginEdit();

        var repo = actions.editor.getProject().getRepository();

        var info = new RetargetInfo();
        repo.addRetargetInfo(name, info);

        actions.assetBrowser.select(info);

        if (callback != null) {
            // The name is read back from the repository for the stored info, not taken from the
            // typed value.
            callback.onValid(new NamedValue<>(repo.getAssetName(info), info));
        }
    }

    @Override
    public void onCancel() {
        actions.mainFrame.getDialogManager().closeDialog(DialogAction.abortDialog);

        if (callback != null) {
            callback.onCancel();
        }
    }
}
