// Stand-in for the engine's com.ixledex.serialize.api.BeanExtractor: serializers over the bean
// properties of a class (getX or isX with a matching setX), sorted by name.
package com.ixledex.serialize.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class BeanExtractor
{
    private BeanExtractor()
    {
    }

    @SuppressWarnings("unchecked")
    public static <T> ISerializer<T> serializerOf(Class<T> type)
    {
        return (ISerializer<T>) new Beans(type);
    }

    private static final class Property
    {
        final String name;
        final Method getter;
        final Method setter;

        Property(String name, Method getter, Method setter)
        {
            this.name = name;
            this.getter = getter;
            this.setter = setter;
        }
    }

    private static final class Beans extends ReflectiveSerializer
    {
        private final List<Property> properties = new ArrayList<>();

        Beans(Class<?> type)
        {
            super(type);
            TreeMap<String, Method> getters = new TreeMap<>();
            for (Method m : type.getMethods())
            {
                if (Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 0 || m.getDeclaringClass() == Object.class) continue;
                String n = m.getName();
                if (n.startsWith("get") && n.length() > 3 && m.getReturnType() != void.class) getters.put(decap(n.substring(3)), m);
                else if (n.startsWith("is") && n.length() > 2 && m.getReturnType() == boolean.class) getters.put(decap(n.substring(2)), m);
            }
            for (Map.Entry<String, Method> e : getters.entrySet())
            {
                String setterName = "set" + Character.toUpperCase(e.getKey().charAt(0)) + e.getKey().substring(1);
                try
                {
                    Method setter = type.getMethod(setterName, e.getValue().getReturnType());
                    properties.add(new Property(e.getKey(), e.getValue(), setter));
                } catch (NoSuchMethodException ignored)
                {
                }
            }
        }

        private static String decap(String s)
        {
            return Character.toLowerCase(s.charAt(0)) + s.substring(1);
        }

        private Property find(String name)
        {
            for (Property p : properties)
                if (p.name.equals(name)) return p;
            return null;
        }

        @Override
        public int getNumFields()
        {
            return properties.size();
        }

        @Override
        public String getFieldName(int index)
        {
            return properties.get(index).name;
        }

        @Override
        public Class<?> getFieldType(int index)
        {
            return properties.get(index).getter.getReturnType();
        }

        @Override
        public Object getField(Object object, String name)
        {
            Property p = find(name);
            if (p == null) return null;
            try
            {
                return p.getter.invoke(object);
            } catch (IllegalAccessException | InvocationTargetException ex)
            {
                throw new IllegalStateException(ex);
            }
        }

        @Override
        public boolean setField(Object object, String name, Object value) throws Exception
        {
            Property p = find(name);
            if (p == null) return false;
            p.setter.invoke(object, value);
            return true;
        }
    }
}
