// Stand-in for the engine's com.ixledex.visibility.IVolume: a bounding volume (T is the volume's own class).
package com.ixledex.visibility;

public interface IVolume<T extends IVolume<T>>
{
    VolumeType getType();

    /** The measure (cubic units) of the volume. */
    float getVolume();
}
