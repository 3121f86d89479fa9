// Stand-in for the engine's com.ixledex.ui.anim.FadeValue: a 0..1 value fading in (or out) over a duration after a
// delay, advanced by the elapsed time.
package com.ixledex.ui.anim;

public class FadeValue
{
    private final long delayMillis, durationMillis;
    private final boolean fadeOut;
    private long elapsed;

    public FadeValue(long delayMillis, long durationMillis, boolean fadeOut)
    {
        this.delayMillis = delayMillis;
        this.durationMillis = durationMillis;
        this.fadeOut = fadeOut;
    }

    public void update(long elapsedMillis)
    {
        elapsed += elapsedMillis;
    }

    public boolean isDone()
    {
        return elapsed >= delayMillis + durationMillis;
    }

    public float get()
    {
        float t = durationMillis <= 0 ? (elapsed >= delayMillis ? 1 : 0)
                : Math.max(0, Math.min(1, (elapsed - delayMillis) / (float) durationMillis));
        return fadeOut ? 1 - t : t;
    }
}
