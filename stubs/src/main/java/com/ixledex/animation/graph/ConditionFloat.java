// Stand-in for the engine's com.ixledex.animation.graph.ConditionFloat: a transition condition that
// compares a float parameter with a value.
package com.ixledex.animation.graph;

public class ConditionFloat extends ParamCondition implements ICondition
{
    private final ConditionOp op;
    private final float valueRight;

    public ConditionFloat(int from, int to, String valueLeftRef, ConditionOp op, float valueRight)
    {
        super(from, to, valueLeftRef);
        this.op = op;
        this.valueRight = valueRight;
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
        return params.isFloat(getValueLeftRef()) && op.test(params.getFloat(getValueLeftRef()), valueRight);
    }
}
