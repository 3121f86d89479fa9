// Stand-in for the engine's com.ixledex.animation.graph.TransitionNode: plays one input at a time
// and moves from input "from" to input "to" when a condition on the graph parameters holds.
package com.ixledex.animation.graph;

public class TransitionNode extends GraphNode
{
    private ICondition[] conditions = new ICondition[0];
    private transient int current;

    public TransitionNode()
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
        if (current >= getNumInputs()) current = 0;
    }

    public ICondition[] getConditions()
    {
        return conditions;
    }

    public void setConditions(ICondition[] conditions)
    {
        this.conditions = conditions == null ? new ICondition[0] : conditions;
    }

    /** The index of the input played now. */
    public int getCurrent()
    {
        return current;
    }

    @Override
    public boolean isInputActive(int index)
    {
        return index == current;
    }

    @Override
    public void update(AnimGraph graph, double time)
    {
        for (ICondition c : conditions)
        {
            if (c.getFrom() == current && c.getTo() < getNumInputs() && c.test(graph.getParams()))
            {
                current = c.getTo();
                return;
            }
        }
    }
}
