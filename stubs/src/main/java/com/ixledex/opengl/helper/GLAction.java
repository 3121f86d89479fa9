// Stand-in for the engine's com.ixledex.opengl.helper.GLAction: work to run where a GL context is current.
package com.ixledex.opengl.helper;

import com.ixledex.opengl.IGLApi;

@FunctionalInterface
public interface GLAction
{
    void run(IGLApi api);
}
