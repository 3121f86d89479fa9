// Stand-in for the engine's com.ixledex.material.graph.MaterialGraph: the nodes feeding the
// fragment colour and the position modifier, and the graph's space flags.
package com.ixledex.material.graph;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class MaterialGraph
{
    private GraphNode fragColor;
    private GraphNode positionModifier;
    private boolean screenSpace;
    private boolean positionModifierInEyeSpace;

    public GraphNode getFragColor()
    {
        return fragColor;
    }

    public void setFragColor(GraphNode fragColor)
    {
        this.fragColor = fragColor;
    }

    public GraphNode getPositionModifier()
    {
        return positionModifier;
    }

    public void setPositionModifier(GraphNode positionModifier)
    {
        this.positionModifier = positionModifier;
    }

    public boolean isScreenSpace()
    {
        return screenSpace;
    }

    public void setScreenSpace(boolean screenSpace)
    {
        this.screenSpace = screenSpace;
    }

    public boolean isPositionModifierInEyeSpace()
    {
        return positionModifierInEyeSpace;
    }

    public void setPositionModifierInEyeSpace(boolean positionModifierInEyeSpace)
    {
        this.positionModifierInEyeSpace = positionModifierInEyeSpace;
    }

    /** Every node reachable from the two roots, each once, roots first. */
    public List<GraphNode> listNodes()
    {
        LinkedHashSet<GraphNode> set = new LinkedHashSet<>();
        collect(set, fragColor);
        collect(set, positionModifier);
        return new ArrayList<>(set);
    }

    private static void collect(LinkedHashSet<GraphNode> set, GraphNode node)
    {
        if (node == null || !set.add(node)) return;
        for (int i = 0; i < node.getNumInputs(); i++) collect(set, node.getInput(i).getConnection());
    }
}
