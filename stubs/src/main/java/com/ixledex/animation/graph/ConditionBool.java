// Stand-in for the engine's com.ixledex.animation.graph.ConditionBool: a transition condition that
// holds when a boolean parameter equals a value.
package com.ixledex.animation.graph;

public class ConditionBool extends ParamCondition implements ICondition
{
    private final boolean valueRight;

    public ConditionBool(int from, int to, String valueLeftRef, boolean valueRight)
    {
        super(from, to, valueLeftRef);
        this.valueRight = valueRight;
    }

    public boolean getValueRight()
    {
        return valueRight;
    }

    @Override
    public boolean test(Params params)
    {
        return params.isBool(getValueLeftRef()) && params.getBool(getValueLeftRef()) == valueRight;
    }
}
