// Stand-in for the engine's com.ixledex.animation.Timeline: a play position (seconds) over a
// duration; a negative duration has no end.
package com.ixledex.animation;

public class Timeline
{
    private double time;
    private double duration = -1;
    private boolean loop;

    public double getTime()
    {
        return time;
    }

    public float getTimeAsFloat()
    {
        return (float) time;
    }

    public void setTime(double time)
    {
        this.time = duration >= 0 ? Math.max(0, Math.min(time, duration)) : Math.max(0, time);
    }

    public double getDuration()
    {
        return duration;
    }

    public void setDuration(double duration)
    {
        this.duration = duration;
        setTime(time);
    }

    public boolean isLoop()
    {
        return loop;
    }

    public void setLoop(boolean loop)
    {
        this.loop = loop;
    }

    /** Position as a fraction of the duration; 0 without a duration. */
    public float getProgression()
    {
        return duration > 0 ? (float) (time / duration) : 0;
    }

    public void setProgression(float progression)
    {
        if (duration > 0) setTime(progression * duration);
    }

    public boolean isAtEnd()
    {
        return duration >= 0 && time >= duration;
    }

    /** Advances by deltaMillis; a looping timeline wraps at its end. */
    public void update(long deltaMillis)
    {
        double t = time + deltaMillis / 1000.0;
        if (loop && duration > 0) t %= duration;
        setTime(t);
    }
}
