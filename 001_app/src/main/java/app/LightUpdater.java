/*
 * Points every light at the camera or at nothing, depending on cameraRelative, then updates the
 * lights to the scene view's view; destroy releases nothing.
 */
package app;

import com.ixledex.camera.ICamera;
import com.ixledex.light.Light;
import com.ixledex.light.Lights;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.scene.SceneView;

public final class LightUpdater implements IDestroyable {

    private boolean cameraRelative = false;

    private void updateLights(
            SceneView sceneView,
            com.ixledex.camera.ICamera camera,
            Lights<Light> lights
    ) {
        if (lights == null) {
            return;
        }
        // With cameraRelative false, each light's reference is cleared to null; a null light
        // collection is skipped entirely.
        ICamera relTo = cameraRelative ? camera : null;
        for (Light light : lights) {
            light.setRelTo(relTo);
        }
        lights.updateToView(sceneView.getView());
    }

    @Override
    public final void destroy(
            IGLApi glApi
    ) {
    }

    private boolean isCameraRelative() {
        return cameraRelative;
    }

    private void setCameraRelative(boolean cameraRelative) {
        this.cameraRelative = cameraRelative;
    }
}
