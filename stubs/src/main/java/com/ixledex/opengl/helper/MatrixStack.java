// Stand-in for the engine's com.ixledex.opengl.helper.MatrixStack: a stack of 4x4 matrices whose top is
// multiplied by the matrices handed in (top = top * m), as GL's matrix stacks do.
package com.ixledex.opengl.helper;

import com.ixledex.math.Mat4x4;

import java.util.ArrayList;

public class MatrixStack
{
    private final ArrayList<Mat4x4> stack = new ArrayList<>();

    public MatrixStack()
    {
        stack.add(new Mat4x4());
    }

    /** The top matrix, to read or change in place. */
    public Mat4x4 peek()
    {
        return stack.get(stack.size() - 1);
    }

    /** Pushes a copy of the top matrix and gives it back. */
    public Mat4x4 push()
    {
        Mat4x4 top = new Mat4x4();
        if (!stack.isEmpty()) top.set(peek());
        stack.add(top);
        return top;
    }

    /** Pushes a copy of the given matrix. */
    public Mat4x4 push(Mat4x4 matrix)
    {
        Mat4x4 top = new Mat4x4();
        top.set(matrix);
        stack.add(top);
        return top;
    }

    public Mat4x4 pop()
    {
        return stack.remove(stack.size() - 1);
    }

    public void clear()
    {
        stack.clear();
    }

    public void set(Mat4x4 matrix)
    {
        peek().set(matrix);
    }

    public void multiply(Mat4x4 matrix)
    {
        Mat4x4 top = peek();
        Mat4x4 left = new Mat4x4();
        left.set(top);
        Mat4x4.multiply(top, left, matrix);
    }

    /** Multiplies by an affine matrix (its last row is 0,0,0,1), the same product here. */
    public void multiply3x4(Mat4x4 matrix)
    {
        multiply(matrix);
    }
}
