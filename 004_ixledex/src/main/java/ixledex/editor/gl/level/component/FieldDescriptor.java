/*
 * Describes one serializable field of a component class by its index in an ISerializer. The name
 * and type strings given to the constructor are kept for display. getName and getType ask the
 * serializer on each call, and reading or writing a value looks the field up by that serializer
 * name.
 */
package ixledex.editor.gl.level.component;

import com.ixledex.serialize.api.ISerializer;

import java.lang.annotation.Annotation;

final class FieldDescriptor {
	private final ISerializer serializer;
	private final int fieldIndex;
	
	public final String name;
	public final String type;
	public final boolean readOnly;
	private final Annotation[] annotations;
	
	public FieldDescriptor(ISerializer serializer, int fieldIndex, String name, String type, boolean readOnly, Annotation... annotations) {
		super();
		this.serializer = serializer;
		this.fieldIndex = fieldIndex;
		this.name = name;
		this.type = type;
		this.readOnly = false;
		this.annotations = annotations;
	}
	
	
	@Override
	public final String toString() {
		return getName();
	}

	
	public final String getName() {
		return serializer.getFieldName(fieldIndex);
	}
	
	public final Class<?> getType() {
		return serializer.getFieldType(fieldIndex);
	}
	
	public final <T extends Annotation> T getAnnotation(Class<T> clazz) {
		// Returns the first annotation whose type is assignable from the requested class, or null
		// when none matches.
		for(Annotation a : annotations) {
			if(a.annotationType().isAssignableFrom(clazz)) {
				return (T) a;
			}
		}
		return null;
	}
	
	final <T> T getValue(Object object) {
		return (T) serializer.getField(object, getName());
	}
	
	/**
	 * Failures from the serializer propagate to the caller; FieldBinding catches and reports them.
	 */
	final <T> void setValue(Object object, T value) throws Throwable {
		serializer.setField(object, getName(), value);
	}
}
