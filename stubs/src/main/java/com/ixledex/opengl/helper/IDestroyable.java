// Stand-in for the engine's com.ixledex.opengl.helper.IDestroyable: an object holding GL resources to release.
package com.ixledex.opengl.helper;

import com.ixledex.opengl.IGLApi;

public interface IDestroyable
{
    void destroy(IGLApi api);
}
