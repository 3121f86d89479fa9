// Stand-in for the engine's com.ixledex.model.Skin: the joint weights of a geometry's vertices.
package com.ixledex.model;

import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

public class Skin
{
    public SkinVertices skinVertices;

    public Skin(SkinVertices skinVertices)
    {
        this.skinVertices = skinVertices;
    }

    /**
     * The volume of the type (a box by default) around the geometry's bind-pose vertices weighted
     * to each joint, by joint index; null for a joint with no vertex.
     */
    public IVolume<?>[] getBoneBvs(Skeleton skeleton, GeometryData geometry, VolumeType type)
    {
        Box[] boxes = new Box[skeleton == null ? 0 : skeleton.getBindPose().joints.length];
        Vec3Array positions = geometry.getVertices().getBindPosePos();
        Vec3 v = new Vec3();
        for (int i = 0; positions != null && i < Math.min(positions.length, skinVertices.length); i++)
            for (int c = 0; c < 4; c++)
            {
                int joint = skinVertices.getMatrixID(i, c);
                if (skinVertices.getWeight(i, c) <= 0 || joint < 0 || joint >= boxes.length) continue;
                if (boxes[joint] == null) boxes[joint] = Box.empty();
                positions.get(i, v);
                boxes[joint].add(v.x, v.y, v.z);
            }
        IVolume<?>[] volumes = new IVolume<?>[boxes.length];
        for (int j = 0; j < boxes.length; j++)
            if (boxes[j] != null) volumes[j] = switch (type)
            {
                case SPHERE -> Volumes.asSphere(boxes[j]);
                case CYLINDER -> Volumes.asCylinder(boxes[j]);
                case CAPSULE -> Volumes.asCapsule(boxes[j]);
                default -> boxes[j];
            };
        return volumes;
    }
}
