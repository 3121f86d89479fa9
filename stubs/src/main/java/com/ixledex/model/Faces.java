// Stand-in for the engine's com.ixledex.model.Faces: triangle indices, three per face.
package com.ixledex.model;

public class Faces
{
    private final int[] indices;

    public Faces(int numFaces)
    {
        indices = new int[numFaces * 3];
    }

    /** Takes the array as it is: three indices per face. */
    public Faces(int[] indices)
    {
        this.indices = indices;
    }

    public int getNumFaces()
    {
        return indices.length / 3;
    }

    public int[] raw()
    {
        return indices;
    }

    public int[] get(int face, int[] out)
    {
        System.arraycopy(indices, face * 3, out, 0, 3);
        return out;
    }

    public Face get(int face, Face out)
    {
        return out.set(indices[face * 3], indices[face * 3 + 1], indices[face * 3 + 2]);
    }

    public void set(int face, int[] values)
    {
        System.arraycopy(values, 0, indices, face * 3, 3);
    }

    public void set(int face, Face value)
    {
        set(face, value.indices);
    }

    public void set(int face, int a, int b, int c)
    {
        indices[face * 3] = a;
        indices[face * 3 + 1] = b;
        indices[face * 3 + 2] = c;
    }
}
