// Stand-in for the engine's com.ixledex.animation.graph.BlendDirectionalNode: blends its four
// directional inputs (front, right, back, left) by an angle in degrees, or the parameter angleRef.
package com.ixledex.animation.graph;

public class BlendDirectionalNode extends GraphNode
{
    private static final String[] INPUT_NAMES = {"front", "right", "back", "left"};
    private float angle;
    private String angleRef;

    public BlendDirectionalNode()
    {
        super(4);
    }

    public float getAngle()
    {
        return angle;
    }

    public void setAngle(float angle)
    {
        this.angle = angle;
    }

    public String getAngleRef()
    {
        return angleRef;
    }

    public void setAngleRef(String angleRef)
    {
        this.angleRef = angleRef;
    }

    @Override
    public String getInputName(int index)
    {
        return INPUT_NAMES[index];
    }

    @Override
    public void update(AnimGraph graph, double time)
    {
        if (angleRef != null && graph.getParams().isFloat(angleRef)) angle = graph.getParams().getFloat(angleRef);
    }
}
