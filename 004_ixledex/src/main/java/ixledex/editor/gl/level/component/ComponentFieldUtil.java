/*
 * Static helpers that attach component descriptors to scene nodes and push each descriptor's
 * stored property values into the live component through the field controls that FieldFactory
 * builds. Script components get their class name applied and are configured against a class loader
 * before other fields are initialized. Model components receive the world model's render options
 * both when attached and when their fields are initialized. Teardown detaches components and
 * releases model instances asynchronously.
 */
package ixledex.editor.gl.level.component;

import app.ComponentDescriptor;
import app.ModelAsset2;
import app.ResourceClassLoader;
import app.AssetChangeListener;
import app.SceneNode;
import app.ScriptBehaviour;

import ixledex.editor.BonzaiEditor;

import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.component.IComponent;
import com.ixledex.gamekit.component.ModelComponent;
import com.ixledex.model.ModelInstance;

public final class ComponentFieldUtil {
	private ComponentFieldUtil() {}

	/**
	 * Creates new handle of the given component type.
	 */
	public static ComponentDescriptor createHandle(BonzaiEditor editor, SceneNode object, Class<? extends IComponent> type) {
		ComponentDescriptor handle = new ComponentDescriptor(type.getName());
		initHandle(editor, object, handle);
		return handle;
	}

	/**
	 * Attaches the component and sets the render options of model components.
	 */
	public static void initHandle(BonzaiEditor editor, SceneNode object, ComponentDescriptor handle) {
		// The descriptor is added before the component is looked up, so getComponent can resolve
		// it.
		object.addDescriptor(handle);

		IComponent component = object.getComponent(handle);
		if (component instanceof ModelComponent) {
			ModelComponent model = (ModelComponent) component;
			model.modelInstance.renderOptions = editor.getWorldModel().getRenderOptions();
		}
	}

	/**
	 * Runs two passes over the descriptors: every script component is configured first, then every
	 * descriptor's fields are initialized, so no field is written before all scripts are set up.
	 */
	public static void initAll(BonzaiEditor editor, SceneNode object, ResourceClassLoader world) {
		for (ComponentDescriptor handle : object.getDescriptors()) {
			initScript(editor, object, handle, world);
		}

		for (ComponentDescriptor handle: object.getDescriptors()) {
			initFields(editor, object, handle);
		}
	}

	/** Name used by the node copy: attaches a copied handle (see initHandle). */
	public static void applyComponent(BonzaiEditor editor, SceneNode object, ComponentDescriptor handle) {
		initHandle(editor, object, handle);
	}

	/** Name used by the level tree and the project actions (see initAll). */
	public static void applyComponents(BonzaiEditor editor, SceneNode object, ResourceClassLoader world) {
		initAll(editor, object, world);
	}

	/** Name used by the project actions when a model is placed in the level (see setModel). */
	public static void applyComponents(BonzaiEditor editor, SceneNode object, ModelAsset2 asset) {
		setModel(editor, object, asset);
	}

	/**
	 * Runs the same two steps as initAll for one descriptor. The null loader makes initScript fall
	 * back to the active world's class loader.
	 */
	public static void initOne(BonzaiEditor editor, SceneNode object, ComponentDescriptor handle) {
		initScript(editor, object, handle, null);
		initFields(editor, object, handle);
	}
	
	private static void initScript(BonzaiEditor editor, SceneNode object, ComponentDescriptor handle, ResourceClassLoader world) {
		boolean isScript = handle.getComponentClass() == ScriptBehaviour.class;
		if (isScript) {
			ScriptBehaviour script = (ScriptBehaviour) object.getComponent(handle);

			// Only the className property is applied here; when the component has no such field,
			// the script is left unconfigured.
			FieldControl field = findField(editor, object, handle, "className");
			if (field != null) {
				field.initField();
				// The class name is written into the component before configure runs, so configure
				// sees it; detach follows configure.
				script.configure(object, world == null ? editor.getActiveWorld().getClassLoader() : world, editor.getActiveWorld());

				script.detach();
			}
		}
	}
	
