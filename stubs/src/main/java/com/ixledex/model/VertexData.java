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

    /** A copy with its own positions, normals and tangents (and bind pose when set apart); the rest is shared. */
    VertexData copy()
    {
        VertexData copy = new VertexData();
        copy.positions = copy(positions);
        copy.normals = copy(normals);
        copy.tangents = copy(tangents);
        copy.texCoords = texCoords;
        copy.texCoords2 = texCoords2;
        copy.colors = colors;
        copy.skin = skin;
        copy.morphTargets = morphTargets;
        copy.bindPosePos = bindPosePos == positions ? copy.positions : copy(bindPosePos);
        copy.bindPoseNrm = bindPoseNrm == normals ? copy.normals : copy(bindPoseNrm);
        return copy;
    }

    private static Vec3Array copy(Vec3Array array)
    {
        return array == null ? null : new Vec3Array(java.util.Arrays.copyOf(array.raw(), array.length * 3));
    }
}
