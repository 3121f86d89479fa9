// Stand-in for the engine's com.ixledex.animation.graph.ConditionOp: the comparison of an int or
// float condition.
package com.ixledex.animation.graph;

public enum ConditionOp
{
    equals, notEquals, less, greater;

    public boolean test(float left, float right)
    {
        switch (this)
        {
            case equals: return left == right;
            case notEquals: return left != right;
            case less: return left < right;
            default: return left > right;
        }
    }
}
