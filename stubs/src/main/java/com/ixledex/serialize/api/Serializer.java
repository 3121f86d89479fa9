// Stand-in for the engine's com.ixledex.serialize.api.Serializer: writes an object value onto the
// open tag (attributes type, value, count) with its fields as nested member tags and list or array
// elements as item tags; parseField reads such a field tag back and sets the value through the
// context's current IFieldAccess. Types: null, String, boxed primitives, enums, primitive arrays
// (comma lists), Object arrays, collections, values of registered ISerializers, and otherwise the
// public fields of the value's class (FieldExtractor).
package com.ixledex.serialize.api;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.ITagWriter;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Serializer
{
    /** The attributes the serializer writes. */
    public enum Attrib
    {
        name, type, value, count
    }

    private enum Tag
    {
        member, item
    }

    /** Gives and takes the value of a named field of the object being read. */
    public interface IFieldAccess
    {
        void setField(String name, Object value);

        default Object getField(String name)
        {
            return null;
        }
    }

    /** Finds a class for a type name that does not resolve as is; null when it cannot. */
    public interface IClassMapper
    {
        Class<?> map(String className);
    }

    /** Serializers, class mappers and the stack of objects and field holders of one read or write. */
    public static class Context
    {
        private final Serializer owner;
        private final List<ISerializer<?>> serializers = new ArrayList<>();
        private final List<IClassMapper> mappers = new ArrayList<>();
        private final ArrayDeque<Object> stack = new ArrayDeque<>();

        Context(Serializer owner)
        {
            this.owner = owner;
        }

        public void registerSerializable(ISerializer<?> serializer)
        {
            serializers.add(0, serializer);
        }

        public void registerClassMapper(IClassMapper mapper)
        {
            mappers.add(mapper);
        }

        public void pushObject(Object object)
        {
            stack.push(object == null ? NULL : object);
        }

        public void pushField(IFieldAccess access)
        {
            stack.push(access);
        }

        /** Removes the top entry; nothing when the stack is empty. */
        public Object pop()
        {
            Object top = stack.poll();
            return top == NULL ? null : top;
        }

        public Object peek()
        {
            Object top = stack.peek();
            return top == NULL ? null : top;
        }

        /** The innermost field holder, or null. */
        public IFieldAccess getFieldAccess()
        {
            for (Object o : stack)
                if (o instanceof IFieldAccess) return (IFieldAccess) o;
            return null;
        }

        ISerializer<?> find(Class<?> type)
        {
            for (ISerializer<?> s : serializers)
                if (s.getSerializeClass() != null && s.getSerializeClass().isAssignableFrom(type)) return s;
            return owner.find(type);
        }

        ISerializer<?> find(String typeName)
        {
            for (ISerializer<?> s : serializers)
                if (typeName.equals(s.getSerializeType())) return s;
            return owner.find(typeName);
        }

        Class<?> resolve(String className) throws ClassNotFoundException
        {
            try
            {
                return ParserUtils.forName(className);
            } catch (ClassNotFoundException ex)
            {
                for (IClassMapper m : mappers)
                {
                    Class<?> c = m.map(className);
                    if (c != null) return c;
                }
                throw ex;
            }
        }
    }

    private static final Object NULL = new Object();

    private final List<ISerializer<?>> serializers = new ArrayList<>();

    public Serializer()
    {
    }

    /** Registers a serializer for every context of this serializer. */
    public void registerSerializable(ISerializer<?> serializer)
    {
        serializers.add(0, serializer);
    }

    public Context createContext()
    {
        return new Context(this);
    }

    ISerializer<?> find(Class<?> type)
    {
        for (ISerializer<?> s : serializers)
            if (s.getSerializeClass() != null && s.getSerializeClass().isAssignableFrom(type)) return s;
        return null;
    }

    ISerializer<?> find(String typeName)
    {
        for (ISerializer<?> s : serializers)
            if (typeName.equals(s.getSerializeType())) return s;
        return null;
    }

    // Writing

    /** Writes value's attributes on the open tag and its content as nested tags. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void write(Context context, ITagWriter writer, Object value) throws IOException
    {
        if (value == null)
        {
            writer.writeTagAttribute(Attrib.type, "null");
            return;
        }
        Class<?> c = value.getClass();
        String simple = simpleType(c);
        if (simple != null)
        {
            writer.writeTagAttribute(Attrib.type, simple);
            writer.writeTagAttribute(Attrib.value, String.valueOf(value));
            return;
        }
        if (c.isEnum() || (c.getSuperclass() != null && c.getSuperclass().isEnum()))
        {
            writer.writeTagAttribute(Attrib.type, "enum:" + ((Enum<?>) value).getDeclaringClass().getName());
            writer.writeTagAttribute(Attrib.value, ((Enum<?>) value).name());
            return;
        }
        if (value instanceof Class)
        {
            writer.writeTagAttribute(Attrib.type, "class");
            writer.writeTagAttribute(Attrib.value, ((Class<?>) value).getName());
            return;
        }
        if (c.isArray() && c.getComponentType().isPrimitive())
        {
            writer.writeTagAttribute(Attrib.type, c.getComponentType().getName() + "[]");
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < Array.getLength(value); i++)
            {
                if (i > 0) b.append(',');
                b.append(Array.get(value, i));
            }
            writer.writeTagAttribute(Attrib.value, b.toString());
            return;
        }
        if (c.isArray() || value instanceof Collection)
        {
            Collection<?> items = c.isArray() ? java.util.Arrays.asList((Object[]) value) : (Collection<?>) value;
            writer.writeTagAttribute(Attrib.type, (c.isArray() ? "array:" + c.getComponentType().getName() : "list:" + c.getName()));
            writer.writeTagAttribute(Attrib.count, Integer.toString(items.size()));
            for (Object item : items)
            {
                writer.writeTag(Tag.item);
                write(context, writer, item);
                writer.endTag();
            }
            return;
        }
        ISerializer s = context != null ? context.find(c) : find(c);
        if (s == null) s = new FieldExtractor(c).getSerializer();
        writer.writeTagAttribute(Attrib.type, s.getSerializeType());
        Map<String, String> attributes = s.getAttributes(value);
        if (attributes != null)
            for (Map.Entry<String, String> e : attributes.entrySet())
                if (!e.getKey().equals(Attrib.type.name())) writer.writeTagAttribute(Attrib.valueOf(e.getKey()), e.getValue());
        for (int i = 0; i < s.getNumFields(); i++)
        {
            String name = s.getFieldName(i);
            if (!s.isFieldActive(name)) continue;
            Object fieldValue = s.getField(value, name);
            if (fieldValue == null) continue;
            writer.writeTag(Tag.member);
            writer.writeTagAttribute(Attrib.name, name);
            write(context, writer, fieldValue);
            writer.endTag();
        }
    }

    private static String simpleType(Class<?> c)
    {
        if (c == String.class) return "String";
        if (c == Integer.class) return "int";
        if (c == Float.class) return "float";
        if (c == Boolean.class) return "boolean";
        if (c == Long.class) return "long";
        if (c == Double.class) return "double";
        if (c == Short.class) return "short";
        if (c == Byte.class) return "byte";
        if (c == Character.class) return "char";
        return null;
    }

    // Reading

    /**
     * Reads the field tag whose attributes are given: sets the named field (attribute name)
     * through the context's current IFieldAccess and pushes the value on the context; nested
     * member and item tags fill it as they are read.
     */
    public void parseField(Context context, ITagParser.TagAttributes<?, ?> attributes)
    {
        Map<String, String> attribs = new HashMap<>(attributes.getAttributes());
        String name = attribs.get(Attrib.name.name());
        IFieldAccess access = context.getFieldAccess();
        Object value;
        try
        {
            value = read(context, attribs, access, name);
        } catch (Exception ex)
        {
            throw new IllegalStateException("Can't read field " + name + ": " + ex, ex);
        }
        if (access != null && name != null) access.setField(name, value);
        context.pushObject(value);
        attributes.setSubTagParser(new ContentParser(context, value));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object read(Context context, Map<String, String> attribs, IFieldAccess access, String name) throws Exception
    {
        String type = attribs.get(Attrib.type.name());
        String v = attribs.get(Attrib.value.name());
        if (type == null || type.equals("null")) return null;
        switch (type)
        {
            case "String": return v;
            case "int": return Integer.valueOf(v);
            case "float": return Float.valueOf(v);
            case "boolean": return Boolean.valueOf(v);
            case "long": return Long.valueOf(v);
            case "double": return Double.valueOf(v);
            case "short": return Short.valueOf(v);
            case "byte": return Byte.valueOf(v);
            case "char": return v.isEmpty() ? '\0' : v.charAt(0);
            case "class": return context.resolve(v);
            default:
        }
        if (type.startsWith("enum:")) return Enum.valueOf((Class) context.resolve(type.substring(5)), v);
        if (type.endsWith("[]")) return primitiveArray(type.substring(0, type.length() - 2), v);
        if (type.startsWith("array:"))
        {
            int count = Integer.parseInt(attribs.getOrDefault(Attrib.count.name(), "0"));
            return Array.newInstance(context.resolve(type.substring(6)), count);
        }
        if (type.startsWith("list:"))
        {
            try
            {
                return context.resolve(type.substring(5)).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException ex)
            {
                return new ArrayList<>();
            }
        }
        ISerializer s = context.find(type);
        if (s == null) s = new FieldExtractor(context.resolve(type)).getSerializer();
        return s.alloc(attribs, access, name);
    }

    private static Object primitiveArray(String component, String text)
    {
        String[] parts = text == null || text.isEmpty() ? new String[0] : text.split(",");
        switch (component)
        {
            case "int":
            {
                int[] a = new int[parts.length];
                for (int i = 0; i < a.length; i++) a[i] = Integer.parseInt(parts[i].trim());
                return a;
            }
            case "float":
            {
                float[] a = new float[parts.length];
                for (int i = 0; i < a.length; i++) a[i] = Float.parseFloat(parts[i].trim());
                return a;
            }
            case "double":
            {
                double[] a = new double[parts.length];
                for (int i = 0; i < a.length; i++) a[i] = Double.parseDouble(parts[i].trim());
                return a;
            }
            case "long":
            {
                long[] a = new long[parts.length];
                for (int i = 0; i < a.length; i++) a[i] = Long.parseLong(parts[i].trim());
                return a;
            }
            case "short":
            {
                short[] a = new short[parts.length];
                for (int i = 0; i < a.length; i++) a[i] = Short.parseShort(parts[i].trim());
                return a;
            }
            case "byte":
            {
                byte[] a = new byte[parts.length];
                for (int i = 0; i < a.length; i++) a[i] = Byte.parseByte(parts[i].trim());
                return a;
            }
            case "boolean":
            {
                boolean[] a = new boolean[parts.length];
                for (int i = 0; i < a.length; i++) a[i] = Boolean.parseBoolean(parts[i].trim());
                return a;
            }
            case "char":
            {
                char[] a = new char[parts.length];
                for (int i = 0; i < a.length; i++) a[i] = parts[i].isEmpty() ? '\0' : parts[i].charAt(0);
                return a;
            }
            default:
                throw new IllegalArgumentException("Unknown array type: " + component);
        }
    }

    /** Reads the member and item tags inside a value's tag into that value. */
    private static final class ContentParser implements ITagParser<Tag, Attrib>
    {
        private static final class Open
        {
            final Object value;
            int nextItem;

            Open(Object value)
            {
                this.value = value;
            }
        }

        private final Context context;
        private final ArrayDeque<Open> open = new ArrayDeque<>();

        ContentParser(Context context, Object value)
        {
            this.context = context;
            open.push(new Open(value));
        }

        @Override
        public Enum<?> getTag(String name)
        {
            return name.equals("member") ? Tag.member : name.equals("item") ? Tag.item : null;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <E extends Enum<E>> Class<E>[] getAttributeClasses()
        {
            return new Class[] {Attrib.class};
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public void parseTag(Tag tag, TagAttributes<Tag, Attrib> attributes)
        {
            Open parent = open.peek();
            Map<String, String> attribs = new HashMap<>(attributes.getAttributes());
            String name = attribs.get(Attrib.name.name());
            Object value;
            try
            {
                if (tag == Tag.member)
                {
                    ISerializer s = serializerOf(parent.value);
                    IFieldAccess access = (n, val) -> {
                        try
                        {
                            s.setField(parent.value, n, val);
                        } catch (Exception ex)
                        {
                            throw new IllegalStateException(ex);
                        }
                    };
                    value = read(context, attribs, access, name);
                    if (parent.value != null) access.setField(name, value);
                }
                else
                {
                    value = read(context, attribs, null, null);
                    if (parent.value instanceof Collection) ((Collection) parent.value).add(value);
                    else if (parent.value != null && parent.value.getClass().isArray() && parent.nextItem < Array.getLength(parent.value))
                        Array.set(parent.value, parent.nextItem, value);
                    parent.nextItem++;
                }
            } catch (Exception ex)
            {
                throw new IllegalStateException("Can't read " + tag + " " + name + ": " + ex, ex);
            }
            open.push(new Open(value));
        }

        @Override
        public void parseTagEnd(Tag tag, TagAttributes<Tag, Attrib> attributes)
        {
            open.pop();
        }

        @SuppressWarnings("rawtypes")
        private ISerializer serializerOf(Object value)
        {
            if (value == null) return new FieldExtractor(Object.class).getSerializer();
            ISerializer s = context.find(value.getClass());
            return s != null ? s : new FieldExtractor(value.getClass()).getSerializer();
        }
    }
}
