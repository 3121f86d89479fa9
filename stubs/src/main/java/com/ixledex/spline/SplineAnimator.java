// Stand-in for the engine's com.ixledex.spline.SplineAnimator: moves along a spline over time, one
// second per segment, through an animation node played on a timeline.
package com.ixledex.spline;

import com.ixledex.animation.Animation;
import com.ixledex.animation.Timeline;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.math.Transform;

public class SplineAnimator
{
    private final Spline spline;
    private final Animation animation = new Animation();
    private final AnimNode node = new AnimNode();
    private final Timeline timeline = new Timeline();
    private boolean active = true;

    public SplineAnimator(Spline spline)
    {
        this.spline = spline;
        animation.name = "spline";
        node.getTrack().useAnimation(animation);
        refresh();
    }

    /** Follows the number of control points of the spline. */
    private void refresh()
    {
        animation.end = Math.max(0, spline.getNumControlPoints() - 1);
        timeline.setDuration(animation.getLength());
        node.update(null, timeline.getTime());
    }

    public Spline getSpline()
    {
        return spline;
    }

    public Animation getAnimation()
    {
        return animation;
    }

    public AnimNode getNode()
    {
        return node;
    }

    public Timeline getTimeline()
    {
        return timeline;
    }

    public boolean isActive()
    {
        return active;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    public void setTrackTime(float time)
    {
        timeline.setTime(time);
        refresh();
    }

    /** Advances the timeline while active. */
    public void update(long deltaMillis)
    {
        if (active) timeline.update(deltaMillis);
        refresh();
    }

    /** The transform at the current time. */
    public Transform getTransform(Transform out)
    {
        float t = (float) node.getCurrentTime();
        int from = (int) t;
        return spline.getTransform(out, from, from + 1, t - from);
    }
}
