// Stand-in for the engine's com.ixledex.serialize.ThemeIO: reads the sprites of a theme file
// (<theme spritePath="..."> holding <sprite name url [size] [area] [scale9]/> elements).
package com.ixledex.serialize;

import com.ixledex.io.Stream;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.ui.Sprite;
import com.ixledex.ui.Theme;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.IOException;
import java.io.InputStream;

public final class ThemeIO
{
    private ThemeIO()
    {
    }

    public static void read(Stream stream, AssetManager assets, Theme theme) throws IOException
    {
        Element root;
        try (InputStream in = stream.open())
        {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        } catch (IOException ex)
        {
            throw ex;
        } catch (Exception ex)
        {
            throw new IOException("Invalid theme " + stream.getPath(), ex);
        }
        String spritePath = root.getAttribute("spritePath");
        NodeList nodes = root.getElementsByTagName("sprite");
        for (int i = 0; i < nodes.getLength(); i++)
        {
            Element element = (Element) nodes.item(i);
            Sprite sprite = new Sprite(assets.textures.get(spritePath + element.getAttribute("url")));
            float[] size = numbers(element.getAttribute("size"));
            if (size.length == 2) sprite.setSize((int) size[0], (int) size[1]);
            float[] area = numbers(element.getAttribute("area"));
            if (area.length == 4) sprite.setArea(area[0], area[1], area[2], area[3]);
            float[] border = numbers(element.getAttribute("scale9"));
            if (border.length == 4) sprite.setScale9((int) border[0], (int) border[1], (int) border[2], (int) border[3]);
            theme.addSprite(element.getAttribute("name"), sprite);
        }
    }

    private static float[] numbers(String text)
    {
        if (text.isEmpty()) return new float[0];
        String[] parts = text.split(";");
        float[] values = new float[parts.length];
        for (int i = 0; i < parts.length; i++) values[i] = Float.parseFloat(parts[i].trim());
        return values;
    }
}
