// Stand-in for the engine's com.ixledex.animation.graph.SwitchNode: plays the selected input (or the one the int
// parameter selectedRef names); blendDuration is the blend time on a change.
package com.ixledex.animation.graph;

public class SwitchNode extends SelectNode
{
    private float blendDuration;

    public SwitchNode()
    {
    }

    public float getBlendDuration()
    {
        return blendDuration;
    }

    public void setBlendDuration(float blendDuration)
    {
        this.blendDuration = blendDuration;
    }
}
