// Stand-in for the engine's com.ixledex.serialize.api.ISerializer: describes how one type of value
// is written (attributes plus named fields) and rebuilt (alloc, then setField per field).
package com.ixledex.serialize.api;

import java.util.Map;

public interface ISerializer<T>
{
    Class<T> getSerializeClass();

    /** The type name written to files. */
    String getSerializeType();

    int getNumFields();

    String getFieldName(int index);

    Class<?> getFieldType(int index);

    Object getField(T object, String name);

    boolean setField(T object, String name, Object value) throws Exception;

    boolean isDefaultValue(String name, Object value);

    void setFieldActive(String name, boolean enable);

    boolean isFieldActive(String name);

    /** The attributes written on the value's tag, keyed by Serializer.Attrib names. */
    Map<String, String> getAttributes(T object);

    /**
     * A new value from its tag's attributes; its fields are set afterwards. fieldName is the name
     * of the field that will hold it, access the holder of that field.
     */
    Object alloc(Map<String, String> attributes, Serializer.IFieldAccess access, String fieldName) throws Exception;
}
