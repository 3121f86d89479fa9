// Stand-in for the engine's com.ixledex.opengl.GLApiName: the GL bindings an application can be created with.
package com.ixledex.opengl;

public enum GLApiName
{
    LWJGL3, JOGAMP
}
