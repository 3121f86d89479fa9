// Stand-in for the engine's com.ixledex.opengl.GLEnums: typed GL constants for render targets and framebuffers.
package com.ixledex.opengl;

public class GLEnums
{
    public enum Format
    {
        Luminance, RG, RGB, RGBA, Depth
    }

    public enum DataType
    {
        UByte, Float
    }

    public enum InternalFormat
    {
        L16f, L32f, RG16f, RG32f, RGB16f, RGB32f, RGBA16f, RGBA32f
    }

    public enum Attachment
    {
        Color0, Depth
    }
}
