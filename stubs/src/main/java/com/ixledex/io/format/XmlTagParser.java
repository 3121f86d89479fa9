// Stand-in for the engine's com.ixledex.io.format.XmlTagParser: reads an XML file with the JDK's
// SAX parser and hands its tags to an ITagParser.
package com.ixledex.io.format;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class XmlTagParser
{
    private XmlTagParser()
    {
    }

    /** Parses the whole input and closes it. */
    public static void parse(ITagParser<?, ?> parser, InputStream in) throws IOException
    {
        ITagParser.Dispatcher dispatcher = new ITagParser.Dispatcher(parser);
        try (InputStream input = in)
        {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.newSAXParser().parse(input, new DefaultHandler()
            {
                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes)
                {
                    Map<String, String> values = new LinkedHashMap<>();
                    for (int i = 0; i < attributes.getLength(); i++)
                        values.put(attributes.getQName(i), attributes.getValue(i));
                    dispatcher.start(qName, values);
                }

                @Override
                public void endElement(String uri, String localName, String qName)
                {
                    dispatcher.end();
                }

                @Override
                public void characters(char[] ch, int start, int length)
                {
                    dispatcher.text(new String(ch, start, length));
                }
            });
        } catch (SAXException | ParserConfigurationException ex)
        {
            throw new IOException(ex.getMessage(), ex);
        }
        dispatcher.finish();
    }
}
