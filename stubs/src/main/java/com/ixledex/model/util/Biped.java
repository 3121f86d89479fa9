// Stand-in for the engine's com.ixledex.model.util.Biped: builds a model to preview a motion on.
package com.ixledex.model.util;

import com.ixledex.model.Model;
import com.ixledex.model.Motion;
import com.ixledex.model.Skeleton;

public final class Biped
{
    private Biped()
    {
    }

    /** A model with no mesh whose skeleton is the motion's joints and which holds and plays the motion. */
    public static Model motionToModel(Motion motion)
    {
        Model model = new Model(Utils.simpleAssets());
        model.name = motion.name;
        model.skeleton = new Skeleton(motion.jointMotion);
        model.skeleton.addMotion(motion.jointMotion);
        if (motion.animation != null) model.addAnimation(motion.animation);
        model.getAnimationContext().setAnimation(motion.animation);
        return model;
    }
}
