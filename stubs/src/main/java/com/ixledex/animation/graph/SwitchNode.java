// Stand-in for the engine's com.ixledex.animation.graph.SwitchNode: plays the selected input (or the one the int
// parameter selectedRef names); blendDuration is the blend time on a change.
package com.ixledex.animation.graph;

public class SwitchNode extends GraphNode
{
    private int selected;
    private String selectedRef;
    private float blendDuration;

    public SwitchNode()
    {
        super(2);
    }

    public void addInput()
    {
        appendInput();
    }

    public void removeInput()
    {
        removeLastInput();
        if (selected >= getNumInputs()) selected = Math.max(0, getNumInputs() - 1);
    }

    public int getSelected()
    {
        return selected;
    }

    public void setSelected(int selected)
    {
        this.selected = selected;
    }

    public String getSelectedRef()
    {
        return selectedRef;
    }

    public void setSelectedRef(String selectedRef)
    {
        this.selectedRef = selectedRef;
    }

    public float getBlendDuration()
    {
        return blendDuration;
    }

    public void setBlendDuration(float blendDuration)
    {
        this.blendDuration = blendDuration;
    }

    @Override
    public boolean isInputActive(int index)
    {
        return index == selected;
    }

    @Override
    public void update(AnimGraph graph, double time)
    {
        if (selectedRef != null && graph.getParams().isInt(selectedRef)) selected = graph.getParams().getInt(selectedRef);
    }
}
