/*
 * Applies an edited retarget draft to an existing retargeted motion asset. onValid compares the
 * draft with the asset's current values. Only when something differs does it open an edit, update
 * the motion in the repository while keeping its retarget settings, rename it if the normalized id
 * changed, and reveal any renamed asset. Whichever asset results is then selected, and a cancel
 * reselects the original.
 */
package ixledex.editor;

import app.AssetRepository;
import app.BaseMotionAsset;
import app.RetargetedMotionAsset;
import app.ValidCallback;

import ixledex.editor.ui.screen.asset.NewMotionRetargetPanel;

import java.util.Objects;

final class UpdateRetargetSettingsCallback implements ValidCallback {
    private RetargetedMotionAsset original;

    private ProjectActions actions;

    UpdateRetargetSettingsCallback(ProjectActions actions, RetargetedMotionAsset original) {
        this.actions = actions;
        this.original = original;
    }

    @Override
    public void onValid(Object value) {
        var draft = (NewMotionRetargetPanel.RetargetDraft) value;
        var repo = actions.editor.getProject().getRepository();
        var id = original.getId();
        var current = original;

        // The draft id is normalized before comparing with the stored id, and the other three
        // draft fields are compared as given.
        if (!Objects.equals(AssetRepository.normalizePath(draft.id), current.getId())
            || !Objects.equals(draft.model, current.isLoaded2())
            || !Objects.equals(draft.motion, current.getSkeletonAsset())
            || !Objects.equals(draft.retarget, current.getMotionName())) {
            actions.editor.beginEdit();

            repo.updateRetargetedMotion(id, draft.model, draft.motion, draft.retarget, original.getRetargetSettings());

            // The update is keyed by the old id, so the rename must come after it; current then
            // becomes the asset the rename returns.
            if (!AssetRepository.normalizePath(draft.id).equals(id)) {
                current = repo.renameRetargetedMotion(draft.id, id);
            }

            if (current != original) {
                actions.assetBrowser.selectPath((BaseMotionAsset) current);
            }
        }

        actions.assetBrowser.select(current);
    }

    @Override
    public void onCancel() {
        actions.assetBrowser.select(original);
    }
}
