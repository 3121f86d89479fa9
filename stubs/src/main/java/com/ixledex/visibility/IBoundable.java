// Stand-in for the engine's com.ixledex.visibility.IBoundable: something that gives a bounding volume.
package com.ixledex.visibility;

public interface IBoundable
{
    /** The volume asked by VolumeOptions flags, or null if there is none. */
    IVolume<?> getVolume(int options);
}
