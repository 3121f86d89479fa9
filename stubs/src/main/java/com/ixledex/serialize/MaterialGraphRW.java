// Stand-in for the engine's com.ixledex.serialize.MaterialGraphRW: writes a MaterialGraph as tags
// and, as a tag parser, reads it back. Each node reachable from the roots is one <node> (id, type,
// name, outputName) holding a <param> per field of its class and an <input> per connection; the
// graph tag names the root nodes by id.
package com.ixledex.serialize;

import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.ITagWriter;
import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.MaterialGraph;
import com.ixledex.material.graph.nodes.MathFunction;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MaterialGraphRW extends EnumTagParser<MaterialGraphRW.Tag, MaterialGraphRW.Attribute>
        implements ITagParser<MaterialGraphRW.Tag, MaterialGraphRW.Attribute>
{
    public enum Tag
    {
        materialGraph, node, param, input
    }

    public enum Attribute
    {
        id, type, name, outputName, value, index, node, fragColor, positionModifier, screenSpace, positionModifierInEyeSpace
    }

    private static final String NODES = "com.ixledex.material.graph.nodes.";
    private static final String FUNCTION = "MathFunction.";

    private final HashMap<String, GraphNode> nodes = new HashMap<>();
    private final List<Object[]> links = new ArrayList<>();
    private MaterialGraph graph;
    private String fragColor;
    private String positionModifier;
    private GraphNode current;

    public MaterialGraphRW()
    {
        super(Tag.values(), Attribute.class);
    }

    /** Writes the graph; the flag is kept for the engine's signature and has no effect. */
    public static void writeMaterialGraph(ITagWriter writer, MaterialGraph graph, boolean flag) throws IOException
    {
        List<GraphNode> list = graph.listNodes();
        writer.writeTag(Tag.materialGraph);
        writer.writeTagAttribute(Attribute.screenSpace, Boolean.toString(graph.isScreenSpace()));
        writer.writeTagAttribute(Attribute.positionModifierInEyeSpace, Boolean.toString(graph.isPositionModifierInEyeSpace()));
        if (graph.getFragColor() != null) writer.writeTagAttribute(Attribute.fragColor, Integer.toString(list.indexOf(graph.getFragColor())));
        if (graph.getPositionModifier() != null) writer.writeTagAttribute(Attribute.positionModifier, Integer.toString(list.indexOf(graph.getPositionModifier())));
        for (int i = 0; i < list.size(); i++)
        {
            GraphNode node = list.get(i);
            writer.writeTag(Tag.node);
            writer.writeTagAttribute(Attribute.id, Integer.toString(i));
            writer.writeTagAttribute(Attribute.type, node instanceof MathFunction.FunctionNode
                ? FUNCTION + ((MathFunction.FunctionNode) node).getFunction().name()
                : node.getClass().getName().substring(NODES.length()));
            if (node.getName() != null) writer.writeTagAttribute(Attribute.name, node.getName());
            if (node.getOutputName() != null) writer.writeTagAttribute(Attribute.outputName, node.getOutputName());
            if (!(node instanceof MathFunction.FunctionNode)) writeFields(writer, Tag.param, Attribute.name, Attribute.value, node, GraphNode.class);
            for (int j = 0; j < node.getNumInputs(); j++)
            {
                GraphNode source = node.getInput(j).getConnection();
                if (source == null) continue;
                writer.writeTag(Tag.input);
                writer.writeTagAttribute(Attribute.index, Integer.toString(j));
                writer.writeTagAttribute(Attribute.node, Integer.toString(list.indexOf(source)));
                writer.endTag();
            }
            writer.endTag();
        }
        writer.endTag();
    }

    /** The graph read, with its connections resolved; null before a graph tag. */
    public MaterialGraph get()
    {
        if (graph == null) return null;
        for (Object[] link : links)
        {
            ((GraphNode) link[0]).connect((Integer) link[1], nodes.get((String) link[2]));
        }
        links.clear();
        if (fragColor != null) graph.setFragColor(nodes.get(fragColor));
        if (positionModifier != null) graph.setPositionModifier(nodes.get(positionModifier));
        return graph;
    }

    @Override
    public void parseTag(Tag tag, TagAttributes<Tag, Attribute> a)
    {
        switch (tag)
        {
            case materialGraph:
                graph = new MaterialGraph();
                nodes.clear();
                links.clear();
                graph.setScreenSpace(Boolean.parseBoolean(a.getAttribValueAsString(Attribute.screenSpace)));
                graph.setPositionModifierInEyeSpace(Boolean.parseBoolean(a.getAttribValueAsString(Attribute.positionModifierInEyeSpace)));
                fragColor = a.getAttribValueAsString(Attribute.fragColor);
                positionModifier = a.getAttribValueAsString(Attribute.positionModifier);
                break;
            case node:
                current = createNode(a.getAttribValueAsString(Attribute.type));
                String name = a.getAttribValueAsString(Attribute.name);
                if (name != null) current.setName(name);
                String outputName = a.getAttribValueAsString(Attribute.outputName);
                if (outputName != null) current.setOutputName(outputName);
                nodes.put(a.getAttribValueAsString(Attribute.id), current);
                break;
            case param:
                setField(current, GraphNode.class, a.getAttribValueAsString(Attribute.name), a.getAttribValueAsString(Attribute.value));
                break;
            case input:
                links.add(new Object[]{current, Integer.parseInt(a.getAttribValueAsString(Attribute.index)), a.getAttribValueAsString(Attribute.node)});
                break;
        }
    }

    private static GraphNode createNode(String type)
    {
        if (type.startsWith(FUNCTION)) return MathFunction.valueOf(type.substring(FUNCTION.length())).create();
        return (GraphNode) newInstance(NODES + type);
    }

    // Reflection over the parameter fields of node classes, shared with AnimGraphRW.

    static Object newInstance(String className)
    {
        try
        {
            java.lang.reflect.Constructor<?> c = Class.forName(className).getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (ReflectiveOperationException ex)
        {
            throw new IllegalArgumentException("Unknown node type " + className, ex);
        }
    }

    /** The non-static, non-transient fields of the object's classes below stop, superclass first. */
    static List<Field> listFields(Class<?> type, Class<?> stop)
    {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null && c != stop && c != Object.class; c = c.getSuperclass())
        {
            List<Field> own = new ArrayList<>();
            for (Field f : c.getDeclaredFields())
            {
                if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0 && !f.isSynthetic()) own.add(f);
            }
            fields.addAll(0, own);
        }
        return fields;
    }

    /** Writes one tag per field whose value is simple (see toText); null values are left out. */
    static void writeFields(ITagWriter writer, Enum<?> tag, Enum<?> nameAttr, Enum<?> valueAttr, Object object, Class<?> stop) throws IOException
    {
        for (Field f : listFields(object.getClass(), stop))
        {
            String text;
            try
            {
                f.setAccessible(true);
                text = toText(f.get(object));
            } catch (IllegalAccessException ex)
            {
                throw new IOException(ex);
            }
            if (text == null) continue;
            writer.writeTag(tag);
            writer.writeTagAttribute(nameAttr, f.getName());
            writer.writeTagAttribute(valueAttr, text);
            writer.endTag();
        }
    }

    /** Text of a number, boolean, string, enum or vector (its public float fields); else null. */
    static String toText(Object value) throws IllegalAccessException
    {
        if (value == null) return null;
        if (value instanceof Enum) return ((Enum<?>) value).name();
        if (value instanceof Number || value instanceof Boolean || value instanceof String) return value.toString();
        StringBuilder b = new StringBuilder();
        for (Field f : value.getClass().getFields())
        {
            if (f.getType() != float.class || Modifier.isStatic(f.getModifiers())) continue;
            if (b.length() > 0) b.append(' ');
            b.append(f.getFloat(value));
        }
        return b.length() > 0 ? b.toString() : null;
    }

    /** Sets the named field from its text; unknown names are ignored. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void setField(Object object, Class<?> stop, String name, String text)
    {
        if (object == null || name == null || text == null) return;
        for (Field f : listFields(object.getClass(), stop))
        {
            if (!f.getName().equals(name)) continue;
            try
            {
                f.setAccessible(true);
                Class<?> t = f.getType();
                if (t == float.class || t == Float.class) f.set(object, Float.parseFloat(text));
                else if (t == int.class || t == Integer.class) f.set(object, Integer.parseInt(text));
                else if (t == boolean.class || t == Boolean.class) f.set(object, Boolean.parseBoolean(text));
                else if (t == double.class || t == Double.class) f.set(object, Double.parseDouble(text));
                else if (t == String.class) f.set(object, text);
                else if (t.isEnum()) f.set(object, Enum.valueOf((Class) t, text));
                else
                {
                    Object v = f.get(object);
                    if (v == null) f.set(object, v = newInstance(t.getName()));
                    fillFloats(v, text);
                }
            } catch (ReflectiveOperationException | IllegalArgumentException ex)
            {
                throw new IllegalArgumentException("Bad value for " + name + ": " + text, ex);
            }
            return;
        }
    }

    /** Sets the public float fields of the object (a vector) from the numbers of the text, in order. */
    static void fillFloats(Object object, String text)
    {
        String[] parts = text.trim().split("\\s+");
        int i = 0;
        try
        {
            for (Field c : object.getClass().getFields())
            {
                if (c.getType() != float.class || Modifier.isStatic(c.getModifiers())) continue;
                if (i < parts.length) c.setFloat(object, Float.parseFloat(parts[i++]));
            }
        } catch (IllegalAccessException ex)
        {
            throw new IllegalArgumentException(ex);
        }
    }
}
