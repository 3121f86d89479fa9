// Stand-in for the engine's com.ixledex.ui.Sprite: an area of a texture, with an optional nine-patch border.
package com.ixledex.ui;

import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureID;
import com.ixledex.ui.layout.Insets;

public class Sprite
{
    public final Texture texture;
    public float uStart, vStart, uEnd = 1, vEnd = 1;
    private int width, height;
    private int scale9Top, scale9Left, scale9Bottom, scale9Right;

    public Sprite(Texture texture)
    {
        this.texture = texture;
    }

    /** A sprite of the given size with the insets as its nine-patch border. */
    public Sprite(Texture texture, int width, int height, Insets scale9)
    {
        this(texture);
        setSize(width, height);
        setScale9(scale9.top, scale9.left, scale9.bottom, scale9.right);
    }

    public void resize(int width, int height)
    {
        setSize(width, height);
    }

    /** The GL texture behind the sprite; none in the stand-in. */
    public TextureID getTextureID()
    {
        return null;
    }

    public void setArea(float uStart, float vStart, float uEnd, float vEnd)
    {
        this.uStart = uStart;
        this.vStart = vStart;
        this.uEnd = uEnd;
        this.vEnd = vEnd;
    }

    public void setSize(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    public void setScale9(int top, int left, int bottom, int right)
    {
        scale9Top = top;
        scale9Left = left;
        scale9Bottom = bottom;
        scale9Right = right;
    }

    /** Takes the size of the sprite's area of the loaded texture, unless a size was given. */
    public void setSizeOnLoad(int textureWidth, int textureHeight)
    {
        if (width > 0 && height > 0) return;
        width = Math.round((uEnd - uStart) * textureWidth);
        height = Math.round((vEnd - vStart) * textureHeight);
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    public boolean hasScale9Border()
    {
        return scale9Top != 0 || scale9Left != 0 || scale9Bottom != 0 || scale9Right != 0;
    }

    public int getScale9Top()
    {
        return scale9Top;
    }

    public int getScale9Left()
    {
        return scale9Left;
    }

    public int getScale9Bottom()
    {
        return scale9Bottom;
    }

    public int getScale9Right()
    {
        return scale9Right;
    }
}
