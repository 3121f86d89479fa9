// Stand-in for the engine's com.ixledex.model.SkinVertices: four joint ids and weights per vertex.
package com.ixledex.model;

public class SkinVertices
{
    public final int length;
    private final int[] ids;
    private final float[] weights;

    public SkinVertices(int length)
    {
        this.length = length;
        ids = new int[length * 4];
        weights = new float[length * 4];
    }

    public int getMatrixID(int vertex, int component)
    {
        return ids[vertex * 4 + component];
    }

    public void setMatrixID(int vertex, int component, int id)
    {
        ids[vertex * 4 + component] = id;
    }

    public float getWeight(int vertex, int component)
    {
        return weights[vertex * 4 + component];
    }

    public void setWeight(int vertex, int component, float weight)
    {
        weights[vertex * 4 + component] = weight;
    }
}
