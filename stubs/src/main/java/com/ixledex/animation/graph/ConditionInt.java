// Stand-in for the engine's com.ixledex.animation.graph.ConditionInt: a transition condition that
// compares an int parameter with a value.
package com.ixledex.animation.graph;

public class ConditionInt implements ICondition
{
    private final int from;
    private final int to;
    private final String valueLeftRef;
    private final ConditionOp op;
    private final int valueRight;

    public ConditionInt(int from, int to, String valueLeftRef, ConditionOp op, int valueRight)
    {
        this.from = from;
        this.to = to;
        this.valueLeftRef = valueLeftRef;
        this.op = op;
        this.valueRight = valueRight;
    }

    @Override
    public int getFrom()
    {
        return from;
    }

    @Override
    public int getTo()
    {
        return to;
    }

    @Override
    public String getValueLeftRef()
    {
        return valueLeftRef;
    }

    public ConditionOp getOp()
    {
        return op;
    }

    public int getValueRight()
    {
        return valueRight;
    }

    @Override
    public boolean test(Params params)
    {
        return params.isInt(valueLeftRef) && op.test(params.getInt(valueLeftRef), valueRight);
    }
}
