/*
 * Runs a render pipeline read from a bundled JSON resource and serves as the pipeline's
 * renderable. After load has set everything up, renderPipeline and destroyPipeline can use the
 * pipeline; both need load to have run first. During rendering the pipeline calls back into
 * getView to set the matrices for a view type. It also calls renderGeometry to draw the terrain or
 * the sky for a pass type.
 */
package app;

import com.ixledex.io.Stream;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.pipeline.IPipelineRenderable;
import com.ixledex.pipeline.Pipeline;
import com.ixledex.renderer.Renderer;
import com.ixledex.scene.SceneView;
import com.ixledex.serialize.PipelineIO;

import java.io.IOException;

final class SoldelioPipeline implements IPipelineRenderable {
	private final WorldScene world;
	private final ModelSurfaceRenderer surfaceRenderer;
	private Pipeline pipeline;

	/**
	 * Loads the bundled pipeline and connects the Soldelio prepare and render command plugins before
	 * init.
	 */
	public final void load() {
		Pipeline pipeline;
		// Read failures are rethrown unchecked, so load declares no exception.
		try {
			pipeline= PipelineIO.read(new Stream("/ixledex/hydraxskyx/hydraxskyx.pipeline.json")).get();
		} catch(IOException e) {
			throw new RuntimeException(e);
		}
		pipeline.addCommandPlugin("soldelio-prepare", world.getWater().getPipelinePreparePlugin());
		pipeline.addCommandPlugin("soldelio-render", world.getWater().getPipelineRenderPlugin());

		pipeline.init(world.getAssets());
		pipeline.setRenderable(this);

		this.pipeline= pipeline;
	}

	public final void renderPipeline(IGLApi api, SceneView view) {
		// Framebuffers are set up for the view's current viewport on every call, before rendering.
		pipeline.initFramebuffers(api.getGL(), view.getViewport());
		pipeline.render(api, view);
	}

	@Subscribes(eventType= GlApiHolder.class)
	public final void destroyPipeline(IGLApi api) {
		pipeline.destroy(api);
	}

	@Override public void getView(GLc gl, SceneView view, String type) {
		MatrixStack projection= gl.getProjection();
		MatrixStack modelview= gl.getModelview();
		// Only the "scene" and "screen" view types are accepted; any other type throws.
		switch(type) {
			case "scene": {
				projection.set(view.getProjection().getPerspectiveMatrix());
				modelview.set(view.getModelview().getMatrix());
				break;
			}
			case "screen": {
				// The top of both stacks is reset to identity, so screen-pass geometry goes
				// through untransformed.
				projection.peek().setIdentity();
				modelview.peek().setIdentity();
				break;
			}
			default: {
				throw new IllegalArgumentException();
			}
		}
	}

	@Override public void renderGeometry(Renderer renderer, SceneView view, String type) {
		switch(type) {
			case "scene":
			// Reflection and refraction passes draw the same "surface" as the main scene, while
			// the underwater depth pass draws the model with a depth surface.
			case "SoldelioReflectRefract": {
				surfaceRenderer.render(renderer, "surface");
				break;
			}
			case "SoldelioUnderwaterDepth": {
				surfaceRenderer.render(renderer, "SoldeLioDepth");
				break;
			}
			case "SoldelioSky": {
				world.getSky().render(renderer);
				break;
			}
			default: {
				throw new IllegalArgumentException();
			}
		}
	}

	@Override public void renderGeometryExt(IGLApi api, SceneView view, String type) {
	}

	@Override public void destroy(IGLApi api) {
	}

	private SoldelioPipeline(WorldScene world, ModelSurfaceRenderer surfaceRenderer) {
		this.world = world;
		this.surfaceRenderer = surfaceRenderer;
	}
}
