// Stand-in for the engine's com.ixledex.model.Face: one triangle: three vertex indices.
package com.ixledex.model;

public class Face
{
    public final int[] indices = new int[3];

    public Face()
    {
    }

    public Face(int a, int b, int c)
    {
        set(a, b, c);
    }

    public Face set(int a, int b, int c)
    {
        indices[0] = a;
        indices[1] = b;
        indices[2] = c;
        return this;
    }

    public int getIndice(int i)
    {
        return indices[i];
    }

    public void setIndice(int i, int index)
    {
        indices[i] = index;
    }
}
