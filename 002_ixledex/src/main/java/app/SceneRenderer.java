/*
 * Draws each viewport frame for the viewer. render first runs the per-frame updates and then stops
 * while the importer is open or the viewer is busy. With no model loaded it draws a placeholder
 * screen; otherwise it hands the frame to a FrameCacheRenderer whose drawing callback is
 * renderModel. renderModel follows a fixed order: prepare and update the model, update the camera,
 * position the lights, advance time, cull and update assets, then draw the model, optional light
 * icons and joint names. initScene creates the camera holder and guide that attach, renderModel
 * and destroy use.
 */
package app;

import ixledex.tool.ui.importer.ImporterPanel;
import ixledex.viewer.ViewOptions;
import ixledex.viewer.Viewer;
import ixledex.viewer.ui.ViewerUI;

import com.ixledex.camera.View;
import com.ixledex.camera.VolumeManipulator;
import com.ixledex.font.IFont;
import com.ixledex.light.Lights;
import com.ixledex.model.Model;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.Pickable;
import com.ixledex.renderer.JointNameRenderer;
import com.ixledex.renderer.LightRenderer;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.renderer.Renderer;
import com.ixledex.scene.SceneView;
import com.ixledex.scene.clipping.ClippingManager;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Widget;
import com.ixledex.util.TimerSystem;

/**
 * Renders the 3D scene: model, lights, guide and joint names.
 * <p>
 * {@link #render(IGLApi, SceneView)} updates the controllers and draws the model
 * through a {@link FrameCacheRenderer}.
 * <p>
 * The {@link LightRenderer} renders light icons; {@link PickingHandler} provides picking.
 */
public final class SceneRenderer implements SelectionUpdater.Layer {

	private final SceneContext context;
	private final Viewer modelProvider;
	private final PickingHandler pickingHandler;
	private final ModelActions cameraController;
	private final AssetRenderer assetRenderer;
	private final ViewerController selectionProvider;
	private final ViewerUI uiProvider;
	private final ViewOptions viewOptionsProvider;
	private final JointNameRenderer jointNameRenderer = new JointNameRenderer();
	private final LightRenderer lightRenderer = new LightRenderer();
	/**
	 * Created on the first frame that shows lights and released in destroy.
	 */
	private LightRenderer.LightRenderData lightRenderData;
	private VolumeEditor cameraHolder;
	private final LightManager boundingVolumeRenderer = new LightManager();
	private final CullingManager clippingHolder = new CullingManager();
	/**
	 * renderModel is passed to the cache as its drawing callback.
	 */
	private final FrameCacheRenderer cacheRenderer = new FrameCacheRenderer(this::renderModel);
	private SceneGuide cameraGuide;

	@Init
	private void initScene (InputSource inputSource) {
		cameraGuide = new SceneGuide(inputSource);
		cameraHolder = new VolumeEditor(context);
		cameraHolder.markProjectionDirty();
		cameraHolder.getManipulator().setProjectionParameters(0.1f, -1, 25, -1);
		// The gesture reads and writes the projection mode through the viewer's view settings.
		// Switching to ortho clears the perspective flag and asks the camera holder for a fit.
		cameraHolder.getGesture().setProjectionController(new VolumeManipulator.DefaultEventGesture.ProjectionController() {
			public final boolean isOrtho () {
				return SceneRenderer.this.modelProvider.getViewSettings().isOrtho();
			}

			public final void setOrtho (boolean ortho) {
				SceneRenderer.this.modelProvider.getViewSettings().setPerspective(!ortho);
				cameraHolder.requestFit();
			}
		});
	}

	@Subscribes(eventType = AnimationPlayEvent.class)
	public final void onPlayAnimation () {
		this.cameraController.playAnimation();
	}

	@Subscribes(eventType = AnimationStopEvent.class)
	public final void onStopAnimation () {
		this.cameraController.stopAnimation();
	}

	@Override
	public final void attach (Widget widget) {
		this.cameraHolder.attachToWidget(widget);
	}

	/**
	 * Renders the scene frame. Updates controllers, then renders the model
	 * through the frame cache, or the empty scene when no model is loaded.
	 *
	 * @param gl graphics services
	 * @param sceneView scene view context including camera and viewport
	 */
	@Override
	public final void render (IGLApi gl, SceneView sceneView) {
		UI ui = context.getUI();
		TimerSystem timer = context.getTimer();
		// find model
		final Model model = modelProvider.getModel();
		// These updates run before the early returns below, so they happen even while the importer
		// is open or no model is loaded.
		cameraController.beginFrame(gl);
		selectionProvider.refreshViews();

		// grab importer
		ImporterPanel importer = uiProvider.getImporter();
		// The importer widget's visibility is matched to its open state on every frame.
		final boolean importerVisible = importer.isOpen();
		// show/hide importer
		importer.getWidget().setVisible(importerVisible);

		if (importerVisible || modelProvider.isBusy()) {
			return;
		}
		if (model == null) {
			NoModelScreen.render(gl, sceneView, timer.getTimePassedMillis());
			return;
		}
		// The cache is set active while the main menu popup is the current popup or at least one
		// dialog is open. Its low-FPS state is updated from the timer before it renders.
		boolean hasDialogs = ui.getPopup() == uiProvider.getMainMenu().getPopup() || ui.getNumDialogs() > 0;
		cacheRenderer.setActive(hasDialogs);
		cacheRenderer.updateLowFps(timer);
		cacheRenderer.render(gl, sceneView);
	}

