// Stand-in for the engine's com.ixledex.model.Skeleton: the bind pose of a model's joints and the
// joint motions it can play.
package com.ixledex.model;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyFrame;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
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

    /** Retargeting option: the first frame of the motion (its reference pose) is left out. */
    public static final int IGNORE_FIRST_FRAME = 1;
    /** Retargeting option: the last joint of each chain follows the source joint's orientation in model space. */
    public static final int REORIENT_LAST_JOINT = 2;

    /**
     * The motion put onto this skeleton's bind pose, in new joints added to its motions: each bind
     * pose joint takes the rotations of the motion joint that mappedJoints names for it (model joint
     * name to motion joint name) relative to that joint's first key, the reference pose; the root
     * also moves as the source does. A joint of scaledJoints keeps its bind rotation and follows the
     * source's positions, scaled by the ratio of their bind offsets. An unmapped joint keeps its bind
     * pose. The options (defaults and the mapping's) are IGNORE_FIRST_FRAME and REORIENT_LAST_JOINT.
     */
    public Motion retarget(Model model, Motion motion, JointMotion jointMotion, java.util.Map<String, String> mappedJoints,
                           java.util.Set<String> scaledJoints, int defaultOptions, int options, boolean copyAnimation, String name)
    {
        int all = defaultOptions | options;
        Joint[] joints = new Joint[bindPose.getNumJoints()];
        JointMotion result = new JointMotion(name, joints);
        for (int i = 0; i < joints.length; i++)
        {
            Joint bind = bindPose.joints[i];
            Joint joint = joints[i] = new Joint(bind.name, bind.parent);
            joint.keys = new KeyFrame<>();
            Transform target = bindPose.getLocal(new Transform(), i, 0);
            String sourceName = mappedJoints.get(bind.name);
            int source = sourceName == null || jointMotion == null ? -1 : jointMotion.indexOf(sourceName);
            KeyFrame<Transform> keys = source < 0 ? null : jointMotion.joints[source].keys;
            if (keys == null || keys.isEmpty())
            {
                joint.keys.insert(0, target);
                continue;
            }
            Transform reference = keys.getValueAt(0);
            boolean scaled = scaledJoints != null && scaledJoints.contains(bind.name);
            float ratio = reference.getPosition(new Vec3()).length() == 0 ? 1
                    : target.getPosition(new Vec3()).length() / reference.getPosition(new Vec3()).length();
            boolean last = (all & REORIENT_LAST_JOINT) != 0 && isLast(i);
            Quat sourceRef = last ? jointMotion.getAbsoluteMatrix(new Mat4x4(), source, keys.getTimeAt(0)).getRotation(new Quat()) : null;
            Quat targetRef = last ? bindPose.getAbsoluteMatrix(new Mat4x4(), i, 0).getRotation(new Quat()) : null;
            for (int k = (all & IGNORE_FIRST_FRAME) != 0 && keys.size() > 1 ? 1 : 0; k < keys.size(); k++)
            {
                Transform key = keys.getValueAt(k);
                Transform t = new Transform(target);
                if (scaled) t.setPosition(key.getPosition(new Vec3()).multiply(ratio));
                else
                {
                    Quat delta = new Quat().multiply(reference.getRotation(new Quat()).inverse(), key.getRotation(new Quat()));
                    t.setRotation(new Quat().multiply(target.getRotation(new Quat()), delta));
                    if (bind.parent < 0) t.setPosition(key.getPosition(new Vec3()).subtract(reference.getPosition(new Vec3())).add(target.getPosition(new Vec3())));
                }
                if (last && !scaled)
                {
                    // The model-space rotation: the source's change since its reference, applied to the bind pose.
                    Quat absolute = jointMotion.getAbsoluteMatrix(new Mat4x4(), source, keys.getTimeAt(k)).getRotation(new Quat());
                    Quat wanted = new Quat().multiply(new Quat().multiply(absolute, new Quat(sourceRef).inverse()), targetRef);
                    Quat parent = bind.parent < 0 ? new Quat() : result.getAbsoluteMatrix(new Mat4x4(), bind.parent, keys.getTimeAt(k)).getRotation(new Quat());
                    t.setRotation(new Quat().multiply(parent.inverse(), wanted));
                }
                joint.keys.insert(keys.getTimeAt(k), t);
            }
        }
        addMotion(result);
        Animation animation = null;
        if (copyAnimation && motion != null && motion.animation != null)
        {
            Animation from = motion.animation;
            animation = new Animation();
            animation.name = name;
            animation.skeletonMotion = name;
            animation.start = from.start;
            animation.end = from.end;
            animation.loop = from.loop;
            animation.loopDuration = from.loopDuration;
            animation.speed = from.speed;
        }
        return new Motion(name, animation, result);
    }

    /** Whether no joint of the bind pose has that joint as parent. */
    private boolean isLast(int joint)
    {
        for (Joint j : bindPose.joints) if (j.parent == joint) return false;
        return true;
    }

    /** A copy with the same bind pose and its own list of motions. */
    public Skeleton duplicate()
    {
        Skeleton copy = new Skeleton(bindPose);
        copy.motions.addAll(motions);
        return copy;
    }
}
