// Stand-in for the engine's com.ixledex.model.Skeleton: the bind pose of a model's joints and the
// joint motions it can play.
package com.ixledex.model;

import com.ixledex.util.Array;

public class Skeleton
{
    private final JointMotion bindPose;
    private final Array<JointMotion> motions = new Array<>();

    public Skeleton(JointMotion bindPose)
    {
        this.bindPose = bindPose;
    }

    public JointMotion getBindPose()
    {
        return bindPose;
    }

    public Array<JointMotion> getMotions()
    {
        return motions;
    }

    public int getNumMotions()
    {
        return motions.size();
    }

    /** The motion at that index, or null out of range. */
    public JointMotion getMotion(int i)
    {
        return i >= 0 && i < motions.size() ? motions.get(i) : null;
    }

    public void addMotion(JointMotion motion)
    {
        motions.add(motion);
    }

    public void removeMotion(JointMotion motion)
    {
        motions.remove(motion);
    }

    /** Retargeting option: the first frame of the motion is left out. */
    public static final int IGNORE_FIRST_FRAME = 1;
    /** Retargeting option: the last joint of each chain keeps its orientation. */
    public static final int REORIENT_LAST_JOINT = 2;

    /**
     * The motion played on this skeleton: each joint of the bind pose takes the motion joint that
     * mappedJoints names for it (model joint name to motion joint name), or keeps its bind pose when
     * it has none. Joints are shared with the motion, not copied; scaling and the options change
     * nothing here.
     */
    public Motion retarget(Model model, Motion motion, JointMotion jointMotion, java.util.Map<String, String> mappedJoints,
                           java.util.Set<String> scaledJoints, int defaultOptions, int options, boolean copyAnimation, String name)
    {
        Joint[] joints = new Joint[bindPose.getNumJoints()];
        for (int i = 0; i < joints.length; i++)
        {
            Joint joint = bindPose.joints[i];
            String source = mappedJoints.get(joint.name);
            Joint mapped = source == null || jointMotion == null ? null : jointMotion.getJoint(source);
            joints[i] = mapped != null ? mapped : joint;
        }
        return new Motion(name, copyAnimation ? motion.animation : null, new JointMotion(name, joints));
    }

    /** A copy with the same bind pose and its own list of motions. */
    public Skeleton duplicate()
    {
        Skeleton copy = new Skeleton(bindPose);
        copy.motions.addAll(motions);
        return copy;
    }
}
