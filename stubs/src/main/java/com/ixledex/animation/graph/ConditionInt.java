// Stand-in for the engine's com.ixledex.animation.graph.ConditionInt: a transition condition that
// compares an int parameter with a value.
package com.ixledex.animation.graph;

public class ConditionInt extends ParamCondition implements ICondition
{
    private final ConditionOp op;
    private final int valueRight;

    public ConditionInt(int from, int to, String valueLeftRef, ConditionOp op, int valueRight)
    {
        super(from, to, valueLeftRef);
        this.op = op;
        this.valueRight = valueRight;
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
        return params.isInt(getValueLeftRef()) && op.test(params.getInt(getValueLeftRef()), valueRight);
    }
}
