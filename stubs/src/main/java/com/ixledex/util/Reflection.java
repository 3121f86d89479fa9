// Stand-in for the engine's com.ixledex.util.Reflection: java.lang.reflect helpers that open access
// and report failures unchecked (the invoked method's own exception is rethrown as is when it is
// unchecked).
package com.ixledex.util;

import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class Reflection
{
    private Reflection()
    {
    }

    /** The declared constructors, in declaration order, opened for access. */
    @SuppressWarnings("unchecked")
    public static <T> Constructor<T>[] getConstructors(Class<T> type)
    {
        Constructor<T>[] constructors = (Constructor<T>[]) type.getDeclaredConstructors();
        for (Constructor<T> c : constructors) open(c);
        return constructors;
    }

    public static <T> T newInstance(Constructor<T> constructor, Object... args)
    {
        try
        {
            return open(constructor).newInstance(args);
        } catch (InvocationTargetException ex)
        {
            throw rethrow(ex.getCause());
        } catch (ReflectiveOperationException ex)
        {
            throw new IllegalStateException("Can't create " + constructor.getDeclaringClass().getName(), ex);
        }
    }

    /** The instance fields of type and its superclasses, the class's own first. */
    public static List<Field> getAllFields(Class<?> type)
    {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) fields.add(open(f));
        return fields;
    }

    /** The fields of type and its superclasses that carry the annotation. */
    public static List<Field> findFieldsWithAnnotation(Class<?> type, Class<? extends Annotation> annotation)
    {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (f.isAnnotationPresent(annotation)) fields.add(open(f));
        return fields;
    }

    /**
     * The methods of type and its superclasses (superclass ones first) that carry the annotation;
     * an overridden method counts once, as its most derived declaration.
     */
    public static List<Method> findMethodWithAnnotation(Class<?> type, Class<? extends Annotation> annotation)
    {
        List<Class<?>> chain = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) chain.add(0, c);
        Set<String> seen = new HashSet<>();
        List<Method> methods = new ArrayList<>();
        for (int i = chain.size() - 1; i >= 0; i--)
            for (Method m : chain.get(i).getDeclaredMethods())
            {
                if (m.isBridge() || m.isSynthetic()) continue;
                String key = m.getName() + Arrays.toString(m.getParameterTypes());
                if (!seen.add(key) || !m.isAnnotationPresent(annotation)) continue;
                methods.add(open(m));
            }
        // superclass methods first
        List<Method> ordered = new ArrayList<>();
        for (Class<?> c : chain)
            for (Method m : methods)
                if (m.getDeclaringClass() == c) ordered.add(m);
        return ordered;
    }

    /** A public method of type, or one declared by type or a superclass, opened for access. */
    public static Method getMethod(Class<?> type, String name, Class<?>... parameterTypes) throws NoSuchMethodException
    {
        try
        {
            return open(type.getMethod(name, parameterTypes));
        } catch (NoSuchMethodException ex)
        {
            for (Class<?> c = type; c != null; c = c.getSuperclass())
            {
                try
                {
                    return open(c.getDeclaredMethod(name, parameterTypes));
                } catch (NoSuchMethodException ignored)
                {
                }
            }
            throw ex;
        }
    }

    public static Object invoke(Object target, Method method, Object... args)
    {
        try
        {
            return open(method).invoke(target, args);
        } catch (InvocationTargetException ex)
        {
            throw rethrow(ex.getCause());
        } catch (IllegalAccessException ex)
        {
            throw new IllegalStateException("Can't invoke " + method, ex);
        }
    }

    public static Object getFieldValue(Object target, Field field)
    {
        try
        {
            return open(field).get(target);
        } catch (IllegalAccessException ex)
        {
            throw new IllegalStateException("Can't read " + field, ex);
        }
    }

    public static void setFieldValue(Object target, Field field, Object value)
    {
        try
        {
            open(field).set(target, value);
        } catch (IllegalAccessException ex)
        {
            throw new IllegalStateException("Can't write " + field, ex);
        }
    }

    /** True when the field holds value (equals; null matches null). */
    public static boolean isFieldValue(Object target, Field field, Object value)
    {
        return Objects.equals(getFieldValue(target, field), value);
    }

    private static <A extends AccessibleObject> A open(A object)
    {
        try
        {
            object.setAccessible(true);
        } catch (RuntimeException ignored)
        {
            // a module that does not open the package: leave public access
        }
        return object;
    }

    private static RuntimeException rethrow(Throwable cause)
    {
        if (cause instanceof RuntimeException) throw (RuntimeException) cause;
        if (cause instanceof Error) throw (Error) cause;
        return new IllegalStateException(cause);
    }
}
