package ixledex.editor.ui.screen.model.collision;

import app.TransformGizmo;

import com.ixledex.math.Mat4x4;

/*package*/
final class CollisionPreviewPanel$2 implements TransformGizmo.Host {

    /**
     * Panel
     */
    final CollisionPreviewPanel panel;

    /**
     * Create
     *
     * @param cpp
     */
    /*package*/
    CollisionPreviewPanel$2(CollisionPreviewPanel cpp) {
        this.panel = cpp;
    }

    @Override
    public final TransformGizmo.EditTarget resolveTarget(Object selection) {
        // Every call builds a new CollisionVolumeSource tied to this host. The selection argument
        // is never read.
        return createListener();
    }

    @Override
    public final void setStatus(String msg) {

    }

    @Override
    public final void setBusy(boolean bool) {
        // Busy state goes to the camera selector, so the camera is switched on or off together
        // with the gizmo's busy phase.
        panel.getCameraSelector().setActive(bool);
    }

    @Override
    public final Mat4x4 getLookAt(Mat4x4 toRet) {
        // Passes toRet on to the camera selector and returns whatever it gives back.
        return panel.getCameraSelector().getLookAt(toRet);
    }

    @Override
    public final void beforeChange() {

    }

    @Override
    public final void afterChange() {

    }

    @Override
    public final void finish() {

    }

    @Override
    public final void changed() {

    }

    private TransformGizmo.EditTarget createListener() {
        return new CollisionVolumeSource(this);
    }
}
