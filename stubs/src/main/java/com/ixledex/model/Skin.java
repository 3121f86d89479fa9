// Stand-in for the engine's com.ixledex.model.Skin: the joint weights of a geometry's vertices.
package com.ixledex.model;

import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.VolumeType;

public class Skin
{
    public SkinVertices skinVertices;

    public Skin(SkinVertices skinVertices)
    {
        this.skinVertices = skinVertices;
    }

    /** The volume of each joint's vertices: none are computed by this stand-in (all null). */
    public IVolume<?>[] getBoneBvs(Skeleton skeleton, GeometryData geometry, VolumeType type)
    {
        return new IVolume<?>[skeleton == null ? 0 : skeleton.getBindPose().joints.length];
    }
}