	/**
	 * Renders the 3D model part: applies camera transforms, updates model state
	 * and renderers based on options from {@link ViewOptions}.
	 *
	 * @param gl graphics services
	 * @param sceneView scene view context for projection
	 */
	private void renderModel (IGLApi gl, SceneView sceneView) {
		TimerSystem timer = this.context.getTimer();
		// grab model
		final Model model = this.modelProvider.getModel();
		// grab options
		RenderOptions options = this.viewOptionsProvider.getRenderOptions();
		if (model == null) return;

		// Model preparation and the controller update run first, so the camera holder receives the
		// volume as it stands after this frame's update.
		this.cameraController.prepareModel(gl, model);
		this.cameraController.update();

		View view = sceneView.getView();
		if (this.viewOptionsProvider.isPerspective()) {
			view.projection.getPerspectiveMatrix();
		} else {
			view.projection.getOrthographicMatrix();
		}
		this.cameraHolder.setVolume(this.cameraController.getVolume());
		this.cameraHolder.update(sceneView);
		this.cameraHolder.render(gl, sceneView);

		// Lights follow the camera unless the view options fix them.
		this.boundingVolumeRenderer.setUseCamera(!this.viewOptionsProvider.isLightsFixed());
		this.boundingVolumeRenderer.updateLights(sceneView, this.cameraHolder.getManipulator(),
		   this.viewOptionsProvider.getLights());
		// advance the model by the elapsed time
		model.update(timer.getTimePassedMillis());
		// Runs after model.update, so the controller sees the model advanced by this frame's
		// elapsed time.
		this.cameraController.updateModel(model);
		this.clippingHolder.setCulling(this.viewOptionsProvider.isCulling());
		this.clippingHolder.cull(sceneView, model, options);
		this.assetRenderer.update(gl, model.assets);
		this.cameraController.preRender(model);
		// The guide is drawn before the renderer starts, outside the start/end pair.
		if (this.viewOptionsProvider.isShowGuide()) {
			cameraGuide.render(gl, sceneView);
		}
		Renderer renderer = Renderer.get();
		// Model and light icons share one start/end pair; joint names are drawn after end,
		// directly with the GL API and the viewer's font.
		renderer.start(gl);
		renderer.render(model, options);
		if (viewOptionsProvider.isShowLights()) {
			// Render data is created once and attached to the light renderer before the first
			// light draw.
			if (lightRenderData == null) {
				lightRenderData = new LightRenderer.LightRenderData();
				lightRenderer.setRenderData(lightRenderData);
			}
			lightRenderer.setSizeAtInfinite(this.viewOptionsProvider.getLightSize());
			final Lights lights = this.viewOptionsProvider.getLights();
			lightRenderer.render(renderer, lights);
		}
		renderer.end();

		if (this.viewOptionsProvider.isShowJointNames()) {
			IFont font = this.modelProvider.getFont();
			this.jointNameRenderer.render(gl, font, sceneView, model);
		}
	}

	/**
	 * Same light drawing as in renderModel, including the lazy creation of render data; it expects
	 * an already started renderer.
	 */
	private void renderLights (Renderer renderer) {
		if (lightRenderData == null) {
			lightRenderData = new LightRenderer.LightRenderData();
			lightRenderer.setRenderData(lightRenderData);
		}
		lightRenderer.setSizeAtInfinite(this.viewOptionsProvider.getLightSize());
		final Lights lights = this.viewOptionsProvider.getLights();
		lightRenderer.render(renderer, lights);
	}

	private void renderJointNames (IGLApi gl, SceneView sceneView, Model model) {
		IFont font = this.modelProvider.getFont();
		this.jointNameRenderer.render(gl, font, sceneView, model);
	}

	/**
	 * Marks the frame cache dirty so it's re-rendered.
	 */
	public final void clearCache () {
		cacheRenderer.markDirty();
	}

	@Subscribes(eventType = ContextLostEvent.class)
	public final void onContextLost () {
		Model model = modelProvider.getModel();
		// With no model loaded there are no assets to notify.
		if (model != null) {
			model.assets.onContextLost();
			model.assets.onContextLost(model);
		}
	}


	@Override
	public final void destroy (IGLApi gl) {
		this.boundingVolumeRenderer.destroy(gl);
		this.cameraHolder.destroy(gl);
		this.clippingHolder.destroy(gl);
		// Render data is detached from the light renderer before it is destroyed, then nulled so a
		// later frame creates it again.
		this.lightRenderer.setRenderData(null);
		if (this.lightRenderData != null) {
			this.lightRenderData.destroy(gl);
			this.lightRenderData = null;
		}
	}

	/**
	 * Valid only after initScene has created the camera holder.
	 */
	public final VolumeManipulator getVolumeManipulator () {
		return this.cameraHolder.getManipulator();
	}

	public final ClippingManager getClippingManager () {
		return this.clippingHolder.getClipping();
	}

	@Override
	public final Pickable getPickable () {
		return this.pickingHandler;
	}

	private SceneRenderer (SceneContext context,
						   Viewer modelProvider, PickingHandler pickingHandler, ModelActions cameraController,
						   AssetRenderer assetRenderer, ViewerController selectionProvider, ViewerUI uiProvider, ViewOptions viewOptionsProvider) {
		this.context = context;
		this.modelProvider = modelProvider;
		this.pickingHandler = pickingHandler;
		this.cameraController = cameraController;
		this.assetRenderer = assetRenderer;
		this.selectionProvider = selectionProvider;
		this.uiProvider = uiProvider;
		this.viewOptionsProvider = viewOptionsProvider;
	}

	final VolumeEditor getCamera () {
		return this.cameraHolder;
	}

	public final CullingManager getClippingHolder () {
		return this.clippingHolder;
	}

	private SceneGuide getCameraGuide () {
		return this.cameraGuide;
	}
}
