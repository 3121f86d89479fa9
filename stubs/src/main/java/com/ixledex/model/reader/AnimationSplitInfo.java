// Stand-in for the engine's com.ixledex.model.reader.AnimationSplitInfo: one named frame range to cut
// from an animation, with its loop mode and speed.
package com.ixledex.model.reader;

public class AnimationSplitInfo
{
    public final String name;
    public final int start, end, loop;
    public final float speed;

    public AnimationSplitInfo(String name, int start, int end, int loop, float speed)
    {
        this.name = name;
        this.start = start;
        this.end = end;
        this.loop = loop;
        this.speed = speed;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
