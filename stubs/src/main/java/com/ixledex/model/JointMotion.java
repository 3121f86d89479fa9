// Stand-in for the engine's com.ixledex.model.JointMotion: a named set of joints (parents before
// their children) with their key frames of local transforms.
package com.ixledex.model;

import com.ixledex.animation.KeyFrame;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;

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

    /** The joint's matrix in model space at that time: its keys interpolated, composed with its parents'. */
    public Mat4x4 getAbsoluteMatrix(Mat4x4 out, int joint, float time)
    {
        Mat4x4 local = getLocal(new Transform(), joint, time).getMatrix(new Mat4x4());
        if (joints[joint].parent < 0) return out.set(local);
        return Mat4x4.multiply(out, getAbsoluteMatrix(new Mat4x4(), joints[joint].parent, time), local);
    }

    /** The joint's local transform at that time, between its two nearest keys (identity without keys). */
    public Transform getLocal(Transform out, int joint, float time)
    {
        KeyFrame<Transform> keys = joints[joint].keys;
        if (keys == null || keys.isEmpty()) return out.setIdentity();
        int i = keys.findIndex(time);
        if (i < 0) return out.set(keys.getValueAt(0));
        if (i >= keys.size() - 1) return out.set(keys.getValueAt(i));
        Transform a = keys.getValueAt(i), b = keys.getValueAt(i + 1);
        float t = (time - keys.getTimeAt(i)) / (keys.getTimeAt(i + 1) - keys.getTimeAt(i));
        out.setIdentity();
        out.setPosition(new Vec3().lerp(a.getPosition(new Vec3()), b.getPosition(new Vec3()), t));
        out.setRotation(new Quat().slerp(a.getRotation(new Quat()), b.getRotation(new Quat()), t));
        if (a.hasScale() || b.hasScale()) out.setScale(new Vec3().lerp(a.getScale(new Vec3()), b.getScale(new Vec3()), t));
        return out;
    }
}
