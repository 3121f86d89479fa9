// Stand-in for the engine's com.ixledex.model.Motion: a named skeletal animation: its timing and
// the key frames of its joints.
package com.ixledex.model;

import com.ixledex.animation.Animation;

public class Motion
{
    public String name;
    public Animation animation;
    public JointMotion jointMotion;

    public Motion(String name, Animation animation, JointMotion jointMotion)
    {
        this.name = name;
        this.animation = animation;
        this.jointMotion = jointMotion;
    }

    public String getName()
    {
        return name;
    }

    /** Adds this motion's joints to the model's skeleton and its animation to the model. */
    public void load(Model model)
    {
        if (model.skeleton != null && jointMotion != null && !model.skeleton.getMotions().contains(jointMotion))
            model.skeleton.addMotion(jointMotion);
        if (animation != null && !model.getAnimations().contains(animation)) model.addAnimation(animation);
    }
}
