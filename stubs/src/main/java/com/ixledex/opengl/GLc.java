// Stand-in for the engine's com.ixledex.opengl.GLc: platform flags, and the GL state of a context
// (projection and modelview matrix stacks, current colour); this stand-in runs on the desktop only.
package com.ixledex.opengl;

import com.ixledex.opengl.helper.MatrixStack;

public class GLc
{
    public static final boolean android = false;

    private final MatrixStack projection = new MatrixStack();
    private final MatrixStack modelview = new MatrixStack();
    private final float[] color = {1, 1, 1, 1};

    public MatrixStack getProjection()
    {
        return projection;
    }

    public MatrixStack getModelview()
    {
        return modelview;
    }

    public void setColor(float r, float g, float b, float a)
    {
        color[0] = r;
        color[1] = g;
        color[2] = b;
        color[3] = a;
    }

    /** Sets the colour from a packed RGBA value (red in the high byte). */
    public void setColor(int rgba)
    {
        setColor((rgba >>> 24) / 255f, (rgba >>> 16 & 0xff) / 255f, (rgba >>> 8 & 0xff) / 255f, (rgba & 0xff) / 255f);
    }

    public float[] getColor()
    {
        return color;
    }
}
