/*
 * Keeps viewer state in step with the loaded model: it picks a bounding volume and detail level,
 * swaps models, and maps viewer settings to render-mode bits. The request methods only set
 * volatile flags. applyPending, given the GL api, consumes each flag once, in the order reload,
 * diffuse alpha, alpha test, opaque. It then copies the browser's folder and filter into the
 * settings and adjusts the projection. setModel frees the old model's GL resources before storing
 * the new one, then resets the highlight, volume and detail level and refreshes the renderer.
 */
package app;

import ixledex.tool.plugin.ui.component.browser.FileBrowserController;
import ixledex.viewer.ModelTreeActions;
import ixledex.viewer.ModelViewer;
import ixledex.viewer.ViewerSettings;
import ixledex.viewer.ui.ViewerPanel;
import com.ixledex.io.input.IInput;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec3;
import com.ixledex.model.Model;
import com.ixledex.model.util.Utils;
import com.ixledex.opengl.IGLApi;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

import lombok.AccessLevel;
import lombok.Getter;

public final class ModelViewController {

	@Getter(AccessLevel.PRIVATE)
	private final AppContext context;
	@Getter(AccessLevel.PRIVATE)
	private final ModelViewer viewer;
	@Getter(AccessLevel.PRIVATE)
	private final ViewerPanel uiRoot;
	@Getter(AccessLevel.PRIVATE)
	private final ViewerController modelRenderer;
	@Getter(AccessLevel.PRIVATE)
	private final ViewerSceneRenderer viewController;
	@Getter(AccessLevel.PRIVATE)
	private final ModelTreeActions viewerSettings;
	@Getter(AccessLevel.PRIVATE)
	private final ViewerSettings renderSettings;
	@Getter(AccessLevel.PRIVATE)
	private final FileBrowserController browser;
	@Getter(AccessLevel.PRIVATE)
	private final ViewConfiguration lodSettings;

	/**
	 * The model itself when one is loaded; otherwise a lambda that creates a volume of the asked
	 * type with 0.0f.
	 */
	@Getter
	private IBoundable volume;
	/**
	 * Cleared on every model change; its initialized field follows key state in updateInputState.
	 */
	@Getter
	private final ModelPicker.BoundingVolumeHighlighter cameraControl = new ModelPicker.BoundingVolumeHighlighter();
	@Getter(AccessLevel.PRIVATE)
	private Model model;

	/**
	 * Set by the request methods and cleared by applyPending, even when there is no model to apply
	 * them to.
	 */
	@Getter(AccessLevel.PRIVATE)
	private volatile boolean diffuseAlphaPending, alphaTestPending, opaquePending, reloadPending;

	private ModelViewController(AppContext context, ModelViewer viewer, ViewerPanel uiRoot, ViewerController modelRenderer,
			ViewerSceneRenderer viewController, ModelTreeActions viewerSettings, ViewerSettings renderSettings,
			FileBrowserController browser, ViewConfiguration lodSettings) {
		this.context = context;
		this.viewer = viewer;
		this.uiRoot = uiRoot;
		this.modelRenderer = modelRenderer;
		this.viewController = viewController;
		this.viewerSettings = viewerSettings;
		this.renderSettings = renderSettings;
		this.browser = browser;
		this.lodSettings = lodSettings;
	}

	@PostConstruct
	private void initialize() {
		updateVolumeAndLod();
	}

	public void requestDiffuseAlpha() {
		diffuseAlphaPending = true;
	}

	public void requestAlphaTest() {
		alphaTestPending = true;
	}

	public void requestOpaque() {
		opaquePending = true;
	}

	void updateVolumeAndLod() {

		Model model;

		// This reads the viewer's model, not the field that setModel assigns.
		if ((model = viewer.getModel()) != null) {
			volume = model;
		} else {
			volume = (type) -> Volumes.createVolume(VolumeOptions.getType(type), 0.0f);
		}

		Box boundingBox = model == null ? null : Volumes.asBox(model.getVolume(VolumeOptions.oriented(VolumeType.BOX)));

		if (boundingBox != null) {
			var size = boundingBox.getSize(new Vec3());
			// The smallest extent sets the level: a box of 250 x 40 x 500 gives 40, so the level
			// is 10; above 100 gives 100; 10 or less gives 1.
			float smallestSize = MathFunc.min(MathFunc.min(size.x, size.y), size.z);
			int lod = 1;

			if (smallestSize > 100) {
				lod = 100;
			} else if (smallestSize > 10) {
				lod = 10;
			}

			lodSettings.setDetailLevel(lod);
		} else {
			// With no model, or no box, the level falls back to 1.
			lodSettings.setDetailLevel(1);
		}
	}

	public void resetView() {
		// The gesture view is reset before the fit request, so the fit starts from that view.
		viewController.getCamera().getGesture().view(1);

		fitView();
	}

	public void fitView() {
		viewController.getCamera().requestFit();
	}

	private void adjustProjection2() {
		viewController.getCamera().getManipulator().adjustProjection();
	}