	private static void initFields(BonzaiEditor editor, SceneNode object, ComponentDescriptor handle) {
		IComponent component = object.getComponent(handle);
		if (component instanceof ModelComponent) {
			ModelComponent model = (ModelComponent) component;
			model.modelInstance.renderOptions = editor.getWorldModel().getRenderOptions();
		}

		// Only names with stored properties are visited; a name with no matching declared field
		// yields null and is skipped.
		for (String fieldName: handle.getPropertyNames()) {
			FieldControl field = findField(editor, object, handle, fieldName);
			if (field != null) {
				field.initField();
			}
		}
	}

	/**
	 * Returns the control of the first extracted field whose name matches, built on a fresh
	 * binding with no panel, or null when nothing matches. The cast is unchecked, so the caller's
	 * T must be the control class FieldFactory picks for that field type, such as
	 * ModelInstanceField for a ModelInstance field.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends FieldControl> T findField(BonzaiEditor editor, SceneNode object, ComponentDescriptor handle, String fieldName) {
		IComponent component = object.requireComponent(handle);
		FieldDescriptor currentDescriptor = null;
		for (FieldDescriptor descriptor: FieldContainer.extractFields(component.getClass())) {
			if (fieldName.equals(descriptor.getName())) {
				currentDescriptor = descriptor;
				break;
			}
		}
		if (currentDescriptor == null) {
			return null;
		} else {
			try {
				FieldBinding<T> binding = FieldFactory.createBinding(null, editor, object, handle, currentDescriptor);
				return (T) binding.getField();
			} catch (Throwable t) {
				editor.getApplication().getErrorHandler().handle(null, t);
				return null;
			}
		}
	}
	
	private static FieldDescriptor findFieldDescriptor(SceneNode object, ComponentDescriptor handle, String fieldName) {
		IComponent component = object.requireComponent(handle);
		FieldDescriptor currentDescriptor = null;
		for (FieldDescriptor descriptor: FieldContainer.extractFields(component.getClass())) {
			if (fieldName.equals(descriptor.getName())) {
				currentDescriptor = descriptor;
				break;
			}
		}
		return currentDescriptor;
	}


	/**
	 * Unloads the associated resources of the component and removes the component
	 * from the object.
	 */
	public static void destroyComponentOf(SceneNode object, ComponentDescriptor handle) {
		IComponent component = object.detachComponent(handle);
		destroyComponent(component);
	}

	public static void destroyGameObject(GameObject component) {
		// The game object is destroyed first, then each of its model components releases its
		// instance.
		component.destroyNow();
		for (IComponent vComponent : component.getComponents()) {
			destroyComponent(vComponent);
		}
	}

	private static void destroyComponent(IComponent component) {
		// Only model components have something to release here; other component types and a null
		// instance are left untouched.
		if (component instanceof ModelComponent) {
			ModelInstance instance = ((ModelComponent) component).modelInstance;
			if (instance != null) {
				instance.destroyAsync();
			}
		}
	}
	
	/**
	 * Always adds a new model component descriptor, even when asset is null. The model is set only
	 * for a non-null asset, and a refresh update fires in both cases.
	 */
	public static void setModel(BonzaiEditor editor, SceneNode object, ModelAsset2 asset) {
		ComponentDescriptor descriptor = createHandle(editor, object, ModelComponent.class);
		if (asset != null) {
			ModelInstanceField field = findModelInstanceField(editor, object, descriptor);
			field.setModel(asset, false);
		}
		editor.getManipulators().fireGameObjectUpdate(object, AssetChangeListener.ChangeType.refresh);
	}

	private static void setGameObject(BonzaiEditor editor, SceneNode object, SceneNode gameObject) {
		ComponentDescriptor descriptor = createHandle(editor, object, ModelComponent.class);
		if (gameObject != null) {
			ModelInstanceField field = findModelInstanceField(editor, object, descriptor);
			field.setGameObject(gameObject, false);
		}
		editor.getManipulators().fireGameObjectUpdate(object, AssetChangeListener.ChangeType.refresh);
	}

	private static ModelInstanceField findModelInstanceField(BonzaiEditor editor, SceneNode object, ComponentDescriptor descriptor) {
		// Relies on the model component declaring a field named modelInstance; if none matches,
		// findField returns null.
		return ComponentFieldUtil.findField(editor, object, descriptor, "modelInstance");
	}
}
