// Stand-in for the engine's com.ixledex.model.VertexData: per-vertex positions, normals, tangents,
// texture coordinates, colours, skinning and morph targets.
package com.ixledex.model;

import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3Array;

public class VertexData
{
    public Vec3Array positions, normals, tangents;
    public Vec2Array texCoords, texCoords2;
    public ColorArray colors;
    public Skin skin;
    public MorphTargets morphTargets;
    private Vec3Array bindPosePos, bindPoseNrm;

    public int getNumVertices()
    {
        return positions == null ? 0 : positions.length;
    }

    public boolean hasSkinning()
    {
        return skin != null;
    }

    public boolean hasMorphTargets()
    {
        return morphTargets != null;
    }

    /** The positions before skinning: the positions themselves when no pose was set apart. */
    public Vec3Array getBindPosePos()
    {
        return bindPosePos != null ? bindPosePos : positions;
    }

    public Vec3Array getBindPoseNrm()
    {
        return bindPoseNrm != null ? bindPoseNrm : normals;
    }

    public void setBindPose(Vec3Array positions, Vec3Array normals)
    {
        bindPosePos = positions;
        bindPoseNrm = normals;
    }
}
