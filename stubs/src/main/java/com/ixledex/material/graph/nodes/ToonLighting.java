// Stand-in for the engine's com.ixledex.material.graph.nodes.ToonLighting: material graph node, toon lighting of one light.
package com.ixledex.material.graph.nodes;

public class ToonLighting extends LightNode
{
    private boolean attenuateDistance;
    private boolean attenuateSpot;

    public ToonLighting()
    {
        super("color", "normal");
    }

    public boolean isAttenuateDistance()
    {
        return attenuateDistance;
    }

    public void setAttenuateDistance(boolean attenuateDistance)
    {
        this.attenuateDistance = attenuateDistance;
    }

    public boolean isAttenuateSpot()
    {
        return attenuateSpot;
    }

    public void setAttenuateSpot(boolean attenuateSpot)
    {
        this.attenuateSpot = attenuateSpot;
    }
}
