// Stand-in for the engine's com.ixledex.renderer.deferred.Framebuffer: a set of render targets by attachment, and
// its size. Without a GL context it is never valid.
package com.ixledex.renderer.deferred;

import com.ixledex.opengl.GLEnums;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;

import java.util.EnumMap;

public class Framebuffer
{
    private final EnumMap<GLEnums.Attachment, RenderTarget> targets = new EnumMap<>(GLEnums.Attachment.class);
    private int width;
    private int height;

    public void init(IGL gl, int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    public boolean isValid(IGL gl)
    {
        return false;
    }

    public void attach(IGL gl, RenderTarget target, GLEnums.Attachment attachment)
    {
        targets.put(attachment, target);
    }

    public void dettach(IGL gl, GLEnums.Attachment attachment)
    {
        targets.remove(attachment);
    }

    public RenderTarget getRenderTarget(GLEnums.Attachment attachment)
    {
        return targets.get(attachment);
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    /** Makes the framebuffer the one drawn into. */
    public void start(IGL gl)
    {
    }

    public void end(IGL gl)
    {
    }

    public void destroy(IGLApi api)
    {
        targets.clear();
    }
}
