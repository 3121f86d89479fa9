/*
 * Before drawing, sets each light's reference camera (the given camera when useCamera is on,
 * otherwise null), then transforms the lights to the view matrix. A null light set is skipped.
 */
package app;

import com.ixledex.camera.ICamera;
import com.ixledex.light.Light;
import com.ixledex.light.Lights;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.scene.SceneView;

/**
 * If there are available lights, update and transform to view coordinates.
 */
public final class LightManager implements IDestroyable {

	private boolean useCamera = false;

	public void updateLights(SceneView view, ICamera camera, Lights<Light> lights) {
		if (lights == null) {
			return;
		}
		ICamera cam = useCamera ? camera : null;
		for (Light light : lights) {
			light.setRelTo(cam);
		}
		lights.updateToView(view.getView());
	}

	@Override
	public void destroy(IGLApi api) {

	}

	private boolean isUseCamera() {
		return useCamera;
	}

	public void setUseCamera(boolean useCamera) {
		this.useCamera = useCamera;
	}

}
