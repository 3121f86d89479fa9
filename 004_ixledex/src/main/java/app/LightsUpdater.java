/*
 * Ties every light either to the camera or to nothing, then brings the lights up to date with the
 * current view. A null light set is ignored.
 */
package app;

import com.ixledex.camera.ICamera;
import com.ixledex.light.Light;
import com.ixledex.light.Lights;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.scene.SceneView;

public final class LightsUpdater implements IDestroyable {
  private boolean enabled = false;

  public void updateLights(SceneView view, ICamera camera, Lights<Light> lights) {
    if (lights == null) {
      return;
    }
    // When the flag is off, passing null detaches each light from any camera it was tied to
    // before.
    ICamera target = this.enabled ? camera : null;
    for (Light light : lights) {
      light.setRelTo(target);
    }
    lights.updateToView(view.getView());
  }

  @Override
  public void destroy(IGLApi iGLApi) {
  }

  private boolean isRelativeToCamera() {
    return this.enabled;
  }

  public void setRelativeToCamera(boolean enabled) {
    this.enabled = enabled;
  }

}
