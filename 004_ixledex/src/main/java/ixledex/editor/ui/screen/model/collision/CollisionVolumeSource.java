package ixledex.editor.ui.screen.model.collision;

import app.TransformGizmo;

import com.ixledex.math.Transform;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.OrientedVolume;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

/// Volume source for the collision preview panel, exposing the current
/// collision shape as a box volume.
///
/// Supports both box and oriented volume types. Also exposes the transform and
/// editing lifecycle required by the transformation gizmo.
final class CollisionVolumeSource implements TransformGizmo.EditTarget {

    /// Parent panel reference.
    private CollisionPreviewPanel.GizmoHost host;

    /// Creates a new volume source.
    ///
    /// @param panel the parent panel
    CollisionVolumeSource(CollisionPreviewPanel.GizmoHost panel) {
        this.host = panel;
    }

    @Override
    public final IVolume getVolume(int options) {
        // Requests with no type default to a box; any other type is rejected.
        options = VolumeOptions.withDefaultType(options, VolumeType.BOX);
        if (!VolumeOptions.isOfType(options, VolumeType.BOX)) {
            throw new UnsupportedOperationException();
        }

        // Convert the current shape to a box volume.
        var shape = host.panel.selection.getEditedShape();
        // Every supported shape is reduced to a bounding box written into one shared box, so the
        // returned volume is overwritten by the next call.
        switch (shape.getType()) {
            case box:
                shape.getBox(CollisionPreviewPanel.tmpBox);
                break;
            case sphere:
                shape.getSphere(CollisionPreviewPanel.tmpSphere);
                Volumes.convertToBox(CollisionPreviewPanel.tmpBox, (IVolume) CollisionPreviewPanel.tmpSphere);
                break;
            case cylinder:
                shape.getCylinder(CollisionPreviewPanel.tmpCylinder);
                Volumes.convertToBox(CollisionPreviewPanel.tmpBox, (IVolume) CollisionPreviewPanel.tmpCylinder);
                break;
            case capsule:
                shape.getCapsule(CollisionPreviewPanel.tmpCapsule);
                Volumes.convertToBox(CollisionPreviewPanel.tmpBox, (IVolume) CollisionPreviewPanel.tmpCapsule);
                break;
            // Convex hull, decomposition and mesh shapes have no box form and throw.
            default:
                throw new UnsupportedOperationException();
        }

        // The box is returned as it is when the oriented flag is set. Otherwise it is wrapped with
        // this source, which supplies its transform.
        return VolumeOptions.hasOrientedFlag(options)
                ? (IVolume) CollisionPreviewPanel.tmpBox
                : OrientedVolume.of((IVolume) CollisionPreviewPanel.tmpBox, this);
    }

    @Override
    public final Transform getTransform(Transform out) {
        return host.panel.selection.getEditTransform(out);
    }

    @Override
    public final void setTransform(Transform transform) {
        // The gizmo may only apply deltas through transform; setting an absolute transform is
        // rejected.
        throw new UnsupportedOperationException();
    }

    @Override
    public final void transform(Transform delta) {
        host.panel.selection.applyEditTransform(delta);
    }

    @Override
    public final void begin() {
    }

    @Override
    public final void end() {
    }
}
