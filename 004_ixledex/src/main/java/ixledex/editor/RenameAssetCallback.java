/*
 * Renames one asset in a given repository once a dialog returns the new name: onValid opens an
 * edit and calls renameAsset with the entered name first and the stored old name second, while a
 * cancel closes the dialog with the abort action.
 */
package ixledex.editor;

import app.AssetRepository;
import app.ValidCallback;

import ixledex.tool.plugin.ui.DialogAction;

final class RenameAssetCallback implements ValidCallback {
    private AssetRepository repository;
    private String oldName;

    private ProjectActions actions;

    RenameAssetCallback(ProjectActions actions, AssetRepository repository, String oldName) {
        this.actions = actions;
        this.repository = repository;
        this.oldName = oldName;
    }

    @Override
    public void onValid(Object value) {
        var name = (String) value;
        actions.editor.beginEdit();

        repository.renameAsset(name, oldName);
    }

    @Override
    public void onCancel() {
        actions.mainFrame.getDialogManager().closeDialog(DialogAction.abortDialog);
    }
}
