// Stand-in for the engine's com.ixledex.ui.Theme: the named sprites of a widget theme.
package com.ixledex.ui;

import com.ixledex.font.IFont;
import com.ixledex.util.Array;

import java.util.LinkedHashMap;
import java.util.Map;

public class Theme
{
    private final Map<String, Sprite> sprites = new LinkedHashMap<>();

    public void addSprite(String name, Sprite sprite)
    {
        sprites.put(name, sprite);
    }

    public Sprite getSprite(String name)
    {
        return sprites.get(name);
    }

    public Array<Sprite> getSprites()
    {
        return new Array<>(sprites.values());
    }

    /** The named font if it was loaded; the stand-in loads no fonts, so null. */
    public IFont getFontIfLoaded(String name)
    {
        return null;
    }

    public String getSpriteName(Sprite sprite)
    {
        for (Map.Entry<String, Sprite> entry : sprites.entrySet())
            if (entry.getValue() == sprite) return entry.getKey();
        return null;
    }
}
