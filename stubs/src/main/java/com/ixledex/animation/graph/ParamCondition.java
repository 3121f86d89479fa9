// Stand-in helper, not an engine type: what ConditionBool, ConditionInt and ConditionFloat share,
// the transition (from, to) and the graph parameter they read.
package com.ixledex.animation.graph;

abstract class ParamCondition implements ICondition
{
    private final int from;
    private final int to;
    private final String valueLeftRef;

    ParamCondition(int from, int to, String valueLeftRef)
    {
        this.from = from;
        this.to = to;
        this.valueLeftRef = valueLeftRef;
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
}
