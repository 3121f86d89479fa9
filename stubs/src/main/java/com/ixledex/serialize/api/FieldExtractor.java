// Stand-in for the engine's com.ixledex.serialize.api.FieldExtractor: a serializer over the public
// instance fields of a class (superclass fields first), made with its no-argument constructor.
package com.ixledex.serialize.api;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class FieldExtractor
{
    private final Class<?> type;
    private final List<Field> fields = new ArrayList<>();

    public FieldExtractor(Class<?> type)
    {
        this.type = type;
        List<Class<?>> chain = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) chain.add(0, c);
        for (Class<?> c : chain)
            for (Field f : c.getDeclaredFields())
            {
                int m = f.getModifiers();
                if (Modifier.isPublic(m) && !Modifier.isStatic(m) && !Modifier.isTransient(m) && !Modifier.isFinal(m) && !f.isSynthetic())
                    fields.add(f);
            }
    }

    public int getNumFields()
    {
        return fields.size();
    }

    public Field getField(int index)
    {
        return fields.get(index);
    }

    /** The index of the named field, or -1. */
    public int getFieldIndex(String name)
    {
        for (int i = 0; i < fields.size(); i++)
            if (fields.get(i).getName().equals(name)) return i;
        return -1;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> ISerializer<T> getSerializer()
    {
        return (ISerializer<T>) (ISerializer) new Fields(this);
    }

    private static final class Fields extends ReflectiveSerializer
    {
        private final FieldExtractor extractor;

        Fields(FieldExtractor extractor)
        {
            super(extractor.type);
            this.extractor = extractor;
        }

        @Override
        public int getNumFields()
        {
            return extractor.fields.size();
        }

        @Override
        public String getFieldName(int index)
        {
            return extractor.fields.get(index).getName();
        }

        @Override
        public Class<?> getFieldType(int index)
        {
            return extractor.fields.get(index).getType();
        }

        @Override
        public Object getField(Object object, String name)
        {
            int i = extractor.getFieldIndex(name);
            if (i < 0) return null;
            try
            {
                return extractor.fields.get(i).get(object);
            } catch (IllegalAccessException ex)
            {
                throw new IllegalStateException(ex);
            }
        }

        @Override
        public boolean setField(Object object, String name, Object value) throws Exception
        {
            int i = extractor.getFieldIndex(name);
            if (i < 0) return false;
            extractor.fields.get(i).set(object, value);
            return true;
        }
    }
}
