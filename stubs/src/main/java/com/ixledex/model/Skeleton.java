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

    /** A copy with the same bind pose and its own list of motions. */
    public Skeleton duplicate()
    {
        Skeleton copy = new Skeleton(bindPose);
        copy.motions.addAll(motions);
        return copy;
    }
}
