// Stand-in for the engine's com.ixledex.math.Size.
package com.ixledex.math;

public class Size
{
    public int width;
    public int height;

    public Size()
    {
    }

    public Size(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    public Size set(int width, int height)
    {
        this.width = width;
        this.height = height;
        return this;
    }

    public Size set(Size s)
    {
        return set(s.width, s.height);
    }
}
