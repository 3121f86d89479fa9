// Stand-in for the engine's com.ixledex.material.graph.compiler.CompilerException: an error of the
// material graph compiler.
package com.ixledex.material.graph.compiler;

public class CompilerException extends RuntimeException
{
    public CompilerException(String message)
    {
        super(message);
    }
}
