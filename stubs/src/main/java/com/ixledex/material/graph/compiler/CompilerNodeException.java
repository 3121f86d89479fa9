// Stand-in for the engine's com.ixledex.material.graph.compiler.CompilerNodeException: a compiler
// error raised by one node.
package com.ixledex.material.graph.compiler;

import com.ixledex.material.graph.GraphNode;

public class CompilerNodeException extends CompilerException
{
    private final GraphNode node;

    public CompilerNodeException(GraphNode node, String message)
    {
        super(message);
        this.node = node;
    }

    public GraphNode getNode()
    {
        return node;
    }
}
