// Stand-in for the engine's com.ixledex.math.Point: an integer 2D point.
package com.ixledex.math;

public class Point
{
    public int x;
    public int y;

    public Point()
    {
    }

    public Point(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    public Point(Point p)
    {
        this(p.x, p.y);
    }

    public Point set(int x, int y)
    {
        this.x = x;
        this.y = y;
        return this;
    }

    public Point set(Point p)
    {
        return set(p.x, p.y);
    }

    @Override
    public Point clone()
    {
        return new Point(this);
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Point && ((Point) o).x == x && ((Point) o).y == y;
    }

    @Override
    public int hashCode()
    {
        return x * 31 + y;
    }

    @Override
    public String toString()
    {
        return "(" + x + ", " + y + ")";
    }
}
