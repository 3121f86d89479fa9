// Stand-in for the engine's com.ixledex.model.GeometryData: the vertices and faces of a mesh with
// the key of their material.
package com.ixledex.model;

import com.ixledex.material.IMaterial;
import com.ixledex.model.asset.AssetKey;

public class GeometryData
{
    private FaceData faceData;
    private AssetKey materialKey;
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

    public AssetKey getMaterialKey()
    {
        return materialKey;
    }

    /** An AssetKey, or a name (any other object is taken by its text), or null. */
    public void setMaterialKey(Object key)
    {
        materialKey = key == null ? null : key instanceof AssetKey ? (AssetKey) key : new AssetKey(key.toString());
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
