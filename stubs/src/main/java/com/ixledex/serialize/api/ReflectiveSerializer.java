// Stand-in helper, not an engine type: what the serializers of BeanExtractor and FieldExtractor
// share. Over a class made with its no-argument constructor; no attributes, no default values;
// fields can be set inactive by name.
package com.ixledex.serialize.api;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

abstract class ReflectiveSerializer implements ISerializer<Object>
{
    final Class<?> type;
    private final Set<String> inactive = new HashSet<>();

    ReflectiveSerializer(Class<?> type)
    {
        this.type = type;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Class<Object> getSerializeClass()
    {
        return (Class<Object>) type;
    }

    @Override
    public String getSerializeType()
    {
        return type.getName();
    }

    @Override
    public boolean isDefaultValue(String name, Object value)
    {
        return false;
    }

    @Override
    public void setFieldActive(String name, boolean enable)
    {
        if (enable) inactive.remove(name);
        else inactive.add(name);
    }

    @Override
    public boolean isFieldActive(String name)
    {
        return !inactive.contains(name);
    }

    @Override
    public Map<String, String> getAttributes(Object object)
    {
        return new HashMap<>();
    }

    @Override
    public Object alloc(Map<String, String> attributes, Serializer.IFieldAccess access, String fieldName) throws Exception
    {
        Constructor<?> c = type.getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }
}
