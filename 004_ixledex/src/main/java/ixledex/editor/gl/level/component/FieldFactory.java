/*
 * Builds a FieldBinding for a component field and chooses the control that edits it from the
 * binding's field type. Types are tested in a fixed order and the first match wins; anything
 * unmatched gets a RedBackgroundFieldEditor. The chosen control is stored on the binding, and
 * callers take it back through getField. Child bindings reuse the parent's owner and handle and
 * take the editor from the panel.
 */
package ixledex.editor.gl.level.component;

import app.ComponentDescriptor;
import app.ComponentType;
import app.SceneNode;

import ixledex.editor.BonzaiEditor;

import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.Message;
import com.ixledex.gamekit.annotation.Range;
import com.ixledex.gamekit.component.IComponent;
import com.ixledex.io.Stream;
import com.ixledex.light.ILight;
import com.ixledex.math.Color3;
import com.ixledex.math.Color4;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3i;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.asset.AsyncMotion;
import com.ixledex.physics.CollisionShape;

final class FieldFactory {

	/**
	 * Creates a field control for the given component object.
	 * 
	 * @param editor
	 *            The editor.
	 * @param object
	 *            The game object which contains this component.
	 * @param handle
	 *            The handle of this component.
	 * @param descriptor
	 *            The field descriptor which represents the value.
	 * @return The newly created field control.
	 */
	private static <F extends FieldControl> F createFieldControl(BonzaiEditor editor, SceneNode object, ComponentDescriptor handle, FieldDescriptor descriptor) {
		return (F) createBinding(null, editor, object, handle, descriptor).getField();
	}
	
	public static <T> FieldBinding<T> createBinding(ComponentPanel panel, BonzaiEditor editor, SceneNode owner, ComponentDescriptor handle, FieldDescriptor descriptor) {
		return createBindingWithParent(panel, editor, owner, handle, null, descriptor);
	}
	
	public static <T> FieldBinding<T> createChildBinding(ComponentPanel panel, FieldBinding<?> parent, FieldDescriptor descriptor) {
		// The child keeps a reference to its parent, so both its live target and its stored path
		// are derived from the parent.
		return createBindingWithParent(panel, panel.editor, parent.owner, parent.handle, parent, descriptor);
	}

	@SuppressWarnings("unchecked")
	private static <T> FieldBinding<T> createBindingWithParent(ComponentPanel panel, BonzaiEditor editor, SceneNode owner, ComponentDescriptor handle, FieldBinding<?> parent, FieldDescriptor descriptor) {
		FieldBinding<T> binding = new FieldBinding<>(editor, panel, owner, handle, parent, descriptor);
		// The type is resolved after construction, so for an interface-typed field that holds a
		// value, the concrete class of that value decides the control.
		Class<?> fieldType = binding.getFieldType();
		FieldControl currentEditor;
	
		// Exact class checks run before the IComponent and ILight assignability checks, so a type
		// that would match both is handled by the earlier branch.
		if (fieldType == boolean.class) {
			currentEditor = new BooleanField((FieldBinding<Boolean>) binding);
		} else if (fieldType == boolean[].class) {
			currentEditor = new BooleanArrayField((FieldBinding<boolean[]>) binding);
		} else if ((fieldType == int.class) || (fieldType == Integer.class)) {
			currentEditor = new IntegerField((FieldBinding<Integer>) binding);
		} else if ((fieldType == float.class) || (fieldType == Float.class)) {
			// A float field carrying a Range annotation gets a slider bounded by it; without one
			// it gets a text field.
			Range range = descriptor.getAnnotation(Range.class);
			if(range != null) {
				currentEditor = new RangedFloatField((FieldBinding<Float>) binding, range);
			} else {
				currentEditor = new FloatField((FieldBinding<Float>) binding);
			}
		} else if (fieldType == Vec3i.class) {
			currentEditor = new Vec3iFieldEditor((FieldBinding<Vec3i>) binding);
		} else if (fieldType == Vec3.class) {
			currentEditor = new Vec3FieldEditor((FieldBinding<Vec3>) binding);
		} else if (fieldType == Color3.class) {
			currentEditor = new Color3Editor((FieldBinding<Color3>) binding);
		} else if (fieldType == Color4.class) {
			currentEditor = new Color4Editor((FieldBinding<Color4>) binding);
		} else if (fieldType == String.class) {
			currentEditor = new StringFieldEditor((FieldBinding<String>) binding);
		} else if (fieldType == Stream.class) {
			currentEditor = new StreamField((FieldBinding<Stream>) binding);
		} else if (fieldType == ModelInstance.class) {
			currentEditor = new ModelInstanceField((FieldBinding<ModelInstance>) binding);
		} else if (fieldType == AsyncMotion[].class) {
			currentEditor = new AsyncMotionsField((FieldBinding<AsyncMotion[]>) binding);
		} else if (fieldType == CollisionShape.class) {
			currentEditor = new CollisionShapeField((FieldBinding<CollisionShape>) binding);
		} else if (fieldType == GameObject.class) {
			currentEditor = new GameObjectField2((FieldBinding<GameObject>) binding);
		} else if (fieldType == Message.class) {
			currentEditor = new MessageField((FieldBinding<Message>) binding);
		} else if (IComponent.class.isAssignableFrom(fieldType)) {
			currentEditor = new GameObjectField((FieldBinding<IComponent>) binding);
		} else if (fieldType == ComponentType.class) {
			// The stored (raw) value is the class name as a String; the live value is a
			// ComponentType.
			currentEditor = new StringField((FieldBinding<ComponentType>) binding);
		} else if (fieldType.isEnum()) {
			currentEditor = new EnumField((FieldBinding<Enum>) binding, (Class<Enum>) fieldType);
		} else if (ILight.class.isAssignableFrom(fieldType)) {
			// The light control is the only one that receives the panel alongside the binding.
			currentEditor = new LightField(panel, (FieldBinding<ILight>) binding);
		} else {
			currentEditor = new RedBackgroundFieldEditor();
		}
		// Stored even when the fallback control is chosen, so getField returns a control for every
		// binding built here.
		binding.setField(currentEditor);
	
		return binding;
	}

}
