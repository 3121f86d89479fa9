// Stand-in for the engine's com.ixledex.camera.Viewport: a rectangle of the window in pixels.
package com.ixledex.camera;

import com.ixledex.math.Point;

public class Viewport
{
    public int x;
    public int y;
    public int width;
    public int height;

    public Viewport()
    {
    }

    public Viewport(int x, int y, int width, int height)
    {
        set(x, y, width, height);
    }

    public Viewport set(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        return this;
    }

    public Viewport set(Viewport other)
    {
        return set(other.x, other.y, other.width, other.height);
    }

    /** Makes a window pointer position relative to this viewport. */
    public Point pointerToViewport(Point pointer, Point dest)
    {
        dest.x = pointer.x - x;
        dest.y = pointer.y - y;
        return dest;
    }

    public boolean isIn(int px, int py)
    {
        return px >= x && py >= y && px < x + width && py < y + height;
    }
}
