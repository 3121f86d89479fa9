// Stand-in for the engine's com.ixledex.app.FullscreenMode: whether a window asks to be full screen (held only).
package com.ixledex.app;

public class FullscreenMode
{
    private boolean fullscreen;

    public FullscreenMode()
    {
    }

    public FullscreenMode(boolean fullscreen)
    {
        this.fullscreen = fullscreen;
    }

    public boolean isFullscreen()
    {
        return fullscreen;
    }

    public void setFullscreen(boolean fullscreen)
    {
        this.fullscreen = fullscreen;
    }
}
