/*
 * Creates a material from a name typed into a dialog, with two optional hooks. The pre hook, when
 * present, is called with null instead of opening an edit. The post hook, when present, receives
 * the new material instead of it being selected in the asset browser. On cancel each present hook
 * is cancelled, and the dialog is closed only when there is no post hook.
 */
package ixledex.editor;

import app.ValidCallback;

import ixledex.tool.plugin.ui.DialogAction;

final class LoadNamedNodeCallback implements ValidCallback {
    private ValidCallback preCallback;
    private ValidCallback callback;

    private ProjectActions actions;

    LoadNamedNodeCallback(ProjectActions actions, ValidCallback pre, ValidCallback post) {
        this.actions = actions;
        preCallback = pre;
        callback = post;
    }

    @Override
    public void onValid(Object value) {
        var name = (String) value;

        if (preCallback != null) {
            preCallback.onValid(null);
        } else {
            actions.editor.beginEdit();
        }

        var material = actions.editor.getProject().getRepository().createMaterial(name);

        if (callback != null) {
            callback.onValid(material);
        } else {
            actions.assetBrowser.select(material);
        }
    }

    @Override
    public void onCancel() {
        if (preCallback != null) {
            preCallback.onCancel();
        }

        if (callback != null) {
            callback.onCancel();
        } else {
            actions.mainFrame.getDialogManager().closeDialog(DialogAction.abortDialog);
        }
    }
}
