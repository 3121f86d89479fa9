/*
 * Links one field of a component, or a field nested inside another bound field, to both the live
 * object and the descriptor's stored property. Live reads and writes go through the
 * FieldDescriptor on a target object resolved along the parent chain. Stored values are kept on
 * the component descriptor under a slash-separated path. Change brackets go to the owning
 * ComponentPanel, and set notifications go to a single FieldListener; FieldFactory attaches the
 * field control after construction.
 */
package ixledex.editor.gl.level.component;

import app.AppContext;
import app.ComponentDescriptor;
import app.Bound;
import app.SceneNode;
import app.ScriptBehaviour;

import ixledex.editor.BonzaiEditor;
import ixledex.tool.plugin.ui.widget.ChangeListener2;

final class FieldBinding<T> implements ChangeListener2 {
	@Bound private AppContext componentRegistry;
	@Bound private BonzaiEditor editor;
	private final ComponentPanel panel;
	
	final SceneNode owner;
	final ComponentDescriptor handle;
	private final FieldBinding<?> parent;
	private final FieldDescriptor descriptor;
	
	private FieldControl field;

	private FieldListener listener;
	
	FieldBinding(BonzaiEditor editor, ComponentPanel panel, SceneNode owner, ComponentDescriptor handle, FieldBinding<?> parent, FieldDescriptor descriptor) {
		// The @Bound fields are never assigned here, so getEditor and the error reporting in
		// getValue and setValue depend on this injection running first.
		editor.getApplication().inject(this);

		this.panel = panel;
		this.owner = owner;
		this.handle = handle;
		this.parent = parent;
		this.descriptor = descriptor;
	
	}

	public final void setField(FieldControl field) {
		this.field = field;
	}

	public final FieldControl getField() {
		return field;
	}

	public final FieldDescriptor getDescriptor() {
		return descriptor;
	}

	@SuppressWarnings("unchecked")
	public final Class<T> getFieldType() {
		
		// Declared type of the field
		Class<T> dynamicType = (Class<T>) descriptor.getType();
	
		
		// The type has only been overridden in certain cases.
		boolean studyForOverride = 
				// 1) If it is an interface
				(dynamicType.isInterface()) 
		;
	
		// Only interface-typed fields are refined. With a non-null current value the runtime class
		// is used, so a field declared as an interface but holding a concrete implementation
		// reports that concrete class to FieldFactory; with a null value the declared type stays.
		if (studyForOverride) {
			// Use the current value as template.
			T value = getValue();
			if (value != null) {
				// Do the dynamic type override
				dynamicType = (Class<T>) value.getClass();
			}
		}
	
		return dynamicType;
	}

	public final T getValue() {
		Object owner = getTarget();
		try {
			return (T) descriptor.getValue(owner);
		} catch (Throwable t) {
			componentRegistry.getErrorHandler().handle(null, t);
			return null;
		}
	}

	public final void setValue(T value) {
		Object target = getTarget();
		try {
			descriptor.setValue(target, value);
		} catch (Throwable t) {
			componentRegistry.getErrorHandler().handle(null, t);
			return;
		}
		
		notifyChanged();
	}

	private Object getTarget() {
		Object target;
		if (parent != null) {
			// Nested bindings take their target from the parent's live value, so a null parent
			// value gives a null target.
			target = parent.getValue();
		} else {
			target = owner.getComponent(handle);
			
			// Ignore the components which require special handling.
			if (isGameObjectRoot() && !descriptor.getName().equals("className")) {
				target = null;
			}
		}
		return target;
	}

	private boolean isGameObjectRoot() {
		FieldBinding<?> root = this;
		// Walks up to the root binding, whose handle decides the component class.
		while (root.parent != null) {
			root = root.parent;
		}
		
		boolean isGameDefined = root.handle.getComponentClass() == ScriptBehaviour.class;
		if(isGameDefined) {
			return true;
		} else {
			return false;
		}
	}

	public final void notifyChanged() {
		FieldListener listener = this.listener;
		if(listener != null) {
			listener.onFieldSet(field);
		}
	}

	private SceneNode getOwnerContext() {
		return owner;
	}

	public final boolean hasValue() {
		return handle.hasProperty(getPath());
	}

	public final <F> F getRawValue() {
		return handle.getProperty(getPath());
	}

	public final boolean isMultiValue() {
		return handle.isUnset(getPath());
	}

	public final void setRawValue(Object object) {
		handle.setProperty(getPath(), object);
	}

	private String getPath() {
		// For example, a field color under a parent light gives the path light/color, and a root
		// field color gives color.
		String path = parent != null
				? parent.getPath()+"/"
				: "";
		path += descriptor.getName();
		return path;
	}

	public final void resetChange() {
		panel.onChangeReset();
	}

	@Override
	public final void beforeChange() {
		panel.beforeChange();
	}

	@Override
	public final void afterChange() {
		panel.afterChange();
	}

	public final BonzaiEditor getEditor() {
		return editor;
	}

	public final boolean isExternal() {
		FieldBinding<?> instance = this;
		while (instance.parent != null) {
			instance = instance.parent;
		}
		// Asks the history about the root binding's owner, since nested bindings share that owner.
		return instance.editor.getHistory().isInScene(instance.owner);
	}


	public final void setListener(FieldListener listener) {
		// A listener can be set only once; a second call throws IllegalStateException.
		if(this.listener != null) {
			throw new IllegalStateException();
		}
		this.listener = listener;
	}

}
