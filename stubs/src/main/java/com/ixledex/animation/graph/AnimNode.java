// Stand-in for the engine's com.ixledex.animation.graph.AnimNode: a graph node playing one
// animation (by name) through its track; the current time, weight and speed follow the graph
// timeline.
package com.ixledex.animation.graph;

import com.ixledex.animation.Animation;
import com.ixledex.animation.AnimationTrack;

public class AnimNode extends GraphNode
{
    private final AnimationTrack track = new AnimationTrack();
    private String animationName;
    private transient double currentTime;
    private transient float currentWeight;
    private transient float currentSpeed;

    public AnimNode()
    {
        super(0);
    }

    public String getAnimationName()
    {
        return animationName;
    }

    public void setAnimationName(String animationName)
    {
        this.animationName = animationName;
    }

    public AnimationTrack getTrack()
    {
        return track;
    }

    public Animation getAnimation()
    {
        return track.getAnimation();
    }

    /** The animation played now: the track's animation while the node is active. */
    public Animation getCurrentAnimation()
    {
        return track.getAnimation();
    }

    /** The play time (seconds) within the animation. */
    public double getCurrentTime()
    {
        return currentTime;
    }

    public float getCurrentWeight()
    {
        return currentWeight;
    }

    public float getCurrentSpeed()
    {
        return currentSpeed;
    }

    @Override
    public void update(AnimGraph graph, double time)
    {
        Animation anim = track.getAnimation();
        currentSpeed = track.getSpeedAt((float) time);
        currentWeight = time < track.getTimeOffset() ? 0 : track.getWeightAt((float) time);
        double t = track.toAnimationTime(time);
        float length = anim == null ? 0 : anim.getLength();
        if (length <= 0) t = 0;
        else if (t > length)
        {
            if (track.isLoop())
            {
                // After the first pass, the looped part repeats followed by the loop pause.
                float loopLength = anim.getLengthInLoop();
                double period = loopLength + track.getLoopPause();
                double over = period > 0 ? (t - length) % period : 0;
                t = length - loopLength + Math.min(over, loopLength);
            }
            else t = length;
        }
        currentTime = t;
    }
}