	public void updateInputState() {
		IInput input = context.getInput();

		// Only while the render panel has the mouse over it or pressed; otherwise the previous
		// value stays.
		if (uiRoot.getRenderPanel().isMouseOverOrDown()) {
			cameraControl.initialized = input.isKeyPressed(17) > 0;
		}
	}

	public void setModel(IGLApi gl, Model model) {
		// Passing the current model, or null while none is set, does nothing, so a model is never
		// destroyed while it is being set.
		if (this.model == model) {
			return;
		}

		context.getRenderer().requestClear();

		// The old model's GL objects and assets are freed with gl, so the call must run where gl
		// is usable.
		if (this.model != null) {
			this.model.destroy(gl);
			this.model.assets.destroy(gl);
			this.model.assets.destroy(gl, true);
		}

		this.model = model;

		onModelLoaded();
	}

	private void onModelLoaded() {
		cameraControl.restore();
		updateVolumeAndLod();
		modelRenderer.refresh();
	}

	private void reloadModel() {
		cameraControl.restore();
		updateVolumeAndLod();
		modelRenderer.refresh();
	}

	public void updateLodLevel(Model model) {
		int lod = model.getLodLevel();
		int selected = uiRoot.getLodComboBox().getSelectedIndex();

		// A selected index of 0 or less lets the visibility state choose the level; a selected
		// index of 3 forces level 2.
		if (selected <= 0) {
			viewController.getClippingState().getVisibility().lodLevel(model);
		} else {
			model.setLodLevel(selected - 1);
		}

		// The renderer hears of a change only when the level differs from the one read on entry.
		if (model.getLodLevel() != lod) {
			modelRenderer.onLodChanged2();
		}
	}

	public void updateRenderOptions(Model model) {
		RenderOptions ro = viewer.getOptions().getRenderOptions();

		// Active is true when wireframe is on, or when the model has a skeleton and mesh list 0 is
		// empty; normals and skeleton are shown only while it is true.
		boolean active = renderSettings.isWireframe() || !(model.skeleton == null || !model.getMeshes(0).isEmpty());
		boolean wireframe = active && renderSettings.isWireframe(), normals = active && renderSettings.isNormalsVisible();
		boolean skeleton = active && renderSettings.isSkeletonVisible();

		// Each flag sets or clears its own bit in the current mode, and all other bits are kept.
		int options = ro.getRenderMode();

		if (wireframe) {
			options |= 0x2000;
		} else {
			options &= ~0x2000;
		}

		if (normals) {
			options |= 0x8000;
		} else {
			options &= ~0x8000;
		}

		if (skeleton) {
			options |= 0x20000;
		} else {
			options &= ~0x20000;
		}

		ro.setRenderMode(options);
		ro.setLights(renderSettings.getLights());
	}

	public void updateDiffuseAlpha() {
		modelRenderer.updateTextures2();

		int count = Utils.getNumTextureWithDiffuseAlphaChannel(viewer.getModel());

		// The dialog appears only when the viewer's model has at least one texture with a diffuse
		// alpha channel.
		if (count > 0) {
			modelRenderer.showQuestionDialog();
		}
	}

	public void updateDetails() {
		modelRenderer.updateShaders2();
	}

	public void requestContextReload() {
		reloadPending = true;
	}

	public void setTargets(Iterable<?> menus) {
		cameraControl.restore();

		// A null argument only clears the previous highlight.
		if (menus != null) {
			cameraControl.highlight(menus);
		}
	}

	public void applyPending(IGLApi gl) {
		var model = viewer.getModel();

		if (reloadPending) {
			reloadPending = false;

			// On reload, the model's GL objects are freed and its assets are told the context was
			// lost, so they can be rebuilt.
			if (model != null) {
				model.destroy(gl);
				model.assets.onContextLost(model);
			}
		}

		if (diffuseAlphaPending) {
			diffuseAlphaPending = false;

			if (model != null) {
				Utils.setMaterialsUseDiffuseAlpha(model, true);

				uiRoot.getCancelDiffuseAlphaChoice().setVisible(true);
			}
		}

		if (alphaTestPending) {
			alphaTestPending = false;

			if (model != null) {
				Utils.setMaterialsForceAlphaTest(model, true);

				uiRoot.getCancelDiffuseAlphaChoice().setVisible(true);
				// Shaders are regenerated because the material flags have changed.
				model.assets.generateShadersAsync(model);
			}
		}

		if (opaquePending) {
			opaquePending = false;

			if (model != null) {
				Utils.setMaterialsUseDiffuseAlpha(model, false);
				Utils.setMaterialsForceAlphaTest(model, false);

				uiRoot.getDiffuseAlphaChoice().setVisible(true);
				model.assets.generateShadersAsync(model);
			}
		}

		// This and the projection step run on every call, whether or not a flag was set.
		applyBrowserSettings();

		adjustProjection2();
	}

	private void applyBrowserSettings() {
		renderSettings.setTitle(browser.getFolder());
		renderSettings.setFilter(browser.getFileFilterText());
	}
}
