// Stand-in for the engine's com.ixledex.visibility.VolumeOptions: the int flags asking a boundable for a volume
// (the VolumeType bits, plus: oriented = in local space, visible = only if visible, sub-objects = with children).
package com.ixledex.visibility;

public final class VolumeOptions
{
    public static final int TYPE_MASK = 0xff;
    public static final int ORIENTED = 0x10000000;
    public static final int VISIBLE = 0x20000000;
    public static final int SUB_OBJECTS = 0x40000000;

    private VolumeOptions()
    {
    }

    public static int axisAligned(VolumeType type)
    {
        return type.volumeOptions | SUB_OBJECTS;
    }

    public static int axisAlignedVisible(VolumeType type)
    {
        return axisAligned(type) | VISIBLE;
    }

    public static int oriented(VolumeType type)
    {
        return axisAligned(type) | ORIENTED;
    }

    public static int orientedVisible(VolumeType type)
    {
        return oriented(type) | VISIBLE;
    }

    public static int withOrientedFlag(int options)
    {
        return options | ORIENTED;
    }

    public static boolean hasOrientedFlag(int options)
    {
        return (options & ORIENTED) != 0;
    }

    public static boolean hasVisibleFlag(int options)
    {
        return (options & VISIBLE) != 0;
    }

    public static boolean hasSubObjectsFlag(int options)
    {
        return (options & SUB_OBJECTS) != 0;
    }

    /** Adds the type's bit when the options name no type. */
    public static int withDefaultType(int options, VolumeType type)
    {
        return (options & TYPE_MASK) == 0 ? options | type.volumeOptions : options;
    }

    /** The first type named by the options, or DEFAULT. */
    public static VolumeType getType(int options)
    {
        for (VolumeType type : VolumeType.values())
            if (type.volumeOptions != 0 && (options & type.volumeOptions) != 0) return type;
        return VolumeType.DEFAULT;
    }

    public static boolean isOfType(int options, VolumeType type)
    {
        return (options & type.volumeOptions) != 0;
    }
}
