// Stand-in helper, not an engine type: the lighting terms of PerPixelLighting and
// PerVertexLighting, which map "normal" and "specular" to "color".
package com.ixledex.material.graph.nodes;

abstract class LightTermsNode extends LightNode
{
    private boolean diffuse = true;
    private boolean specular;
    private boolean attenuateDistance;
    private boolean attenuateSpot;

    LightTermsNode()
    {
        super("color", "normal", "specular");
    }

    public boolean isDiffuse()
    {
        return diffuse;
    }

    public void setDiffuse(boolean diffuse)
    {
        this.diffuse = diffuse;
    }

    public boolean isSpecular()
    {
        return specular;
    }

    public void setSpecular(boolean specular)
    {
        this.specular = specular;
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
