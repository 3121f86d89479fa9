// Stand-in for the engine's com.ixledex.model.JointMotion: a named set of joints with their key frames.
package com.ixledex.model;

import com.ixledex.math.Mat4x4;
public class JointMotion
{
    public String name;
    public Joint[] joints;

    public JointMotion(String name, Joint[] joints)
    {
        this.name = name;
        this.joints = joints;
    }

    public String getName()
    {
        return name;
    }

    /** The index of the joint of that name, or -1. */
    public int indexOf(String jointName)
    {
        for (int i = 0; i < joints.length; i++)
            if (joints[i].name.equals(jointName)) return i;
        return -1;
    }

    public int getNumJoints()
    {
        return joints.length;
    }

    /** The joint of that name, or null. */
    public Joint getJoint(String jointName)
    {
        int i = indexOf(jointName);
        return i < 0 ? null : joints[i];
    }

    /** The joint's matrix in model space at that time: identity, key frames are not evaluated here. */
    public Mat4x4 getAbsoluteMatrix(Mat4x4 out, int joint, float time)
    {
        return out.setIdentity();
    }
}
