// Stand-in for the engine's com.ixledex.ui.layout.Insets: margins in the order top, left, bottom, right.
package com.ixledex.ui.layout;

public class Insets
{
    public int top, left, bottom, right;

    public Insets()
    {
    }

    public Insets(int top, int left, int bottom, int right)
    {
        set(top, left, bottom, right);
    }

    public Insets(Insets insets)
    {
        set(insets.top, insets.left, insets.bottom, insets.right);
    }

    public void set(int top, int left, int bottom, int right)
    {
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
    }

    public int getWidth()
    {
        return left + right;
    }

    public int getHeight()
    {
        return top + bottom;
    }
}
