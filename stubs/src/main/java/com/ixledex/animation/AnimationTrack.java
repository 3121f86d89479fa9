// Stand-in for the engine's com.ixledex.animation.AnimationTrack: how an animation node plays its
// animation on the graph timeline (start offset, loop, loop pause, speed and weight keys).
package com.ixledex.animation;

import com.ixledex.math.Percent;

public class AnimationTrack
{
    private Animation animation;
    private float timeOffset;
    private float loopPause;
    private boolean loop;
    private KeyFrame<Percent> speed;
    private KeyFrame<Percent> weight;

    public Animation getAnimation()
    {
        return animation;
    }

    public void useAnimation(Animation animation)
    {
        this.animation = animation;
    }

    public float getTimeOffset()
    {
        return timeOffset;
    }

    public void setTimeOffset(float timeOffset)
    {
        this.timeOffset = timeOffset;
    }

    public float getLoopPause()
    {
        return loopPause;
    }

    public void setLoopPause(float loopPause)
    {
        this.loopPause = loopPause;
    }

    public boolean isLoop()
    {
        return loop;
    }

    public void setLoop(boolean loop)
    {
        this.loop = loop;
    }

    /** Speed keys (timeline time, factor), or null for a constant speed of 1. */
    public KeyFrame<Percent> getSpeed()
    {
        return speed;
    }

    public void setSpeed(KeyFrame<Percent> speed)
    {
        this.speed = speed;
    }

    /** Weight keys (timeline time, weight), or null for a constant weight of 1. */
    public KeyFrame<Percent> getWeight()
    {
        return weight;
    }

    public void setWeight(KeyFrame<Percent> weight)
    {
        this.weight = weight;
    }

    public float[] getSpeedValues()
    {
        return values(speed);
    }

    public float[] getSpeedTimes()
    {
        return times(speed);
    }

    public float[] getWeightValues()
    {
        return values(weight);
    }

    public float[] getWeightTimes()
    {
        return times(weight);
    }

    /** The timeline time the animation starts at. */
    public float getStartTime(Animation animation)
    {
        return timeOffset;
    }

    public float getSpeedAt(float time)
    {
        return valueAt(speed, time);
    }

    public float getWeightAt(float time)
    {
        return valueAt(weight, time);
    }

    /** The timeline time at which the animation reaches animTime (seconds of animation play). */
    public double toTimelineTime(Animation animation, float animTime)
    {
        // Steps through the speed keys: each segment plays (segment length * speed) of animation.
        double t = timeOffset;
        double left = animTime;
        for (int guard = 0; left > 1e-6 && guard < 100000; guard++)
        {
            float s = getSpeedAt((float) t);
            if (s <= 0) return t;
            double next = speed == null ? Double.MAX_VALUE : nextKeyTime((float) t);
            double needed = left / s;
            if (t + needed <= next) return t + needed;
            left -= (next - t) * s;
            t = next;
        }
        return t;
    }

    /** The animation time (seconds of play) reached at timeline time t, before looping. */
    public double toAnimationTime(double t)
    {
        if (t <= timeOffset) return 0;
        if (speed == null || speed.isEmpty()) return t - timeOffset;
        double played = 0, at = timeOffset;
        while (at < t)
        {
            double next = Math.min(t, nextKeyTime((float) at));
            played += (next - at) * getSpeedAt((float) at);
            at = next;
        }
        return played;
    }

    private double nextKeyTime(float t)
    {
        for (int i = 0; i < speed.size(); i++) if (speed.getTimeAt(i) > t) return speed.getTimeAt(i);
        return Double.MAX_VALUE;
    }

    private static float valueAt(KeyFrame<Percent> keys, float time)
    {
        if (keys == null || keys.isEmpty()) return 1;
        int i = keys.findIndex(time);
        if (i < 0) return keys.getValueAt(0).get();
        if (i >= keys.size() - 1) return keys.getValueAt(keys.size() - 1).get();
        float t0 = keys.getTimeAt(i), t1 = keys.getTimeAt(i + 1);
        float v0 = keys.getValueAt(i).get(), v1 = keys.getValueAt(i + 1).get();
        return t1 <= t0 ? v1 : v0 + (v1 - v0) * (time - t0) / (t1 - t0);
    }

    private static float[] values(KeyFrame<Percent> keys)
    {
        float[] v = new float[keys == null ? 0 : keys.size()];
        for (int i = 0; i < v.length; i++) v[i] = keys.getValueAt(i).get();
        return v;
    }

    private static float[] times(KeyFrame<Percent> keys)
    {
        float[] v = new float[keys == null ? 0 : keys.size()];
        for (int i = 0; i < v.length; i++) v[i] = keys.getTimeAt(i);
        return v;
    }
}
