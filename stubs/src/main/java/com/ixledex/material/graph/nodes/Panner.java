// Stand-in for the engine's com.ixledex.material.graph.nodes.Panner: material graph node, moves texture coordinates over time.
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.math.Vec2;

public class Panner extends GraphNode
{
    private final Vec2 speed = new Vec2();

    public Panner()
    {
        super("uv", "uv");
    }

    /** Copies the speed into out and returns it. */
    public Vec2 getSpeed(Vec2 out)
    {
        out.set(speed);
        return out;
    }

    public void setSpeed(Vec2 speed)
    {
        this.speed.set(speed);
    }
}
