// Stand-in for the engine's com.ixledex.model.FaceData: the faces of a geometry and their vertices.
package com.ixledex.model;

public class FaceData
{
    public Faces faces;
    public VertexData vertices;
    /** Sign of the tangent space handedness: 1 or -1. */
    public float tangentOrientation = 1;

    public FaceData(Faces faces, VertexData vertices)
    {
        this.faces = faces;
        this.vertices = vertices;
    }

    public int getNumFaces()
    {
        return faces == null ? 0 : faces.getNumFaces();
    }
}
