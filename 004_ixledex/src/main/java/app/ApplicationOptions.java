package app;

import com.ixledex.opengl.DisplayCapabilities;
import com.ixledex.opengl.GLApiName;
import com.ixledex.opengl.IGLApi;

/**
 * What DefaultRenderer.createApplication needs to open a tool window; filled from the launch
 * settings, or by a module that opens a second window.
 */
public final class ApplicationOptions {
    public GLApiName apiName = GLApiName.LWJGL3;
    public DisplayCapabilities renderMode = new DisplayCapabilities();
    /**
     * Null unless set, or taken from the launch settings' scene API.
     */
    public IGLApi glApi;
    public boolean fullscreenMode;
    public int sceneWidth = 640;
    public int sceneHeight = 480;
    public boolean useMultipleContext;

    public ApplicationOptions() {
    }

    /**
     * Copies each launch setting. useMultipleContext is not among them and stays false.
     */
    public ApplicationOptions(LaunchSettings settings) {
        apiName = settings.glApi;
        renderMode = settings.displayCapabilities;
        glApi = settings.sceneApi;
        fullscreenMode = settings.fullscreen;
        sceneWidth = settings.width;
        sceneHeight = settings.height;
    }
}
