/*
 * Default for serializers that store a value as a single attribute and declare no fields: the
 * field count is zero, name and type lookups throw, reads return null and writes report false.
 * Subclasses supply toAttributeValue, and getAttributes puts its string under the value attribute
 * name in a new map.
 */
package app;

import com.ixledex.serialize.api.ISerializer;
import com.ixledex.serialize.api.Serializer;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseSerializer<T> implements ISerializer<T> {
    public int getNumFields() {
        return 0;
    }

    public String getFieldName(int index) {
        throw new IllegalStateException();
    }

    public Class<?> getFieldType(int index) {
        throw new IllegalStateException();
    }

    public Object getField(T object, String name) {
        return null;
    }

    public boolean isDefaultValue(String name, Object value) {
        return false;
    }

    public boolean setField(T object, String name, Object value) {
        return false;
    }

    /**
     * Fields can be enabled but never disabled, and every field reports active.
     */
    public final void setFieldActive(String name, boolean enable) {
        if (!enable) {
            throw new UnsupportedOperationException();
        }
    }

    public final boolean isFieldActive(String name) {
        return true;
    }

    public Map<String, String> getAttributes(T object) {
        Map<String, String> map = new HashMap<String, String>();
        map.put(Serializer.Attrib.value.name(), toAttributeValue(object));
        return map;
    }

    protected abstract String toAttributeValue(T value);
}
