// Stand-in for the engine's com.ixledex.model.util.RenderMode: how a model is drawn, with the
// renderer's flag bits of each mode.
package com.ixledex.model.util;

public enum RenderMode
{
    Solid(0x1), Wire(0x2), Point(0x4), Transparent(0x8), SurfaceTransparent(0x10), TBN(0x20),
    SolidOutlined(0x1 | 0x40), TransparentOutlined(0x8 | 0x40), SurfaceTransparentOutlined(0x10 | 0x40),
    Solid_TBN(0x1 | 0x20), SolidOutlined_TBN(0x1 | 0x40 | 0x20),
    SolidBoundingVolume(0x1 | 0x100), WireBoundingVolume(0x2 | 0x100), TransparentBoundingVolume(0x8 | 0x100),
    TransparentBoundingVolumeOutlined(0x8 | 0x40 | 0x100), Solid_WireBoundingVolume(0x1 | 0x200),
    Solid_TransparentBoundingVolume(0x1 | 0x400), Solid_TransparentBoundingVolumeOutlined(0x1 | 0x40 | 0x400);

    public final int mode;

    RenderMode(int mode)
    {
        this.mode = mode;
    }

    /** The mode whose flag bits are exactly the value (the renderer's mode value, as {@link #mode}), or null. */
    public static RenderMode valueOf(int ordinal)
    {
        for (RenderMode value : values())
            if (value.mode == ordinal) return value;
        return null;
    }
}
