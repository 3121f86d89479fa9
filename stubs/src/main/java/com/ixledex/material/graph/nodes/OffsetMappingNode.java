// Stand-in helper, not an engine type: the parameters that the stepped parallax nodes
// (SteepParallax, ReliefMapping, IntervalMapping, ParallaxOcclusion) declare after the height map.
package com.ixledex.material.graph.nodes;

abstract class OffsetMappingNode extends HeightMapNode
{
    private boolean offsetLimiting;
    private boolean upward;
    private boolean inverseHeight;

    public boolean isOffsetLimiting()
    {
        return offsetLimiting;
    }

    public void setOffsetLimiting(boolean offsetLimiting)
    {
        this.offsetLimiting = offsetLimiting;
    }

    public boolean isUpward()
    {
        return upward;
    }

    public void setUpward(boolean upward)
    {
        this.upward = upward;
    }

    public boolean isInverseHeight()
    {
        return inverseHeight;
    }

    public void setInverseHeight(boolean inverseHeight)
    {
        this.inverseHeight = inverseHeight;
    }
}
