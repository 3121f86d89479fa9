// Stand-in for the engine's com.ixledex.visibility.VolumeType: the kinds of bounding volume, each with its bit
// in volume options.
package com.ixledex.visibility;

public enum VolumeType
{
    /** No particular kind: the volume a source has by default. */
    DEFAULT(0),
    BOX(1),
    SPHERE(2),
    CYLINDER(4),
    CAPSULE(8);

    public final int volumeOptions;

    VolumeType(int volumeOptions)
    {
        this.volumeOptions = volumeOptions;
    }
}
