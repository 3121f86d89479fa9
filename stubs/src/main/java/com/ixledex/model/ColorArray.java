// Stand-in for the engine's com.ixledex.model.ColorArray: per-vertex RGBA colours, four bytes each.
package com.ixledex.model;

public class ColorArray
{
    public final int length;
    private final byte[] data;

    public ColorArray(int length)
    {
        this.length = length;
        this.data = new byte[length * 4];
    }

    public byte[] get(int i, byte[] out)
    {
        System.arraycopy(data, i * 4, out, 0, 4);
        return out;
    }

    public void set(int i, byte[] rgba)
    {
        System.arraycopy(rgba, 0, data, i * 4, 4);
    }

    public byte[] raw()
    {
        return data;
    }
}
