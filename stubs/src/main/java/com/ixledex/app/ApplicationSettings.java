// Stand-in for the engine's com.ixledex.app.ApplicationSettings: what an application window is made with (GL
// bindings, display capabilities, scene class, sizes, closing hooks); createApp() makes a GLFrame of them.
package com.ixledex.app;

import com.ixledex.math.Color4;
import com.ixledex.math.Size;
import com.ixledex.opengl.DisplayCapabilities;
import com.ixledex.opengl.GLApiName;
import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.Scene;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class ApplicationSettings
{
    private final GLApiName apiName;
    private final DisplayCapabilities capabilities;
    private final IGLApi sharedApi;
    private Class<? extends Scene> scene;
    private Size sceneSize = new Size(640, 480);
    private FullscreenMode fullscreenMode = new FullscreenMode();
    private Color4 backgroundColor;
    private final List<Consumer<IApplication>> closingFunctions = new ArrayList<>();
    private boolean useMultipleContext;

    /** sharedApi: an existing API whose context the new window shares, or null. */
    public ApplicationSettings(GLApiName apiName, DisplayCapabilities capabilities, IGLApi sharedApi)
    {
        this.apiName = apiName != null ? apiName : GLApiName.LWJGL3;
        this.capabilities = capabilities != null ? capabilities : new DisplayCapabilities();
        this.sharedApi = sharedApi;
    }

    public GLApiName getApiName()
    {
        return apiName;
    }

    public DisplayCapabilities getCapabilities()
    {
        return capabilities;
    }

    public IGLApi getSharedApi()
    {
        return sharedApi;
    }

    /** The scene class; the application creates it through its (ISceneTarget) constructor. */
    public void setScene(Class<? extends Scene> scene)
    {
        this.scene = scene;
    }

    public Class<? extends Scene> getScene()
    {
        return scene;
    }

    public void setSceneSize(Size size)
    {
        sceneSize = size;
    }

    public Size getSceneSize()
    {
        return sceneSize;
    }

    public void setFullscreenMode(FullscreenMode mode)
    {
        fullscreenMode = mode;
    }

    public FullscreenMode getFullscreenMode()
    {
        return fullscreenMode;
    }

    public void setBackgroundColor(Color4 color)
    {
        backgroundColor = color;
    }

    public Color4 getBackgroundColor()
    {
        return backgroundColor;
    }

    /** Adds a hook run once when the application closes. */
    public void setClosingFunction(Consumer<IApplication> function)
    {
        closingFunctions.add(function);
    }

    public List<Consumer<IApplication>> getClosingFunctions()
    {
        return closingFunctions;
    }

    public void setUseMultipleContext(boolean use)
    {
        useMultipleContext = use;
    }

    public boolean isUseMultipleContext()
    {
        return useMultipleContext;
    }

    public IApplication createApp()
    {
        return new GLFrame(this);
    }
}
