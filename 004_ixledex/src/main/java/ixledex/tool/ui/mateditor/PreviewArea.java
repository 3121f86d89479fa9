/*
 * Abstract 3D panel that renders the edited material on a chosen preview shape, with a popup menu
 * for the shape, the camera mode, a view reset and axis display. Choosing a shape only stores it
 * and sets modelDirty. The next render call throws away the old instance and its private asset
 * manager, then builds a new instance. When that instance loads, all its geometries are pointed at
 * the previewed material. update tints the background red while the material's shader has not
 * loaded. Subclasses decide through emptyRendering whether anything is drawn, and context and
 * cameraController must be assigned before rendering or camera menu use, since they are
 * dereferenced without null checks there.
 */
package ixledex.tool.ui.mateditor;

import app.AppContext;
import app.CameraController;
import app.CameraController.CameraMode;
import app.LightsUpdater;
import app.Strings;
import app.ValidCallback;

import ixledex.tool.plugin.ui.widget.Panel3D;

import com.ixledex.light.Light;
import com.ixledex.light.Lights;
import com.ixledex.material.IMaterial;
import com.ixledex.material.ISurface;
import com.ixledex.material.Material;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.Color4;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.util.Utils;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.shape.ShapeRenderer;
import com.ixledex.scene.ISceneViewRenderable;
import com.ixledex.scene.SceneView;
import com.ixledex.shader.Shader;
import com.ixledex.shape.IShapeRepresentation;
import com.ixledex.shape.geometry.Axis;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.MenuPopup;
import com.ixledex.ui.widget.RadioButton;
import com.ixledex.ui.widget.RadioGroup;
import com.ixledex.util.Array;
import com.ixledex.visibility.IBoundable;

/**
 * A preview area for materials.
 * 
 * 
 */
abstract class PreviewArea extends Panel3D implements IDestroyable, ISceneViewRenderable {
	/**
	 * Created on first use with a single light and then reused, so every preview area updates the
	 * same Lights object.
	 */
	private static Lights<Light> sharedLights;

	AppContext context;

	static Lights<Light> getSharedLights() {
		if (sharedLights == null) {
			sharedLights = Lights.create(1);
		}
		return sharedLights;
	}

	PreviewShape modelType;
	private ModelInstance modelInstance;
	CameraController cameraController;
	/**
	 * Lights shared across all preview areas through getSharedLights.
	 */
	Lights<Light> lights = getSharedLights();
	private LightsUpdater lightRenderer = new LightsUpdater();
	IMaterial material;
	/**
	 * Set by selectModel and setCustomModel; cleared by ensureModelInstance once it has started
	 * building the new instance.
	 */
	boolean modelDirty;
	private boolean lightRelToModel;
	private boolean showAxis;
	/**
	 * Private asset manager holding the preview model and its shaders and materials; destroy
	 * clears and destroys it whenever the model is rebuilt.
	 */
	final AssetManager assets = AssetManager.create(true);

	private RadioButton teapotButton;
	private RadioButton sphereButton;
	private RadioButton cubeButton;
	private RadioButton quadButton;
	private RadioButton roomButton;
	private Menu openModelItem;
	private RadioButton manipulatorButton;

	private RadioButton freeCameraButton;

	private RadioGroup modelGroup;

	PreviewArea() {
		setInsets(0, 0, 0, 0);
		setRenderable(this);
		setClearDepth(true);
		setClearDepthAfter(true);
		// Building the menu also selects the teapot, so modelDirty is true before the first
		// render.
		createMenu();
	}

