// Stand-in for the engine's com.ixledex.animation.graph.ICondition: a condition of a transition
// from one input to another over a graph parameter.
package com.ixledex.animation.graph;

public interface ICondition
{
    int getFrom();

    int getTo();

    /** The graph parameter the condition reads. */
    String getValueLeftRef();

    boolean test(Params params);
}
