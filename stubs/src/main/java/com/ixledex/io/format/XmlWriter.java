// Stand-in for the engine's com.ixledex.io.format.XmlWriter: writes tags as indented UTF-8 XML.
package com.ixledex.io.format;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;

public class XmlWriter implements ITagWriter
{
    private final Writer out;
    private final ArrayDeque<String> open = new ArrayDeque<>();
    private boolean startOpen;
    private boolean started;
    private boolean closed;

    public XmlWriter(OutputStream out)
    {
        this.out = new OutputStreamWriter(out, StandardCharsets.UTF_8);
    }

    @Override
    public void writeTag(Enum<?> tag) throws IOException
    {
        if (!started) out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        started = true;
        closeStart();
        indent();
        out.write('<');
        out.write(tag.name());
        open.push(tag.name());
        startOpen = true;
    }

    @Override
    public void writeTagAttribute(Enum<?> attribute, String value) throws IOException
    {
        if (!startOpen) throw new IllegalStateException("Attribute outside a tag start: " + attribute);
        if (value == null) return;
        out.write(' ');
        out.write(attribute.name());
        out.write("=\"");
        out.write(escape(value));
        out.write('"');
    }

    @Override
    public void endTag() throws IOException
    {
        String name = open.pop();
        if (startOpen)
        {
            out.write("/>\n");
            startOpen = false;
        }
        else
        {
            indent();
            out.write("</" + name + ">\n");
        }
        if (open.isEmpty()) out.flush();
    }

    @Override
    public void close() throws IOException
    {
        if (closed) return;
        closed = true;
        while (!open.isEmpty()) endTag();
        out.close();
    }

    private void closeStart() throws IOException
    {
        if (startOpen)
        {
            out.write(">\n");
            startOpen = false;
        }
    }

    private void indent() throws IOException
    {
        for (int i = 0; i < open.size(); i++) out.write("  ");
    }

    static String escape(String value)
    {
        StringBuilder b = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\n': b.append("&#10;"); break;
                case '\r': b.append("&#13;"); break;
                case '\t': b.append("&#9;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }
}
