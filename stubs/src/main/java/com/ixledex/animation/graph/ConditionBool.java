// Stand-in for the engine's com.ixledex.animation.graph.ConditionBool: a transition condition that
// holds when a boolean parameter equals a value.
package com.ixledex.animation.graph;

public class ConditionBool implements ICondition
{
    private final int from;
    private final int to;
    private final String valueLeftRef;
    private final boolean valueRight;

    public ConditionBool(int from, int to, String valueLeftRef, boolean valueRight)
    {
        this.from = from;
        this.to = to;
        this.valueLeftRef = valueLeftRef;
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

    public boolean getValueRight()
    {
        return valueRight;
    }

    @Override
    public boolean test(Params params)
    {
        return params.isBool(valueLeftRef) && params.getBool(valueLeftRef) == valueRight;
    }
}
