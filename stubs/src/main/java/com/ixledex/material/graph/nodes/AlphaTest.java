// Stand-in for the engine's com.ixledex.material.graph.nodes.AlphaTest: material graph node, alpha test: discards the fragments whose alpha is under the threshold.
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;

public class AlphaTest extends GraphNode
{
    private float threshold = 0.5f;

    public AlphaTest()
    {
        super("color", "color");
    }

    public float getThreshold()
    {
        return threshold;
    }

    public void setThreshold(float threshold)
    {
        this.threshold = threshold;
    }
}
