// Stand-in for the engine's com.ixledex.material.graph.compiler.CompilerInputException: a compiler
// error raised by one input of a node.
package com.ixledex.material.graph.compiler;

import com.ixledex.material.graph.GraphNode;

public class CompilerInputException extends CompilerNodeException
{
    private final int inputIndex;

    public CompilerInputException(GraphNode node, int inputIndex, String message)
    {
        super(node, message);
        this.inputIndex = inputIndex;
    }

    public int getInputIndex()
    {
        return inputIndex;
    }
}
