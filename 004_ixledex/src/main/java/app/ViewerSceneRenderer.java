/*
 * Draws the viewer's 3D scene each frame as an overlay element, and owns the camera, light, grid,
 * culling and joint-name helpers it needs. render first applies pending selection work, updates
 * the panel and shows or hides the import panel. It then draws an empty-scene placeholder or
 * passes the frame to the FpsCachedRenderer built around renderScene. renderScene follows a fixed
 * order: fit the camera to the selection volume, update lights, advance the model's time, cull,
 * load pending assets, then draw the model with optional lights and joint names. The camera built
 * in init also serves ModelPicker, which is returned as the Pickable. GL resources are released in
 * destroy, and model assets are notified when the GL context is lost.
 */
package app;

import ixledex.tool.ui.importer.ModelImportPanel;
import ixledex.viewer.ModelViewer;
import ixledex.viewer.ViewerSettings;
import ixledex.viewer.ui.ViewerPanel;

import com.ixledex.camera.View;
import com.ixledex.camera.VolumeManipulator;
import com.ixledex.font.IFont;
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

public final class ViewerSceneRenderer implements Overlay3D.OverlayElement {
	private final AppContext context;
	private final ModelViewer sceneState;
	private final ModelPicker picker;
	private final ModelViewController selection;
	private final PendingAssetLoader assetsRenderer;
	private final ViewerController selectionHandler;
	private final ViewerPanel uiState;
	private final ViewerSettings settings;

	private final JointNameRenderer jointNameRenderer = new JointNameRenderer();
	private final LightRenderer lightRenderer = new LightRenderer();
	private LightRenderer.LightRenderData lightRenderData;

	/**
	 * Assigned in init rather than at construction, so it is null until init has run;
	 * getVolumeManipulator and attachWidget depend on it.
	 */
	private VolumeManipulatorController camera;
	
	private final LightsUpdater gridRenderer = new LightsUpdater();
	private final CullingHandler clippingState = new CullingHandler();
	/**
	 * Wraps renderScene: render draws through this overlay instead of calling renderScene
	 * directly, and resetOverlay marks it dirty.
	 */
	private final FpsCachedRenderer overlay = new FpsCachedRenderer(this::renderScene);
	
	private GridAxisRenderer hudRenderer;

	/**
	 * Builds the HUD renderer and the camera controller, starts manipulation and sets the
	 * projection parameters before any frame is drawn. The projection controller ties the
	 * gesture's ortho state to the scene options and asks the camera to refit after a change.
	 */
	@PostConstruct
	private void init(ViewConfiguration t) {
		this.hudRenderer = new GridAxisRenderer(t);
		this.camera = new VolumeManipulatorController(context);
		
		this.camera.startManipulating();
		this.camera.getManipulator().setProjectionParameters(0.1F, -1.0F, 25.0F, -1.0F);
		this.camera.getGesture().setProjectionController(new VolumeManipulator.DefaultEventGesture.ProjectionController() {
				public final boolean isOrtho() {
					return sceneState.getOptions().isOrtho();
				}
				public final void setOrtho(boolean ortho) {
					sceneState.getOptions().setOrtho(!ortho);
					camera.requestFit();
				}
			});
	}

	@Subscribes(eventType = TexturesLoadedEvent.class)
	public final void onRefreshRequest() {
		selection.updateInputState();
	}
	@Subscribes(eventType = ShadersLoadedEvent.class)
	public final void onResetRequest() {
		selection.updateDiffuseAlpha();
	}
	@Override
	public final void attachWidget(Widget root) {
		this.camera.attachListeners(root);
	}

	/**
	 * Pending selection changes are applied with the GL handle before the panel update and any
	 * drawing.
	 */
	@Override
	public final void render(IGLApi gl, SceneView view) {
		UI ui = context.getUi();
		TimerSystem timer = context.getTimer();
		Model model = sceneState.getModel();
		
		selection.applyPending(gl);
		
		this.selectionHandler.updateViewerPanel();

		// Change import widget visibility if we have a callback
		ModelImportPanel importer = uiState.getModelImporter();
		boolean hasCallback = importer.hasCallback();
		importer.getPanel().setVisible(hasCallback);
		
		// While the import panel has a callback, or while isLoaded() is true, nothing else is
		// drawn this frame.
		if (hasCallback || sceneState.isLoaded()) {
			return;
		}
		
		if (model == null) {
			EmptySceneRenderer.render(gl, view, timer.getTimePassedMillis());
		}
		else {
			// slowFps is true when the open popup is the viewer menu's popup or when at least one
			// dialog is showing; that flag and the timer reach the overlay before it draws.
			boolean slowFps = ui.getPopup() == uiState.getMenu().getPopup() || ui.getNumDialogs() > 0;
			overlay.setActive(slowFps);
			overlay.updateLowFps(timer);
			overlay.render(gl, view);
		}
	}

