// Stand-in for the engine's com.ixledex.io.format.ITagParser: receives the tags that XmlTagParser
// and JsonTagParser read.
//
// Dispatch: a tag goes to the innermost open tag's sub-tag parser if that one knows the name
// (getTag gives non-null), else to that tag's own parser, else outwards; an unknown tag is skipped
// with its children. parseEnd is called on the root parser only; callers end sub-parsers
// themselves. getTagAt(0) is the current tag, getTagAt(1) its parent.
package com.ixledex.io.format;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public interface ITagParser<T, A>
{
    /** The tag constant for a name, or null for an unknown name. */
    Enum<?> getTag(String name);

    <E extends Enum<E>> Class<E>[] getAttributeClasses();

    // Parsers implement either the typed or the Enum form of each event; the readers call the Enum
    // form, which hands on to the typed one.
    default void parseTag(T tag, TagAttributes<T, A> attributes)
    {
    }

    @SuppressWarnings("unchecked")
    default void parseTag(Enum<?> tag, TagAttributes<?, ?> attributes)
    {
        parseTag((T) tag, (TagAttributes<T, A>) attributes);
    }

    default void parseTagContains(T tag, TagContains contains)
    {
    }

    @SuppressWarnings("unchecked")
    default void parseTagContains(Enum<?> tag, TagContains contains)
    {
        parseTagContains((T) tag, contains);
    }

    default void parseTagEnd(T tag, TagAttributes<T, A> attributes)
    {
    }

    @SuppressWarnings("unchecked")
    default void parseTagEnd(Enum<?> tag, TagAttributes<?, ?> attributes)
    {
        parseTagEnd((T) tag, (TagAttributes<T, A>) attributes);
    }

    default void parseEnd()
    {
    }

    /** The attributes of one open tag, and the tags around it. */
    class TagAttributes<T, A>
    {
        private final Map<String, String> values;
        private final List<Enum<?>> path;
        private ITagParser<?, ?> subTagParser;

        public TagAttributes(Map<String, String> values, List<Enum<?>> path)
        {
            this.values = values;
            this.path = path;
        }

        public String getAttribValueAsString(Enum<?> attribute)
        {
            return values.get(attribute.name());
        }

        public String get(String name)
        {
            return values.get(name);
        }

        /** All attributes by name, in file order. */
        public Map<String, String> getAttributes()
        {
            return Collections.unmodifiableMap(values);
        }

        /** The open tag at a depth: 0 is this tag, 1 its parent; null above the root or for skipped tags. */
        @SuppressWarnings("unchecked")
        public T getTagAt(int depth)
        {
            int index = path.size() - 1 - depth;
            return index < 0 ? null : (T) path.get(index);
        }

        public void setSubTagParser(ITagParser<?, ?> parser)
        {
            subTagParser = parser;
        }

        public ITagParser<?, ?> getSubTagParser()
        {
            return subTagParser;
        }
    }

    /** The text inside a tag. */
    class TagContains
    {
        private final String text;

        public TagContains(String text)
        {
            this.text = text;
        }

        public String getContents()
        {
            return text;
        }

        @Override
        public String toString()
        {
            return text;
        }
    }

    /** Turns reader events into parser calls; shared by XmlTagParser and JsonTagParser. */
    final class Dispatcher
    {
        private static final class Open
        {
            ITagParser<?, ?> parser;
            Enum<?> tag;
            TagAttributes<?, ?> attributes;
            StringBuilder text;
        }

        private final ITagParser<?, ?> root;
        private final ArrayList<Open> open = new ArrayList<>();
        private final ArrayList<Enum<?>> path = new ArrayList<>();

        Dispatcher(ITagParser<?, ?> root)
        {
            this.root = root;
        }

        void start(String name, Map<String, String> attributes)
        {
            Open o = new Open();
            if (open.isEmpty())
            {
                o.parser = root;
                o.tag = root.getTag(name);
            }
            else if (open.get(open.size() - 1).tag != null)
            {
                for (int i = open.size() - 1; i >= 0 && o.tag == null; i--)
                {
                    Open outer = open.get(i);
                    if (outer.tag == null) continue;
                    ITagParser<?, ?> sub = outer.attributes.getSubTagParser();
                    if (sub != null && (o.tag = sub.getTag(name)) != null) o.parser = sub;
                    else if ((o.tag = outer.parser.getTag(name)) != null) o.parser = outer.parser;
                }
            }
            path.add(o.tag);
            o.attributes = new TagAttributes<>(new LinkedHashMap<>(attributes), path);
            open.add(o);
            if (o.tag != null) o.parser.parseTag(o.tag, o.attributes);
        }

        void text(String text)
        {
            Open o = open.get(open.size() - 1);
            if (o.text == null) o.text = new StringBuilder();
            o.text.append(text);
        }

        void end()
        {
            Open o = open.get(open.size() - 1);
            if (o.tag != null)
            {
                if (o.text != null && !o.text.toString().trim().isEmpty())
                    o.parser.parseTagContains(o.tag, new TagContains(o.text.toString()));
                o.parser.parseTagEnd(o.tag, o.attributes);
            }
            open.remove(open.size() - 1);
            path.remove(path.size() - 1);
        }

        void finish()
        {
            root.parseEnd();
        }
    }
}
