// Stand-in for the engine's com.ixledex.io.format.JsonWriter: writes tags as JSON. Each tag is an
// object {"name": {"attribute": "value", ..., "#children": [tags]}}; the file holds the root tag
// (several roots follow one another). Output is written when the last open tag ends.
package com.ixledex.io.format;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JsonWriter implements ITagWriter
{
    private static final class Tag
    {
        final String name;
        final Map<String, String> attributes = new LinkedHashMap<>();
        final List<Tag> children = new ArrayList<>();

        Tag(String name)
        {
            this.name = name;
        }
    }

    private final Writer out;
    private final ArrayDeque<Tag> open = new ArrayDeque<>();
    private final List<Tag> roots = new ArrayList<>();
    private int written;
    private boolean closed;

    public JsonWriter(OutputStream out)
    {
        this.out = new OutputStreamWriter(out, StandardCharsets.UTF_8);
    }

    @Override
    public void writeTag(Enum<?> tag)
    {
        Tag t = new Tag(tag.name());
        if (open.isEmpty()) roots.add(t);
        else open.peek().children.add(t);
        open.push(t);
    }

    @Override
    public void writeTagAttribute(Enum<?> attribute, String value)
    {
        if (value != null) open.peek().attributes.put(attribute.name(), value);
    }

    @Override
    public void endTag() throws IOException
    {
        open.pop();
        if (open.isEmpty()) flushRoots();
    }

    @Override
    public void close() throws IOException
    {
        if (closed) return;
        closed = true;
        while (!open.isEmpty()) open.pop();
        flushRoots();
        out.close();
    }

    // Each finished root is written as one JSON object; several roots follow one another.
    private void flushRoots() throws IOException
    {
        StringBuilder b = new StringBuilder();
        for (; written < roots.size(); written++)
        {
            writeTag(b, roots.get(written), 0);
            b.append('\n');
        }
        out.write(b.toString());
        out.flush();
    }

    private static void writeTag(StringBuilder b, Tag tag, int depth)
    {
        b.append("{ ");
        quote(b, tag.name);
        b.append(": {");
        boolean first = true;
        for (Map.Entry<String, String> e : tag.attributes.entrySet())
        {
            b.append(first ? " " : ", ");
            first = false;
            quote(b, e.getKey());
            b.append(": ");
            quote(b, e.getValue());
        }
        if (!tag.children.isEmpty())
        {
            b.append(first ? " " : ", ");
            quote(b, JsonTagParser.CHILDREN);
            b.append(": [\n");
            for (int i = 0; i < tag.children.size(); i++)
            {
                if (i > 0) b.append(",\n");
                indent(b, depth + 1);
                writeTag(b, tag.children.get(i), depth + 1);
            }
            b.append('\n');
            indent(b, depth);
            b.append(']');
        }
        b.append(first && tag.children.isEmpty() ? "} }" : " } }");
    }

    private static void indent(StringBuilder b, int depth)
    {
        for (int i = 0; i < depth; i++) b.append("  ");
    }

    static void quote(StringBuilder b, String s)
    {
        b.append('"');
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                case '\b': b.append("\\b"); break;
                case '\f': b.append("\\f"); break;
                default:
                    if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
            }
        }
        b.append('"');
    }
}
