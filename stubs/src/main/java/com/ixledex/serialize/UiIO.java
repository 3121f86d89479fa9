// Stand-in for the engine's com.ixledex.serialize.UiIO: reads a layout file (XML or JSON) into a widget tree.
//
// The layout convention (layout files are written by hand to it):
//
// - The format follows the path's extension: ".json" is JSON, anything else XML. The path is opened with
//   com.ixledex.io.Stream (a file, else a class-path resource).
// - XML: each element is one widget, its child elements are its children. The widget's class is the element name:
//   a simple name is an engine widget of com.ixledex.ui.widget (<Panel>, <Label>, <TextField>, <ComboBox>...), a
//   dotted name is a fully qualified class (<ixledex.tool.plugin.ui.widget.NumericField>). A class="..." attribute
//   (fully qualified, or a simple engine name) overrides the element name, e.g. <Panel class="a.b.MyPanel">.
//   Every class needs a no-argument constructor (any visibility).
// - JSON: the same tree as objects: {"type": "Panel", "name": "root", ..., "children": [ {...}, ... ]}; "class"
//   may be used instead of "type"; the other keys are the attributes (strings, numbers or booleans).
// - Attributes set properties, in this order of lookup:
//     size="w;h", minSize="w;h", location="x;y"  (ints; a negative size keeps that dimension)
//     insets="top;left;bottom;right"
//     layout="grid" | "vertical" | "horizontal" | "horizontalLeft"   (GridLayout or LinearLayout)
//     gridX, gridY, gridWidth, gridHeight (ints), weightX, weightY (floats), fillWidth, fillHeight (booleans),
//     anchor (a com.ixledex.font.Anchor name: TopLeft, Center, BotRight...)   -> the widget's Constraint
//     background="path"   a sprite of that texture (through the assets' texture library)
//     tooltip="text"      a Label tooltip
//     title="text"        the tab title when the parent is a TabPanel
//     any other name x    the widget's public one-argument setter setX(...) taking a String, Object, int, float,
//                         double, boolean or enum value, e.g. name, text, style, visible, enabled, selected,
//                         editable, checkStyle, delayEvents, maxValue, value, percent, displayFormat
//   An attribute that matches nothing throws an IOException naming it. Separators in lists are ';' or ','.
// - <Separator/> inside a Menu or MenuPopup adds a menu separator. Children of a TabPanel are its tabs. A child
//   with popup="true" becomes its parent's popup (Widget.setPopup) instead of a child, hidden unless it says
//   visible="true"; a MenuPopup child with menuPopup="true" becomes its parent's context menu (setMenuPopup).
//   The widgets inside popups and menu popups are found by name (bindTo) like the others.
// - A class carrying @WidgetXml (the project's composite widgets) is built from its own layout file first: the
//   root element of that file describes the class itself (its type should be the class); its attributes and
//   children are applied to the instance, its @BindAutoInit methods run, then the attributes and children
//   written at the place of use are applied. A file read for its own class is not expanded again.
// - Once a widget's subtree is complete its @BindAutoInit methods run (children before parents, superclass
//   methods first), where the project's widgets call bindTo(this); a missing bound name throws there. A widget
//   whose class is injected by the application after loading (annotated Lazy or Eager) runs them at
//   the next traversal of its tree (Widget.traverse), after that injection.
package com.ixledex.serialize;

