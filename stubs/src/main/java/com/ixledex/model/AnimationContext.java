// Stand-in for the engine's com.ixledex.model.AnimationContext: the animation a model plays, its
// graph and time.
package com.ixledex.model;

import com.ixledex.animation.Animation;
import com.ixledex.animation.Timeline;
import com.ixledex.animation.graph.AnimGraph;

public class AnimationContext
{
    private Animation animation;
    private AnimGraph animGraph;
    private final Timeline timeline = new Timeline();
    private double time;

    public Animation getAnimation()
    {
        return animation;
    }

    public void setAnimation(Animation animation)
    {
        this.animation = animation;
    }

    public AnimGraph getAnimGraph()
    {
        return animGraph;
    }

    public void setAnimGraph(AnimGraph animGraph)
    {
        this.animGraph = animGraph;
    }

    public Timeline getAnimationTimeline()
    {
        return timeline;
    }

    public double getAnimationContextTime()
    {
        return time;
    }

    public void setAnimationTime(float time)
    {
        this.time = time;
    }

    /** Advances by the time passed: through the graph when there is one (which stands while paused). */
    public void update(long deltaMillis)
    {
        if (animGraph == null) time += deltaMillis / 1000.0;
        else
        {
            animGraph.update(null, deltaMillis);
            time = animGraph.getKeyFrameTime();
        }
    }
}
