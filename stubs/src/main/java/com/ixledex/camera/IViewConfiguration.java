// Stand-in for the engine's com.ixledex.camera.IViewConfiguration: view settings camera gestures read.
package com.ixledex.camera;

public interface IViewConfiguration
{
    /** Whether Z is the up axis (else Y); false unless the configuration says so. */
    default boolean isZUp()
    {
        return false;
    }
}
