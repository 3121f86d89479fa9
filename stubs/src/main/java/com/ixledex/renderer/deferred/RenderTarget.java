// Stand-in for the engine's com.ixledex.renderer.deferred.RenderTarget: a texture or render buffer a framebuffer
// draws into, by format (no GL object is made, so it has no texture).
package com.ixledex.renderer.deferred;

import com.ixledex.opengl.GLEnums;
import com.ixledex.opengl.IGLApi;
import com.ixledex.texture.TextureID;

public class RenderTarget
{
    public enum Type
    {
        Texture, RenderBuffer
    }

    public final Type type;
    public final GLEnums.Format format;
    public final GLEnums.DataType dataType;
    public final GLEnums.InternalFormat internalFormat;

    public RenderTarget(Type type, GLEnums.Format format, GLEnums.DataType dataType)
    {
        this(type, format, dataType, null);
    }

    public RenderTarget(Type type, GLEnums.Format format, GLEnums.DataType dataType, GLEnums.InternalFormat internalFormat)
    {
        this.type = type;
        this.format = format;
        this.dataType = dataType;
        this.internalFormat = internalFormat;
    }

    public void destroy(IGLApi api)
    {
    }

    /** The GL texture drawn into; none without a GL context. */
    public TextureID getTexture()
    {
        return null;
    }
}
