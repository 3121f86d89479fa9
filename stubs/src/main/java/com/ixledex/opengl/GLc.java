// Stand-in for the engine's com.ixledex.opengl.GLc: platform flags; this stand-in runs on the desktop only.
package com.ixledex.opengl;

public class GLc
{
    public static final boolean android = false;
}
