// Stand-in for the engine's com.ixledex.animation.KeyData: one key of a KeyFrame, a time and its
// value.
package com.ixledex.animation;

public class KeyData<T>
{
    public final float time;
    public final T value;

    public KeyData(float time, T value)
    {
        this.time = time;
        this.value = value;
    }
}