	private void renderScene(IGLApi gl, SceneView view) {
		TimerSystem timer = context.getTimer();
		Model model = sceneState.getModel();
		RenderOptions renderOptions = settings.getRenderOptions();
		
		if (model == null) {
			return;
		}

		// The selection is given the model and recomputes its volume and LOD before the camera
		// reads that volume below.
		selection.setModel(gl, model);
		selection.updateVolumeAndLod();
		
		View view2 = view.getView();
		if (settings.isHidden()) {
			view2.projection.getPerspectiveMatrix();
		}
		else {
			view2.projection.getOrthographicMatrix();
		}
		
		// The camera takes the freshly computed selection volume and then updates and draws the
		// view.
		camera.setVolume(selection.getVolume());
		camera.updateView(view);
		camera.renderView(gl, view);

		gridRenderer.setRelativeToCamera(!settings.isSnapToGrid());
		gridRenderer.updateLights(view, camera.getManipulator(), settings.getLights());
		
		// The model's time advances before the LOD level and render options are chosen, and
		// pending assets are loaded before the Renderer draws in this same frame.
		model.update(timer.getTimePassedMillis());
		selection.updateLodLevel(model);
		
		clippingState.setEnabled(settings.isBoundsVisible());
		clippingState.cull(view, model, renderOptions);
		
		assetsRenderer.loadPendingAssets(gl, model.assets);
		selection.updateRenderOptions(model);
		
		if (settings.isSmoothShading()) {
			this.hudRenderer.render(gl, view);
		}
		
		Renderer renderer = Renderer.get();
		renderer.start(gl);
		// Lights are drawn inside the same start/end pair as the model, while joint names are
		// drawn after end.
		renderer.render(model, renderOptions);

		if (settings.isShadowsEnabled()) {
			this.renderLights(renderer);
		}

		renderer.end();

		if (settings.isGridVisible()) {
			this.renderJointNames(gl, view, model);
		}
	}

	private void renderLights(Renderer renderer) {
		// The light render data is created on first use and shared with lightRenderer until
		// destroy clears it.
		if (lightRenderData == null) {
			lightRenderData = new LightRenderer.LightRenderData();
			lightRenderer.setRenderData(lightRenderData);
		}
		lightRenderer.setSizeAtInfinite(settings.getScale());
		lightRenderer.render(renderer, settings.getLights());
	}

	private void renderJointNames(IGLApi gl, SceneView view, Model model) {
		IFont font = sceneState.getDefaultFont();
		jointNameRenderer.render(gl, font, view, model);
	}

	public final void resetOverlay() {
		overlay.markDirty();
	}
	
	@Subscribes(eventType = GlApiCarrier.class)
	public final void onContextLost() {
		// Both onContextLost overloads of the model's assets are called, the second with the model
		// itself; with no model loaded, nothing happens.
		Model model = sceneState.getModel();
		if (model != null) {
			model.assets.onContextLost();
			model.assets.onContextLost(model);
		}
	}
	@Override
	public final void destroy(IGLApi gl) {
		gridRenderer.destroy(gl);
		camera.destroy(gl);
		clippingState.destroy(gl);
		// The light renderer lets go of the data before it is destroyed, and the field is cleared
		// so a later renderLights would build new data.
		lightRenderer.setRenderData( null);
		if (lightRenderData != null) {
			lightRenderData.destroy(gl);
			lightRenderData = null;
		}
	}
	
	public final VolumeManipulator getVolumeManipulator() {
		return this.camera.getManipulator();
	}
	public final ClippingManager getClippingManager() {
		return this.clippingState.getClippingManager();
	}
	@Override
	public final Pickable getPickable() {
		return this.picker;
	}
	private ViewerSceneRenderer(AppContext context, ModelViewer sceneState, ModelPicker picker, ModelViewController selection,
			PendingAssetLoader assetsRenderer, ViewerController selectionHandler, ViewerPanel uiState,
			ViewerSettings settings) {
		this.context = context;
		this.sceneState = sceneState;
		this.picker = picker;
		this.selection = selection;
		this.assetsRenderer = assetsRenderer;
		this.selectionHandler = selectionHandler;
		this.uiState = uiState;
		this.settings = settings;
	}
	final VolumeManipulatorController getCamera() {
		return camera;
	}
	public final CullingHandler getClippingState() {
		return clippingState;
	}
	private GridAxisRenderer getHudRenderer() {
		return hudRenderer;
	}
}
