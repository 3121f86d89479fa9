// Stand-in for the engine's com.ixledex.animation.Animation: a named clip of a model (a skeleton
// motion and morph motions played from start to end, looping from loop to end).
package com.ixledex.animation;

import com.ixledex.util.Array;

public class Animation
{
    public String name;
    /** Name of the skeleton motion, or null. */
    public String skeletonMotion;
    public final Array<String> morphMotions = new Array<>();
    public float start;
    public float end;
    public float loop;
    public float loopDuration;
    public float speed = 1;

    /** Play length in seconds of one pass from start to end. */
    public float getLength()
    {
        return speed == 0 ? 0 : Math.max(0, end - start) / Math.abs(speed);
    }

    /** Play length in seconds of the looped part, from loop to end. */
    public float getLengthInLoop()
    {
        return speed == 0 ? 0 : Math.max(0, end - loop) / Math.abs(speed);
    }

    /** The fraction (0..1) of the length reached at the play time. */
    public float getProgression(float time)
    {
        float length = getLength();
        return length <= 0 ? 0 : Math.max(0, Math.min(1, time / length));
    }

    /** The play time at a fraction of the length. */
    public float getTime(float progression)
    {
        return progression * getLength();
    }

    @Override
    public String toString()
    {
        return name;
    }
}
