// Stand-in for the engine's com.ixledex.animation.graph.ConditionFloat: a transition condition that
// compares a float parameter with a value.
package com.ixledex.animation.graph;

public class ConditionFloat implements ICondition
{
    private final int from;
    private final int to;
    private final String valueLeftRef;
    private final ConditionOp op;
    private final float valueRight;

    public ConditionFloat(int from, int to, String valueLeftRef, ConditionOp op, float valueRight)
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

    public float getValueRight()
    {
        return valueRight;
    }

    @Override
    public boolean test(Params params)
    {
        return params.isFloat(valueLeftRef) && op.test(params.getFloat(valueLeftRef), valueRight);
    }
}