import com.ixledex.font.Anchor;
import com.ixledex.io.Stream;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.ui.Sprite;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.layout.LinearLayout;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.MenuPopup;
import com.ixledex.ui.widget.Orientation;
import com.ixledex.ui.widget.TabPanel;
import com.ixledex.ui.widget.Widget;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class UiIO
{
    private static final String ENGINE_PACKAGE = "com.ixledex.ui.widget.";

    /** The layout files being read on this thread (a class's own file is not expanded inside itself). */
    private static final ThreadLocal<Deque<String>> READING = ThreadLocal.withInitial(ArrayDeque::new);
    /** Set while this class constructs a widget, so the widget's constructor does not build itself. */
    private static final ThreadLocal<Boolean> CONSTRUCTING = ThreadLocal.withInitial(() -> false);

    private UiIO()
    {
    }

    /** One element of a layout file, whatever its format. */
    private static final class UiNode
    {
        String type;
        final Map<String, String> attributes = new LinkedHashMap<>();
        final List<UiNode> children = new ArrayList<>();
    }

    public static Widget read(Stream stream, AssetManager assets) throws IOException
    {
        UiNode root = parse(stream);
        Deque<String> reading = READING.get();
        reading.push(key(stream.getPath()));
        try
        {
            return build(root, assets);
        }
        finally
        {
            reading.pop();
        }
    }

    public static Widget read(Stream stream) throws IOException
    {
        return read(stream, null);
    }

    /**
     * Builds an existing widget from the @WidgetXml layout of its class and runs its @BindAutoInit methods; used by
     * Widget's constructor when project code creates such a widget with new. Does nothing while this class is the
     * one constructing it.
     */
    public static void buildOwnLayout(Widget widget) throws IOException
    {
        if (CONSTRUCTING.get()) return;
        WidgetXml xml = widget.getClass().getAnnotation(WidgetXml.class);
        if (xml == null) return;
        expand(widget, xml, null);
        autoInit(widget);
    }

    // --- building

    private static Widget build(UiNode node, AssetManager assets) throws IOException
    {
        Class<?> type = widgetClass(node.type);
        Widget widget = construct(type);
        WidgetXml xml = type.getAnnotation(WidgetXml.class);
        if (xml != null && expand(widget, xml, assets))
        {
            // A composite widget is complete once its own layout is read; what the place of use adds comes after.
            autoInit(widget);
            fill(widget, node, assets);
            return widget;
        }
        fill(widget, node, assets);
        autoInit(widget);
        return widget;
    }

    /** Applies the class's own layout file to the widget, unless that file is being read already. */
    private static boolean expand(Widget widget, WidgetXml xml, AssetManager assets) throws IOException
    {
        Deque<String> reading = READING.get();
        if (reading.contains(key(xml.value()))) return false;
        UiNode own = parse(new Stream(xml.value()));
        reading.push(key(xml.value()));
        try
        {
            fill(widget, own, assets);
        }
        finally
        {
            reading.pop();
        }
        return true;
    }

    private static void fill(Widget widget, UiNode node, AssetManager assets) throws IOException
    {
        for (Map.Entry<String, String> attribute : node.attributes.entrySet())
            apply(widget, attribute.getKey(), attribute.getValue(), assets);
        for (UiNode childNode : node.children)
        {
            if (childNode.type.equals("Separator") && widget instanceof Menu)
            {
                ((Menu) widget).addSeparator();
                continue;
            }
            if (childNode.type.equals("Separator") && widget instanceof MenuPopup)
            {
                ((MenuPopup) widget).addSeparator();
                continue;
            }
            Widget child = build(childNode, assets);
            if (Boolean.parseBoolean(childNode.attributes.get("popup")))
            {
                if (!childNode.attributes.containsKey("visible")) child.setVisible(false);
                widget.setPopup(child);
            }
            else if (Boolean.parseBoolean(childNode.attributes.get("menuPopup")))
            {
                if (!(child instanceof MenuPopup)) throw new IOException("menuPopup=\"true\" on a " + childNode.type);
                widget.setMenuPopup((MenuPopup) child);
            }
            else if (widget instanceof TabPanel) ((TabPanel) widget).addTab(child, childNode.attributes.get("title"));
            else widget.add(child);
        }
    }

    /** A layout path as compared for recursion: forward slashes, no leading slash. */
    private static String key(String path)
    {
        String p = path.replace('\\', '/');
        while (p.startsWith("/")) p = p.substring(1);
        return p;
    }

    private static Class<?> widgetClass(String name) throws IOException
    {
        String className = name.indexOf('.') < 0 ? ENGINE_PACKAGE + name : name;
        Class<?> type;
        try
        {
            type = Class.forName(className, false, Thread.currentThread().getContextClassLoader() != null
                    ? Thread.currentThread().getContextClassLoader() : UiIO.class.getClassLoader());
        }
        catch (ClassNotFoundException e)
        {
            throw new IOException("Unknown widget class '" + name + "'", e);
        }
        if (!Widget.class.isAssignableFrom(type)) throw new IOException("'" + name + "' is not a widget class");
        return type;
    }

    private static Widget construct(Class<?> type) throws IOException
    {
        boolean before = CONSTRUCTING.get();
        CONSTRUCTING.set(true);
        try
        {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return (Widget) constructor.newInstance();
        }
        catch (NoSuchMethodException e)
        {
            throw new IOException("Widget class " + type.getName() + " has no no-argument constructor", e);
        }
        catch (InvocationTargetException e)
        {
            throw new IOException("Cannot create " + type.getName(), e.getCause());
        }
        catch (ReflectiveOperationException e)
        {
            throw new IOException("Cannot create " + type.getName(), e);
        }
        finally
        {
            CONSTRUCTING.set(before);
        }
    }

    /**
     * Runs the @BindAutoInit methods of the widget's class and superclasses, superclasses first. A widget whose
     * class the application injects after loading (a runtime annotation named Lazy or Eager) is
     * initialized at the next traversal of its tree instead, where that injection happens.
     */
    private static void autoInit(Widget widget) throws IOException
    {
        for (java.lang.annotation.Annotation annotation : widget.getClass().getAnnotations())
        {
            String name = annotation.annotationType().getSimpleName();
            if (name.equals("Lazy") || name.equals("Eager"))
            {
                widget.setPendingInit(() -> {
                    try
                    {
                        runAutoInit(widget);
                    }
                    catch (IOException ex)
                    {
                        throw new java.io.UncheckedIOException(ex);
                    }
                });
                return;
            }
        }
        runAutoInit(widget);
    }

    private static void runAutoInit(Widget widget) throws IOException
    {
        Array<Class<?>> types = new Array<>();
        for (Class<?> type = widget.getClass(); type != null && type != Object.class; type = type.getSuperclass())
            types.add(0, type);
        for (Class<?> type : types)
        {
            for (Method method : type.getDeclaredMethods())
            {
                if (!method.isAnnotationPresent(BindAutoInit.class) || Modifier.isStatic(method.getModifiers()))
                    continue;
                try
                {
                    method.setAccessible(true);
                    method.invoke(widget);
                }
                catch (InvocationTargetException e)
                {
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException) throw (RuntimeException) cause;
                    if (cause instanceof Error) throw (Error) cause;
                    throw new IOException("@BindAutoInit " + type.getName() + "." + method.getName() + " failed",
                            cause);
                }
                catch (IllegalAccessException e)
                {
                    throw new IOException(e);
                }
            }
        }
    }

    // --- attributes

    private static void apply(Widget widget, String key, String value, AssetManager assets) throws IOException
    {
        Constraint constraint = widget.getConstraint();
        switch (key)
        {
            case "class":
            case "type":
            case "title":
            case "popup":
            case "menuPopup":
                return;
            case "size":
            {
                int[] v = ints(key, value, 2);
                widget.setSize(v[0], v[1]);
                return;
            }
            case "minSize":
            {
                int[] v = ints(key, value, 2);
                widget.setMinSize(v[0], v[1]);
                return;
            }
            case "location":
            {
                int[] v = ints(key, value, 2);
                widget.setLocation(v[0], v[1]);
                return;
            }
            case "insets":
            {
                int[] v = ints(key, value, 4);
                widget.setInsets(v[0], v[1], v[2], v[3]);
                return;
            }
            case "layout":
                switch (value)
                {
                    case "grid": widget.setLayout(new GridLayout()); return;
                    case "vertical": widget.setLayout(new LinearLayout(Orientation.verticalDown)); return;
                    case "horizontal": widget.setLayout(new LinearLayout(Orientation.horizontal)); return;
                    case "horizontalLeft": widget.setLayout(new LinearLayout(Orientation.horizontalLeft)); return;
                    default: throw new IOException("Unknown layout '" + value + "'");
                }
            case "gridX": constraint.gridX = ints(key, value, 1)[0]; return;
            case "gridY": constraint.gridY = ints(key, value, 1)[0]; return;
            case "gridWidth": constraint.gridWidth = ints(key, value, 1)[0]; return;
            case "gridHeight": constraint.gridHeight = ints(key, value, 1)[0]; return;
            case "weightX": constraint.weightX = Float.parseFloat(value.trim()); return;
            case "weightY": constraint.weightY = Float.parseFloat(value.trim()); return;
            case "fillWidth": constraint.fillWidth = Boolean.parseBoolean(value.trim()); return;
            case "fillHeight": constraint.fillHeight = Boolean.parseBoolean(value.trim()); return;
            case "anchor": constraint.anchor = Anchor.valueOf(value.trim()); return;
            case "background":
                if (assets == null) throw new IOException("background '" + value + "' needs the assets");
                widget.setBackground(new Sprite(assets.textures.get(value)));
                return;
            case "tooltip":
                widget.setTooltip(new Label(value));
                return;
            default:
                break;
        }
        if (!callSetter(widget, key, value))
            throw new IOException("Unknown attribute '" + key + "' for " + widget.getClass().getName());
    }

    private static final Class<?>[] SETTER_TYPES = {String.class, Object.class, int.class, float.class, double.class,
            boolean.class};

    private static boolean callSetter(Widget widget, String key, String value) throws IOException
    {
        String name = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
        Method setter = null;
        for (Class<?> wanted : SETTER_TYPES)
        {
            setter = publicMethod(widget.getClass(), name, wanted);
            if (setter != null) break;
        }
        if (setter == null)
        {
            for (Method method : widget.getClass().getMethods())
                if (method.getName().equals(name) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isEnum()) setter = method;
        }
        if (setter == null) return false;
        Class<?> type = setter.getParameterTypes()[0];
        Object argument;
        String v = value.trim();
        if (type == int.class) argument = Integer.parseInt(v);
        else if (type == float.class) argument = Float.parseFloat(v);
        else if (type == double.class) argument = Double.parseDouble(v);
        else if (type == boolean.class) argument = Boolean.parseBoolean(v);
        else if (type.isEnum()) argument = enumValue(type, v);
        else argument = value;
        try
        {
            setter.invoke(widget, argument);
        }
        catch (InvocationTargetException e)
        {
            throw new IOException("Attribute '" + key + "' failed", e.getCause());
        }
        catch (IllegalAccessException e)
        {
            throw new IOException(e);
        }
        return true;
    }

    private static Method publicMethod(Class<?> type, String name, Class<?> parameter)
    {
        try
        {
            return type.getMethod(name, parameter);
        }
        catch (NoSuchMethodException e)
        {
            return null;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class<?> type, String value)
    {
        return Enum.valueOf((Class) type, value);
    }

    private static int[] ints(String key, String value, int count) throws IOException
    {
        String[] parts = value.trim().split("\\s*[;,]\\s*");
        if (parts.length != count)
            throw new IOException("Attribute '" + key + "' needs " + count + " numbers: " + value);
        int[] values = new int[count];
        for (int i = 0; i < count; i++) values[i] = Integer.parseInt(parts[i]);
        return values;
    }

    // --- parsing

    private static UiNode parse(Stream stream) throws IOException
    {
        byte[] data;
        try (InputStream in = stream.open())
        {
            data = Stream.readFully(in);
        }
        if (stream.getExtension().equalsIgnoreCase("json"))
        {
            Object json = new JsonParser(new String(data, StandardCharsets.UTF_8), stream.getPath()).parseDocument();
            if (!(json instanceof Map)) throw new IOException(stream.getPath() + ": the root must be an object");
            return fromJson((Map<?, ?>) json, stream.getPath());
        }
        Element root;
        try
        {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new java.io.ByteArrayInputStream(data)).getDocumentElement();
        }
        catch (Exception e)
        {
            throw new IOException("Invalid layout " + stream.getPath(), e);
        }
        return fromXml(root);
    }

    private static UiNode fromXml(Element element)
    {
        UiNode node = new UiNode();
        node.type = element.getTagName();
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++)
        {
            Node attribute = attributes.item(i);
            node.attributes.put(attribute.getNodeName(), attribute.getNodeValue());
        }
        if (node.attributes.containsKey("class")) node.type = node.attributes.get("class");
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++)
            if (children.item(i) instanceof Element) node.children.add(fromXml((Element) children.item(i)));
        return node;
    }

    private static UiNode fromJson(Map<?, ?> object, String path) throws IOException
    {
        UiNode node = new UiNode();
        Object type = object.containsKey("class") ? object.get("class") : object.get("type");
        if (!(type instanceof String)) throw new IOException(path + ": a widget object without \"type\"");
        node.type = (String) type;
        for (Map.Entry<?, ?> entry : object.entrySet())
        {
            String key = (String) entry.getKey();
            if (key.equals("children"))
            {
                if (!(entry.getValue() instanceof List))
                    throw new IOException(path + ": \"children\" must be an array");
                for (Object child : (List<?>) entry.getValue())
                {
                    if (!(child instanceof Map)) throw new IOException(path + ": a child must be an object");
                    node.children.add(fromJson((Map<?, ?>) child, path));
                }
            }
            else if (!key.equals("type") && !key.equals("class"))
            {
                Object value = entry.getValue();
                // Whole numbers are written without a fraction so that int setters accept them.
                if (value instanceof Double && (Double) value == Math.rint((Double) value)
                        && !Double.isInfinite((Double) value)) value = (long) (double) (Double) value;
                node.attributes.put(key, String.valueOf(value));
            }
        }
        return node;
    }

    /** A small JSON reader: objects (LinkedHashMap), arrays (ArrayList), strings, numbers (Double), booleans, null. */
    private static final class JsonParser
    {
        private final String text, path;
        private int pos;

        JsonParser(String text, String path)
        {
            this.text = text;
            this.path = path;
        }

        Object parseDocument() throws IOException
        {
            Object value = value();
            skip();
            if (pos < text.length()) throw error("unexpected text after the root value");
            return value;
        }

        private Object value() throws IOException
        {
            skip();
            if (pos >= text.length()) throw error("unexpected end");
            char c = text.charAt(pos);
            if (c == '{') return object();
            if (c == '[') return array();
            if (c == '"') return string();
            if (text.startsWith("true", pos)) { pos += 4; return true; }
            if (text.startsWith("false", pos)) { pos += 5; return false; }
            if (text.startsWith("null", pos)) { pos += 4; return null; }
            int start = pos;
            while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) pos++;
            if (start == pos) throw error("unexpected '" + c + "'");
            return Double.parseDouble(text.substring(start, pos));
        }

        private Map<String, Object> object() throws IOException
        {
            Map<String, Object> map = new LinkedHashMap<>();
            pos++;
            skip();
            if (peek() == '}') { pos++; return map; }
            while (true)
            {
                skip();
                if (peek() != '"') throw error("a key must be a string");
                String key = string();
                skip();
                expect(':');
                map.put(key, value());
                skip();
                if (peek() == ',') { pos++; continue; }
                expect('}');
                return map;
            }
        }

        private List<Object> array() throws IOException
        {
            List<Object> list = new ArrayList<>();
            pos++;
            skip();
            if (peek() == ']') { pos++; return list; }
            while (true)
            {
                list.add(value());
                skip();
                if (peek() == ',') { pos++; continue; }
                expect(']');
                return list;
            }
        }

        private String string() throws IOException
        {
            StringBuilder out = new StringBuilder();
            pos++;
            while (pos < text.length())
            {
                char c = text.charAt(pos++);
                if (c == '"') return out.toString();
                if (c != '\\') { out.append(c); continue; }
                if (pos >= text.length()) break;
                char e = text.charAt(pos++);
                switch (e)
                {
                    case 'n': out.append('\n'); break;
                    case 't': out.append('\t'); break;
                    case 'r': out.append('\r'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'u':
                        if (pos + 4 > text.length()) throw error("bad \\u escape");
                        out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                        pos += 4;
                        break;
                    default: out.append(e);
                }
            }
            throw error("unterminated string");
        }

        private char peek()
        {
            return pos < text.length() ? text.charAt(pos) : '\0';
        }

        private void expect(char c) throws IOException
        {
            if (peek() != c) throw error("expected '" + c + "'");
            pos++;
        }

        private void skip()
        {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
        }

        private IOException error(String message)
        {
            return new IOException(path + ": invalid JSON at " + pos + ": " + message);
        }
    }
}
