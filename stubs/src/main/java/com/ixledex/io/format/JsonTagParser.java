// Stand-in for the engine's com.ixledex.io.format.JsonTagParser: reads the JSON that JsonWriter
// writes and hands its tags to an ITagParser. A tag is {"name": {attributes..., "#children": [...],
// "#text": "..."}}; an object with several keys holds several tags, an array a list of tags.
package com.ixledex.io.format;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class JsonTagParser
{
    static final String CHILDREN = "#children";
    static final String TEXT = "#text";

    private final String src;
    private int pos;

    private JsonTagParser(String src)
    {
        this.src = src;
    }

    /** Parses the whole input and closes it. */
    public static void parse(ITagParser<?, ?> parser, InputStream in) throws IOException
    {
        String text;
        try (InputStream input = in)
        {
            text = new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
        if (text.startsWith("\uFEFF")) text = text.substring(1);
        JsonTagParser reader = new JsonTagParser(text);
        List<Object> values = new ArrayList<>();
        reader.skipSpace();
        while (reader.pos < text.length())
        {
            values.add(reader.readValue());
            reader.skipSpace();
        }
        ITagParser.Dispatcher dispatcher = new ITagParser.Dispatcher(parser);
        for (Object value : values) emitTags(dispatcher, value);
        dispatcher.finish();
    }

    private static void emitTags(ITagParser.Dispatcher dispatcher, Object value) throws IOException
    {
        if (value instanceof List)
        {
            for (Object item : (List<?>) value) emitTags(dispatcher, item);
        }
        else if (value instanceof Map)
        {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) emitTag(dispatcher, (String) e.getKey(), e.getValue());
        }
        else if (value != null)
        {
            throw new IOException("Expected a tag object, found: " + value);
        }
    }

    private static void emitTag(ITagParser.Dispatcher dispatcher, String name, Object body) throws IOException
    {
        Map<String, String> attributes = new LinkedHashMap<>();
        Object children = null;
        String text = null;
        if (body instanceof Map)
        {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) body).entrySet())
            {
                String key = (String) e.getKey();
                if (CHILDREN.equals(key)) children = e.getValue();
                else if (TEXT.equals(key)) text = String.valueOf(e.getValue());
                else if (e.getValue() != null) attributes.put(key, String.valueOf(e.getValue()));
            }
        }
        else if (body instanceof List)
        {
            children = body;
        }
        else if (body != null)
        {
            text = String.valueOf(body);
        }
        dispatcher.start(name, attributes);
        if (text != null) dispatcher.text(text);
        if (children != null) emitTags(dispatcher, children);
        dispatcher.end();
    }

    // JSON values: Map (ordered), List, String; numbers and true/false are kept as their text.
    private Object readValue() throws IOException
    {
        skipSpace();
        if (pos >= src.length()) throw error("Unexpected end");
        char c = src.charAt(pos);
        if (c == '{')
        {
            pos++;
            Map<String, Object> map = new LinkedHashMap<>();
            skipSpace();
            if (peek() == '}')
            {
                pos++;
                return map;
            }
            while (true)
            {
                skipSpace();
                String key = readString();
                skipSpace();
                expect(':');
                map.put(key, readValue());
                skipSpace();
                char d = next();
                if (d == '}') return map;
                if (d != ',') throw error("Expected , or }");
            }
        }
        if (c == '[')
        {
            pos++;
            List<Object> list = new ArrayList<>();
            skipSpace();
            if (peek() == ']')
            {
                pos++;
                return list;
            }
            while (true)
            {
                list.add(readValue());
                skipSpace();
                char d = next();
                if (d == ']') return list;
                if (d != ',') throw error("Expected , or ]");
            }
        }
        if (c == '"') return readString();
        int start = pos;
        while (pos < src.length() && ",}] \t\r\n".indexOf(src.charAt(pos)) < 0) pos++;
        String word = src.substring(start, pos);
        if (word.isEmpty()) throw error("Unexpected character '" + c + "'");
        return word.equals("null") ? null : word;
    }

    private String readString() throws IOException
    {
        expect('"');
        StringBuilder b = new StringBuilder();
        while (true)
        {
            char c = next();
            if (c == '"') return b.toString();
            if (c != '\\')
            {
                b.append(c);
                continue;
            }
            char e = next();
            switch (e)
            {
                case 'n': b.append('\n'); break;
                case 'r': b.append('\r'); break;
                case 't': b.append('\t'); break;
                case 'b': b.append('\b'); break;
                case 'f': b.append('\f'); break;
                case 'u':
                    if (pos + 4 > src.length()) throw error("Bad escape");
                    b.append((char) Integer.parseInt(src.substring(pos, pos + 4), 16));
                    pos += 4;
                    break;
                default: b.append(e);
            }
        }
    }

    private void skipSpace()
    {
        while (pos < src.length() && Character.isWhitespace(src.charAt(pos))) pos++;
    }

    private char peek()
    {
        return pos < src.length() ? src.charAt(pos) : 0;
    }

    private char next() throws IOException
    {
        if (pos >= src.length()) throw error("Unexpected end");
        return src.charAt(pos++);
    }

    private void expect(char c) throws IOException
    {
        if (next() != c) throw error("Expected '" + c + "'");
    }

    private IOException error(String message)
    {
        return new IOException(message + " at " + pos);
    }
}