	private void createMenu() {

		teapotButton = new RadioButton(new Label(Strings.teapot));
		teapotButton.setCheckStyle("menuRadioButton-default");
		sphereButton = new RadioButton(new Label(Strings.sphere));
		sphereButton.setCheckStyle("menuRadioButton-default");
		cubeButton = new RadioButton(new Label(Strings.cube));
		cubeButton.setCheckStyle("menuRadioButton-default");
		quadButton = new RadioButton(new Label(Strings.quad));
		quadButton.setCheckStyle("menuRadioButton-default");
		roomButton = new RadioButton(new Label(Strings.room));
		roomButton.setCheckStyle("menuRadioButton-default");
		openModelItem = new Menu(Strings.openModel);
		modelGroup = new RadioGroup();
		modelGroup.add(teapotButton);
		modelGroup.add(sphereButton);
		modelGroup.add(cubeButton);
		modelGroup.add(quadButton);
		modelGroup.add(roomButton);
		modelGroup.addChangeListener((ev) -> {

			RadioButton radio = (RadioButton) ev.getSource();
			// Radio groups also report the button being deselected; those events fail isSelected
			// and are ignored here.
			if (radio != null && radio.isSelected()) {
				if (radio == teapotButton) {
					selectModel(PreviewShape.teapot);
					return;
				} else if (radio == sphereButton) {
					selectModel(PreviewShape.sphere);
					return;
				} else if (radio == cubeButton) {
					selectModel(PreviewShape.cube);
					return;
				} else if (radio == quadButton) {
					selectModel(PreviewShape.quad);
					return;
				} else if (radio == roomButton) {
					selectModel(PreviewShape.room);
					return;
				}
			}
		});
		openModelItem.addActionListener(event -> {
			// Clears the shape radios first, so that none of the built-in shapes appears chosen
			// while a custom model is loaded.
			modelGroup.setSelected(null);
			openCustomModel();
		});

		manipulatorButton = new RadioButton(new Label(Strings.manipulatorCamera));
		manipulatorButton.setCheckStyle("menuRadioButton-default");
		freeCameraButton = new RadioButton(new Label(Strings.freeCamera));
		freeCameraButton.setCheckStyle("menuRadioButton-default");
		RadioGroup cameraGroup = new RadioGroup();
		cameraGroup.add(manipulatorButton);
		cameraGroup.add(freeCameraButton);
		cameraGroup.setSelected(manipulatorButton);
		cameraGroup.addChangeListener(event -> {
			RadioButton cameraButton = (RadioButton) event.getSource();
			if (!cameraButton.isSelected())
				return;

			if (cameraButton == manipulatorButton) {
				setCameraMode(CameraMode.VolumeManipulator);
			} else if (cameraButton == freeCameraButton) {
				setCameraMode(CameraMode.FreeCamera);
			}
		});

		Label resetViewItem = new Label(Strings.adjustView);
		resetViewItem.addActionListener(event -> {
			resetCamera();
		});

		Menu modelMenu = new Menu(Strings.model);
		modelMenu.add(teapotButton);
		modelMenu.add(sphereButton);
		modelMenu.add(cubeButton);
		modelMenu.add(quadButton);
		modelMenu.add(roomButton);
		modelMenu.addSeparator();
		modelMenu.add(openModelItem);

		Menu cameraMenu = new Menu(Strings.camera);
		cameraMenu.add(manipulatorButton);
		cameraMenu.add(freeCameraButton);
		cameraMenu.addSeparator();
		cameraMenu.add(resetViewItem);

		CheckBox axisCheck = new CheckBox(new Label());
		axisCheck.setCheckStyle("menuCheckButton-default");
		axisCheck.setTextObject(Strings.showAxis);
		axisCheck.addChangeListener(event -> {
			showAxis = axisCheck.isSelected();
		});

		MenuPopup menu = new MenuPopup();
		menu.add(modelMenu);
		menu.add(cameraMenu);
		menu.add(axisCheck);
		setMenuPopup(menu);

		selectModel(PreviewShape.teapot);
	}

	private void openCustomModel() {
		context.getActions().loadModel(new ValidCallback() {
			@Override
			public void onValid(Object value) {
				AsyncModel customModel = (AsyncModel) value;
				setCustomModel(customModel);
			}
		}, assets);
	}

	private void setCustomModel(AsyncModel customModel) {
		// The loaded model is stored on the custom enum constant itself, so it is shared by every
		// preview area that selects custom.
		PreviewShape.custom.customModel = customModel;
		modelType = PreviewShape.custom;
		modelDirty = true;
	}

	/**
	 * Only records the shape and marks it dirty; the actual rebuild happens on the next render.
	 * Setting the radio here keeps the menu in sync when this is called from code rather than from
	 * the menu.
	 */
	public final void selectModel(PreviewShape model) {
		modelType = model;
		modelDirty = true;
		switch (model) {
		case teapot:
			modelGroup.setSelected(teapotButton);
			break;
		case sphere:
			modelGroup.setSelected(sphereButton);
			break;
		case cube:
			modelGroup.setSelected(cubeButton);
			break;
		case quad:
			modelGroup.setSelected(quadButton);
			break;
		case room:
			modelGroup.setSelected(roomButton);
			break;
		case custom:
			modelGroup.setSelected(null);
			break;
		}
	}

	private void setCameraMode(CameraMode mode) {
		// Also ticks the matching camera radio, so that a mode change made by the load callback is
		// shown in the menu.
		cameraController.setMode(mode);
		switch (mode) {
		case VolumeManipulator:
			manipulatorButton.setSelected(true);
			break;

		case FreeCamera:
			freeCameraButton.setSelected(true);
			break;
		}
	}

	private void resetCamera() {
		cameraController.reset();
	}

	/**
	 * Sets if the the light should be relative to the model. If <code>false</code>
	 * the light is relative to the camera.
	 * 
	 * @param relToModel
	 */
	public final void setLightRelToModel(boolean relToModel) {
		this.lightRelToModel = relToModel;
	}

	/**
	 * Returns if the the light should be relative to the model. If
	 * <code>false</code> the light is relative to the camera.
	 */
	public final boolean isLightRelToModel() {
		return lightRelToModel;
	}

