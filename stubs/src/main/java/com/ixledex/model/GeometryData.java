// Stand-in for the engine's com.ixledex.model.GeometryData: the vertices and faces of a mesh with
// the key of their material, kept as it was given (a file's material name, an AssetKey).
package com.ixledex.model;

import com.ixledex.material.IMaterial;
import com.ixledex.model.asset.AssetKey;

public class GeometryData
{
    private FaceData faceData;
    private Object materialKey;
    private IMaterial material;
    private boolean drawBoundingVolume;

    /** The material id is kept as the key "id" when it is not negative. */
    public GeometryData(FaceData faceData, int materialId)
    {
        this.faceData = faceData;
        if (materialId >= 0) materialKey = new AssetKey(Integer.toString(materialId));
    }

    public FaceData getFaceData()
    {
        return faceData;
    }

    public VertexData getVertices()
    {
        return faceData.vertices;
    }

    public IMaterial getMaterial()
    {
        return material;
    }

    public void setMaterial(IMaterial material, AssetKey key)
    {
        this.material = material;
        this.materialKey = key;
    }

    public Object getMaterialKey()
    {
        return materialKey;
    }

    /** An AssetKey, or a name, or null. */
    public void setMaterialKey(Object key)
    {
        materialKey = key;
    }

    public boolean isDrawBoundingVolume()
    {
        return drawBoundingVolume;
    }

    public void setDrawBoundingVolume(boolean draw)
    {
        drawBoundingVolume = draw;
    }

    /** Nothing is cached on the GPU here. */
    public void onVerticesChanged(boolean boundingVolume)
    {
    }

    /** A geometry sharing these faces and material key, with other vertices. */
    public GeometryData with(VertexData vertices)
    {
        GeometryData g = new GeometryData(new FaceData(faceData.faces, vertices), -1);
        g.material = material;
        g.materialKey = materialKey;
        return g;
    }
}
