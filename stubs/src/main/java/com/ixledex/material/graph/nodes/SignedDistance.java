// Stand-in for the engine's com.ixledex.material.graph.nodes.SignedDistance: material graph node, a signed distance field lookup.
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;

public class SignedDistance extends GraphNode
{
    private int factorOut = 1;
    private int factorIn = 1;
    private boolean simplified;
    private float rangeStart = 0.45f;
    private float rangeEnd = 0.55f;

    public SignedDistance()
    {
        super("distance", "uv");
    }

    public int getFactorOut()
    {
        return factorOut;
    }

    public void setFactorOut(int factorOut)
    {
        this.factorOut = factorOut;
    }

    public int getFactorIn()
    {
        return factorIn;
    }

    public void setFactorIn(int factorIn)
    {
        this.factorIn = factorIn;
    }

    public boolean isSimplified()
    {
        return simplified;
    }

    public void setSimplified(boolean simplified)
    {
        this.simplified = simplified;
    }

    public float getRangeStart()
    {
        return rangeStart;
    }

    public void setRangeStart(float rangeStart)
    {
        this.rangeStart = rangeStart;
    }

    public float getRangeEnd()
    {
        return rangeEnd;
    }

    public void setRangeEnd(float rangeEnd)
    {
        this.rangeEnd = rangeEnd;
    }
}