	@Override
	public void update(com.ixledex.ui.UI ui, long time) {
		super.update(ui, time);
		// Hidden panels skip the shader check entirely.
		if (!isVisibleHerited()) {
			return;
		}

		// Starts as true, so a missing material or a null surface shader counts as fine and leaves
		// the background transparent; only an existing but unloaded shader turns it dark red.
		boolean hasShader = true;
		if (material != null) {
			ISurface surface = material.getSurface(null);
			Shader shader = surface.getSurfaceShader(null, -1, -1);
			if (shader != null) {
				hasShader = shader.isLoaded();
			}
		}
		if (hasShader)
			setBackgroundColor(Color4.TRANSPARENT);
		else
			setBackgroundColor(new Color4(0.5f, 0f, 0f, 1f));
	}

	@Override
	public void render(IGLApi glApi, SceneView view) {

		if (!emptyRendering()) {

			UI ui = context.getUI();
			ModelInstance modelInstance = ensureModelInstance(glApi);

			if (modelInstance != null) {

				modelInstance.update(context.getTimer().getTimePassedMillis());

				// Shaders requested by the preview model are loaded here on the GL thread, one
				// pending batch per frame.
				if (assets.shaders.hasPendingLoading()) {
					assets.shaders.load(glApi);
				}

				// Nothing is drawn until the instance has loaded, unless the axis is shown, in
				// which case the camera and the axis are still rendered.
				if (modelInstance.isLoaded()
						|| showAxis) {
					cameraController.setActive(isInputActive(ui));
					cameraController.update(view, context.getTimer().getTimePassedMillis());

					cameraController.renderView(glApi, view);
					// Lights follow the camera unless setLightRelToModel(true) was called.
					lightRenderer.setRelativeToCamera(!lightRelToModel);
					lightRenderer.updateLights(view, cameraController, lights);
					modelInstance.renderOptions.setLights(lights);
					Renderer.render(glApi, modelInstance.getModel(), modelInstance.renderOptions);
					if (showAxis) {
						ShapeRenderer.renderShape(glApi, true, null, new IShapeRepresentation[] {
								new Axis(1f)
						});
					}
				}
			}
		}
	}

	/**
	 * Recreates the model instance when the selected model changed.
	 */
	private ModelInstance ensureModelInstance(IGLApi glApi) {
		// Releases the old instance and its assets when the shape changed or the subclass reports
		// empty rendering.
		if (modelDirty || emptyRendering()) {
			destroy(glApi);
		}

		if (modelDirty) {
			modelDirty = false;

			// Building a new instance uses the assets just cleared by destroy, so nothing from the
			// previous model remains registered.
			ModelInstance instance = modelType.createInstance(assets);
			if (instance != null) {
				instance.onLoad(loaded -> {
					ModelInstance loadedInstance = (ModelInstance) loaded;
					Model clonedModel = loadedInstance.getInternalModelIfLoaded();

					IMaterial material = this.material;
					// Each geometry gets the previewed material's key, or null when no material is
					// set, so the model's own materials are no longer used.
					Object material_key = material != null ? material.getKey() : null;
					for (Mesh mesh : Utils.listMeshes(clonedModel, 0, true)) {
						for (GeometryData geometry : mesh.getGeometries()) {
							geometry.setMaterialKey(material_key);
						}
					}

					// replace the model's own materials by the previewed one
					for (Model model : Utils.listModels(clonedModel)) {
						model.assets = assets;
						// The model's material list is replaced with an empty array; a
						// MaterialStandard of exactly that class is added straight to the model.
						model.setMaterials(new Array<>(1));
						if (material != null && material.getClass() == MaterialStandard.class) {
							model.addMaterial((MaterialStandard) material);
						}
					}

					// A plain Material, matched by exact class, is registered by name in the
					// preview's asset manager instead.
					if (material != null && material.getClass() == Material.class) {
						assets.materials.add(material.getName(), (Material) material);
					}

					// After each load the camera goes back to manipulator mode and is reset to
					// frame the new model.
					setCameraMode(CameraMode.VolumeManipulator);
					cameraController.reset();
				});
			}
			// Runs even when createInstance returned null, which clears the camera volume.
			cameraController.setVolume(instance);
			modelInstance = instance;
		}
		return modelInstance;
	}

	@Override
	public final void destroy(IGLApi glApi) {
		lightRenderer.destroy(glApi);
		if (modelInstance != null) {
			modelInstance.destroy(glApi);
			modelInstance = null;
		}

		// Materials are cleared explicitly before the asset manager is destroyed, because the load
		// callback may have registered the previewed material there.
		assets.materials.clear();
		assets.destroy(glApi);

		if (cameraController != null) {
			cameraController.setVolume((IBoundable) null);
		}
	}

	public final AssetManager getAssets() {
		return assets;
	}

	protected abstract boolean emptyRendering();
}
