// Stand-in for the engine's com.ixledex.animation.graph.GraphNode: a node of an animation graph,
// with a name and inputs connected to other nodes (or none). Its parameters are the fields of its
// subclass; the active flags are set by AnimGraph.update.
package com.ixledex.animation.graph;

import com.ixledex.util.Array;

public abstract class GraphNode
{
    private final Array<GraphNode> inputs = new Array<>();
    private String name;
    boolean active;

    protected GraphNode(int numInputs)
    {
        for (int i = 0; i < numInputs; i++) inputs.add(null);
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public int getNumInputs()
    {
        return inputs.size();
    }

    public GraphNode getInput(int index)
    {
        return inputs.get(index);
    }

    public void setInput(int index, GraphNode node)
    {
        inputs.set(index, node);
    }

    public String getInputName(int index)
    {
        return "in" + index;
    }

    /** Whether the node took part in the last update of its graph. */
    public boolean isActive()
    {
        return active;
    }

    /** Whether the input is played by this node (all inputs, unless the node selects one). */
    public boolean isInputActive(int index)
    {
        return true;
    }

    /** Appends an empty input; for the nodes whose subclass exposes addInput. */
    protected void appendInput()
    {
        inputs.add(null);
    }

    /** Removes the last input; for the nodes whose subclass exposes removeInput. */
    protected void removeLastInput()
    {
        if (!inputs.isEmpty()) inputs.remove(inputs.size() - 1);
    }

    /** Called by AnimGraph.update for each active node, before the inputs it plays. */
    public void update(AnimGraph graph, double time)
    {
    }
}
