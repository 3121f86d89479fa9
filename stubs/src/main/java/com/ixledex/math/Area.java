// Stand-in for the engine's com.ixledex.math.Area: an integer rectangle (x, y, width, height).
package com.ixledex.math;

public class Area
{
    public int x;
    public int y;
    public int width;
    public int height;

    public Area()
    {
    }

    public Area(int x, int y, int width, int height)
    {
        set(x, y, width, height);
    }

    public Area(Area a)
    {
        set(a);
    }

    public Area set(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        return this;
    }

    public Area set(Area a)
    {
        return set(a.x, a.y, a.width, a.height);
    }

    public boolean contains(int px, int py)
    {
        return px >= x && py >= y && px < x + width && py < y + height;
    }

    @Override
    public Area clone()
    {
        return new Area(this);
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof Area)) return false;
        Area a = (Area) o;
        return a.x == x && a.y == y && a.width == width && a.height == height;
    }

    @Override
    public int hashCode()
    {
        return ((x * 31 + y) * 31 + width) * 31 + height;
    }

    @Override
    public String toString()
    {
        return "(" + x + ", " + y + ", " + width + "x" + height + ")";
    }
}
