/*
 * Saves a spline as a named asset: onValid opens an edit, adds the spline to the project
 * repository under the dialog's name and selects that spline through the asset loader, while a
 * cancel closes the dialog with the abort action.
 */
package ixledex.editor;

import app.ValidCallback;

import ixledex.tool.plugin.ui.DialogAction;

import com.ixledex.spline.Spline;

final class SaveSplineCallback implements ValidCallback {
    private Spline spline;

    private ProjectActions actions;

    SaveSplineCallback(ProjectActions actions, Spline spline) {
        this.actions = actions;
        this.spline = spline;
    }

    @Override
    public void onValid(Object value) {
        var name = (String) value;
        actions.editor.beginEdit();

        actions.editor.getProject().getRepository().addSpline(name, spline);
        actions.assetLoader.select(spline);
    }

    @Override
    public void onCancel() {
        actions.mainFrame.getDialogManager().closeDialog(DialogAction.abortDialog);
    }
}
