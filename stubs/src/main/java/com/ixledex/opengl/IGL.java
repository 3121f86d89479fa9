// Stand-in for the engine's com.ixledex.opengl.IGL: the GL calls the project makes; every call does nothing.
package com.ixledex.opengl;

public interface IGL
{
    int GL_FRONT_AND_BACK = 1032;
    int GL_LINE = 6913;
    int GL_FILL = 6914;
    int GL_POLYGON_OFFSET_LINE = 10754;

    GLc getGLc();

    /** No extension is available without a device. */
    default boolean isSupported(GLApiExt ext)
    {
        return false;
    }

    default void glEnable(int cap)
    {
    }

    default void glDisable(int cap)
    {
    }

    default void glClear(int mask)
    {
    }

    default void glClearColor(float r, float g, float b, float a)
    {
    }

    default void glClearDepth(double depth)
    {
    }

    default void glDepthFunc(int func)
    {
    }

    default void glBlendFunc(int src, int dst)
    {
    }

    default void glLineWidth(float width)
    {
    }

    default void glPointSize(float size)
    {
    }

    default void glPolygonMode(int face, int mode)
    {
    }

    default void glPolygonOffset(float factor, float units)
    {
    }

    default void glViewport(int x, int y, int width, int height)
    {
    }

    default void glTexParameter(int target, int name, int value)
    {
    }

    default void glCopyTexImage2D(int target, int level, int format, int x, int y, int width, int height, int border)
    {
    }
}
