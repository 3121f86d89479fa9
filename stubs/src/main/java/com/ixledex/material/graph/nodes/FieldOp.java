// Stand-in for the engine's com.ixledex.material.graph.nodes.FieldOp: material graph node, sets, adds to or multiplies fields of its input by a value.
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;

public class FieldOp extends GraphNode
{
    private String fields = "x";

    public FieldOp()
    {
        super("result", "input", "value");
    }

    public enum Op
    {
        set, add, multiply
    }

    private Op op = Op.set;

    public static FieldOp set()
    {
        return create(Op.set);
    }

    public static FieldOp add()
    {
        return create(Op.add);
    }

    public static FieldOp multiply()
    {
        return create(Op.multiply);
    }

    private static FieldOp create(Op op)
    {
        FieldOp node = new FieldOp();
        node.op = op;
        node.setOutputName(op.name());
        return node;
    }

    public Op getOp()
    {
        return op;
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
