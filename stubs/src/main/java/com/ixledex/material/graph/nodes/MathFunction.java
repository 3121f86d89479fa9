// Stand-in for the engine's com.ixledex.material.graph.nodes.MathFunction: the GLSL math functions
// of a material graph, each building a node with one input per argument.
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;

public enum MathFunction
{
    add(2), subtract(2), multiply(2), divide(2),
    cos(1), sin(1), tan(1), acos(1), asin(1), atan(1), atan2(2),
    pow(2), sqrt(1), inversesqrt(1), exp(1), exp2(1), log(1), log2(1),
    abs(1), sign(1), floor(1), ceil(1), fract(1), mod(2), min(2), max(2), clamp(3), mix(3), step(2), smoothstep(3),
    length(1), distance(2), dot(2), cross(2), normalize(1), faceforward(3), reflect(2), refract(3), refract2(3);

    private static final String[] ARG_NAMES = {"a", "b", "c"};
    private final int arity;

    MathFunction(int arity)
    {
        this.arity = arity;
    }

    public int getArity()
    {
        return arity;
    }

    /** A node of this function; the arguments given are connected to its first inputs. */
    public FunctionNode create(GraphNode... args)
    {
        FunctionNode node = new FunctionNode(this);
        for (int i = 0; i < args.length && i < arity; i++) node.connect(i, args[i]);
        return node;
    }

    /** The node of one math function. */
    public static class FunctionNode extends GraphNode
    {
        private final MathFunction function;

        FunctionNode(MathFunction function)
        {
            super(function.name());
            this.function = function;
            for (int i = 0; i < function.arity; i++) addInput(ARG_NAMES[i]);
        }

        public MathFunction getFunction()
        {
            return function;
        }
    }
}
