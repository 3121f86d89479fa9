// Stand-in for the engine's com.ixledex.material.graph.nodes.FieldGetter: material graph node, reads fields (swizzle, for example "xz") of its input.
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;

public class FieldGetter extends GraphNode
{
    private String fields = "x";

    public FieldGetter()
    {
        super("fields", "input");
    }

    public FieldGetter(GraphNode input, String fields)
    {
        this();
        connect(0, input);
        this.fields = fields;
    }

    public String getFields()
    {
        return fields;
    }

    public void setFields(String fields)
    {
        this.fields = fields;
    }
}
