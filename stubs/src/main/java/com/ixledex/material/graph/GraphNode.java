// Stand-in for the engine's com.ixledex.material.graph.GraphNode: a node of a material graph, with
// a name, an output name and named inputs each connected to another node (or none). The node's
// parameters are the fields of its subclass.
package com.ixledex.material.graph;

import com.ixledex.util.Array;

public abstract class GraphNode
{
    public static final class Input
    {
        private final String name;
        private GraphNode connection;

        public Input(String name)
        {
            this.name = name;
        }

        public String getName()
        {
            return name;
        }

        public GraphNode getConnection()
        {
            return connection;
        }
    }

    private final Array<Input> inputs = new Array<>();
    private String name;
    private String outputName;

    protected GraphNode(String outputName, String... inputNames)
    {
        this.outputName = outputName;
        for (String n : inputNames) inputs.add(new Input(n));
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getOutputName()
    {
        return outputName;
    }

    public void setOutputName(String outputName)
    {
        this.outputName = outputName;
    }

    public int getNumInputs()
    {
        return inputs.size();
    }

    public Input getInput(int index)
    {
        return inputs.get(index);
    }

    /** Connects the input to the node's output; null disconnects it. */
    public void connect(int index, GraphNode node)
    {
        inputs.get(index).connection = node;
    }

    protected void addInput(String name)
    {
        inputs.add(new Input(name));
    }
}
