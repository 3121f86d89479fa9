// Stand-in for the engine's com.ixledex.app.GLApplet: an application embedded in a web page; here the same
// window-less frame as GLFrame.
package com.ixledex.app;

public class GLApplet extends GLFrame
{
    public GLApplet(ApplicationSettings settings)
    {
        super(settings);
    }
}
