// Stand-in for the engine's com.ixledex.opengl.DisplayCapabilities: the display settings asked of a window (held only).
package com.ixledex.opengl;

public class DisplayCapabilities
{
    private int glApiVersion;
    private boolean glApiVersionAutoDetect;
    private boolean glEsApi;
    private boolean vsync;
    private boolean vsyncAdaptive;
    private boolean opaque = true;
    private int numSamples;
    private boolean hardwareAcceleration = true;
    private boolean createLoaderContext;

    public int getGLApiVersion()
    {
        return glApiVersion;
    }

    public void setGLApiVersion(int version)
    {
        glApiVersion = version;
    }

    public boolean isGLApiVersionAutoDetect()
    {
        return glApiVersionAutoDetect;
    }

    public void setGLApiVersionAutoDetect(boolean autoDetect)
    {
        glApiVersionAutoDetect = autoDetect;
    }

    public boolean isGLEsApi()
    {
        return glEsApi;
    }

    public void setGLEsApi(boolean es)
    {
        glEsApi = es;
    }

    public void setVSyncMode(boolean vsync, boolean adaptive)
    {
        this.vsync = vsync;
        this.vsyncAdaptive = adaptive;
    }

    public boolean isVSync()
    {
        return vsync;
    }

    public boolean isVSyncAdaptive()
    {
        return vsyncAdaptive;
    }

    public boolean isOpaque()
    {
        return opaque;
    }

    public void setOpaque(boolean opaque)
    {
        this.opaque = opaque;
    }

    public int getNumSamples()
    {
        return numSamples;
    }

    public void setNumSamples(int numSamples)
    {
        this.numSamples = numSamples;
    }

    public boolean isHardwareAcceleration()
    {
        return hardwareAcceleration;
    }

    public void setHardwareAcceleration(boolean hardwareAcceleration)
    {
        this.hardwareAcceleration = hardwareAcceleration;
    }

    public boolean isCreateLoaderContext()
    {
        return createLoaderContext;
    }

    public void setCreateLoaderContext(boolean createLoaderContext)
    {
        this.createLoaderContext = createLoaderContext;
    }
}
