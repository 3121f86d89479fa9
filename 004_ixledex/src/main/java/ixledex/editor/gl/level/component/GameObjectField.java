/*
 * Edits a field that refers to a component by letting the user pick a scene node. The stored
 * property holds the chosen node, while the live field holds the component of the field's type
 * found on the owner's instance of that node. The widget offers only nodes with a descriptor of
 * that type, and a pick is applied inside a beforeChange/afterChange bracket.
 */
package ixledex.editor.gl.level.component;

import app.ComponentDescriptor;
import app.SceneNode;

import ixledex.editor.gl.level.gameobject.GameObjectWidget;

import com.ixledex.gamekit.component.IComponent;
import com.ixledex.opengl.IGLApi;
import com.ixledex.ui.widget.Widget;

final class GameObjectField implements FieldControl {
	private final FieldBinding<IComponent> binding;
	private GameObjectWidget widget;

	public GameObjectField(FieldBinding<IComponent> binding) {
		this.binding = binding;
	}

	
	@Override
	public final void initField() {
		// Without a stored property, the live value is left as it is.
		if(binding.hasValue()) {
			SceneNode object = getOwner();
			IComponent component = findComponent(object);
			binding.setValue(component);
		}
	}

	private SceneNode getOwner() {
		SceneNode object = binding.getRawValue();
		// The stored node is mapped through the owner's findInstanceOf before its component is
		// looked up.
		return binding.owner.findInstanceOf(object);
	}

	private IComponent findComponent(SceneNode object) {
		IComponent component = null;
		// A null node resolves to a null component.
		if(object != null) {
			ComponentDescriptor componentDescriptor = object.findDescriptorByType(binding.getFieldType());
			component = object.requireComponent(componentDescriptor);
		}
		return component;
	}

	@Override
	public final Widget createWidget() {
		widget = new GameObjectWidget();
		widget.setFilter(o -> {
			ComponentDescriptor componentDescriptor = o.findDescriptorByType(binding.getFieldType());
			if(componentDescriptor != null) {
				return true;
			}
			return false;
		});
		widget.init(binding.getEditor(), binding.getEditor().getCurrentLevel(), false);
		widget.addChangeListener(event -> {
			if(widget.isValueAdjusting()) {
				SceneNode object = widget.get();
				changeOwner(object);
			}
		});

		onExternalSet();

		return widget;
	}


	private void changeOwner(SceneNode owner) {
		IComponent component = findComponent(owner);
	
		IComponent oldComponent = binding.getValue();
		// Components are compared by identity, so picking another node whose component is the same
		// instance changes nothing.
		if(component != oldComponent) {
			binding.beforeChange();
	
			binding.setRawValue(owner);
			initField();
	
			binding.afterChange();
		}
	}


	@Override
	public final void onExternalSet() {
		widget.set(getOwner());
	}


	@Override
	public final void destroy(IGLApi gl) {
	
	}
}
