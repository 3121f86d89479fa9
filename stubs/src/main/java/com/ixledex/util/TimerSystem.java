// Stand-in for the engine's com.ixledex.util.TimerSystem: the frame clock. update() is called once
// a frame; getTimePassedMillis is the time between the last two updates.
package com.ixledex.util;

public class TimerSystem
{
    private final long start = System.nanoTime();
    private long last = start;
    private long passedNanos;
    private float fps;
    private int frames;
    private long fpsStart = start;

    public void update()
    {
        update(System.nanoTime());
    }

    /** Advances the clock to the given System.nanoTime() value. */
    public void update(long nowNanos)
    {
        passedNanos = Math.max(0, nowNanos - last);
        last = nowNanos;
        frames++;
        long window = nowNanos - fpsStart;
        if (window >= 1_000_000_000L)
        {
            fps = frames * 1e9f / window;
            frames = 0;
            fpsStart = nowNanos;
        }
    }

    public long getTimePassedMillis()
    {
        return passedNanos / 1_000_000L;
    }

    public long getTimePassedNanos()
    {
        return passedNanos;
    }

    /** Milliseconds since the timer was made. */
    public long getTimeMillis()
    {
        return (System.nanoTime() - start) / 1_000_000L;
    }

    /** Frames per second over the last whole second of updates. */
    public float getFPS()
    {
        return fps;
    }
}
