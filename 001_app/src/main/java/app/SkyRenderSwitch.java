/*
 * Draws a WorldScene's water for one SceneView through a surface renderer that picks a target by
 * surface type. renderScene applies the camera's viewport and matrices, clears the frame, then
 * hands the water that renderer. initRenderable must run before renderScene so that renderable is
 * set.
 */
package app;

import com.ixledex.camera.View;
import com.ixledex.effects.utils.ISurfaceRenderable;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.renderer.Renderer;
import com.ixledex.scene.SceneView;

final class SkyRenderSwitch {
	private final WorldScene world;
	private final ModelSurfaceRenderer defaultRenderer;
	private ISurfaceRenderable renderable;

	@Startup
	private void initRenderable() {
		// Sky surfaces are routed to the Soldelio sky, and every other type goes to the model
		// renderer.
		renderable= (Renderer renderer, String type) -> {
			switch(type) {
				case "SoldelioSky":
					world.getSky().render(renderer);
					break;
				default:
					defaultRenderer.render(renderer, type);
					break;
			}
		};
	}

	private void renderScene(IGLApi api, SceneView view) {
		IGL gl= api.getGL();
		MatrixStack projection= gl.getGLc().getProjection();
		MatrixStack modelview= gl.getGLc().getModelview();

		View cameraView= view.getView();

		// Viewport and both matrices are taken from the camera view before anything is drawn, so
		// the water renders with this view's camera.
		cameraView.setViewport(gl);
		projection.set(cameraView.projection.getPerspectiveMatrix());
		modelview.set(cameraView.modelview.getMatrix());

		// color and depth buffer bits
		gl.glClear(16640);
		world.getWater().render(api, renderable);
	}

	private SkyRenderSwitch(WorldScene world, ModelSurfaceRenderer defaultRenderer) {
		this.world = world;
		this.defaultRenderer = defaultRenderer;
	}
}
