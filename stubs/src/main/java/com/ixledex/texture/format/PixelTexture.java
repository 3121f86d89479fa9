// Stand-in helper, not an engine type: what TextureByte and TextureFloat share, one face and one
// level of width x height x depth pixels of one to four components (luminance, luminance-alpha,
// RGB, RGBA) packed as ARGB colors; the subclass keeps each component as 0..255. Its methods are
// the subclasses' ITexture ones (it does not implement ITexture itself so that TextureByte can call
// ITexture's defaults).
package com.ixledex.texture.format;

abstract class PixelTexture
{
    final int components, width, height, depth;

    PixelTexture(int components, int width, int height, int depth)
    {
        this.components = components;
        this.width = width;
        this.height = height;
        this.depth = depth;
    }

    /** The number of components stored. */
    final int size()
    {
        return components * width * height * depth;
    }

    /** The component at an index of the data, 0..255. */
    abstract int getComponent(int index);

    /** Stores a component, 0..255, at an index of the data. */
    abstract void setComponent(int index, int value);

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    public int getDepth()
    {
        return depth;
    }

    public int getComponents()
    {
        return components;
    }

    private int offset(int x, int y, int z)
    {
        return ((z * height + y) * width + x) * components;
    }

    public int getColor(int face, int level, int x, int y, int z)
    {
        int o = offset(x, y, z);
        int c0 = getComponent(o);
        switch (components)
        {
            case 1: return 0xFF000000 | c0 << 16 | c0 << 8 | c0;
            case 2: return getComponent(o + 1) << 24 | c0 << 16 | c0 << 8 | c0;
            case 3: return 0xFF000000 | c0 << 16 | getComponent(o + 1) << 8 | getComponent(o + 2);
            default: return getComponent(o + 3) << 24 | c0 << 16 | getComponent(o + 1) << 8 | getComponent(o + 2);
        }
    }

    public void setColor(int face, int level, int x, int y, int z, int color)
    {
        int o = offset(x, y, z);
        setComponent(o, color >> 16 & 0xFF);
        if (components == 2) setComponent(o + 1, color >>> 24);
        if (components >= 3)
        {
            setComponent(o + 1, color >> 8 & 0xFF);
            setComponent(o + 2, color & 0xFF);
        }
        if (components == 4) setComponent(o + 3, color >>> 24);
    }
}
