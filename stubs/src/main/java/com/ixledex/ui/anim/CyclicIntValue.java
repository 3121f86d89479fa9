// Stand-in for the engine's com.ixledex.ui.anim.CyclicIntValue: a value going from min to max and back over a
// period, advanced by the elapsed time.
package com.ixledex.ui.anim;

public class CyclicIntValue
{
    private final int min, max;
    private final float periodMillis;
    private float elapsed;

    public CyclicIntValue(int min, int max, float periodMillis)
    {
        this.min = min;
        this.max = max;
        this.periodMillis = periodMillis;
    }

    public void update(long elapsedMillis)
    {
        elapsed = periodMillis <= 0 ? 0 : (elapsed + elapsedMillis) % periodMillis;
    }

    public int get()
    {
        if (periodMillis <= 0) return min;
        float t = elapsed / periodMillis;
        float wave = t < 0.5f ? t * 2 : 2 - t * 2;
        return Math.round(min + (max - min) * wave);
    }
}
