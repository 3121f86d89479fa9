// Stand-in helper, not an engine type: what RandomNode and SwitchNode share, two or more inputs
// of which the selected one (or the one the int parameter selectedRef names) plays.
package com.ixledex.animation.graph;

abstract class SelectNode extends GraphNode
{
    private int selected;
    private String selectedRef;

    SelectNode()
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
