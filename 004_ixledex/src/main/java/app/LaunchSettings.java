/*
 * Mutable launch options filled by CommandLineParser, with defaults for a 640 by 480 window on
 * LWJGL3 with default lighting. Display capabilities and the plugin list are final objects that
 * are changed in place. The constructor turns loader-context creation on, so it stays on unless
 * "-loader_context=" gives another value.
 */
package app;

import com.ixledex.app.IApplication;
import com.ixledex.io.Stream;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.opengl.DisplayCapabilities;
import com.ixledex.opengl.GLApiName;
import com.ixledex.opengl.IGLApi;
import com.ixledex.util.Array;

import java.nio.file.Path;

public final class LaunchSettings {
    public boolean vsyncEnabled = false;
    public boolean vsync = true;
    public boolean antialias = false;
    public int width = 640;
    public int height = 480;
    public boolean fullscreen = false;
    public boolean allowSoftware = false;
    public boolean lookAndFeelOs = true;
    public boolean animated = false;
    public boolean translucent = true;
    public LightingMode lighting = LightingMode.Default;
    public GLApiName glApi = GLApiName.LWJGL3;
    public final DisplayCapabilities displayCapabilities = new DisplayCapabilities();
    public IGLApi sceneApi;
    public boolean verbose = false;
    public boolean interactive = false;
    public String tool;
    public String modelPath;
    public String projectPath;
    public Path workingDir;
    public final Array<String> plugins = new Array();

    /**
     * Returns null when no model path was given; otherwise the reader streams from modelPath and
     * uses the animation and lighting choices.
     */
    private ModelReaderSettings createModelSettings() {
        if (modelPath == null) {
            return null;
        } else {
            ModelReaderSettings settings;
            (settings = new ModelReaderSettings()).stream = new Stream(modelPath);
            settings.animated = animated;
            settings.lighting = lighting;
            return settings;
        }
    }

    /**
     * Takes the GL api and its name from the application's scene target; without a target the name
     * stays LWJGL3 and the api stays null.
     */
    private static LaunchSettings fromApplication(IApplication application) {
        GLApiName name = GLApiName.LWJGL3;
        IGLApi api = null;
        if (application.getSceneTarget() != null) {
            api = application.getSceneTarget().getGLApi();
            name = application.getSceneTarget().getGLApiName();
        }

        LaunchSettings settings;
        (settings = new LaunchSettings()).glApi = name;
        settings.sceneApi = api;
        return settings;
    }

    public LaunchSettings() {
        displayCapabilities.setCreateLoaderContext(true);
    }
}
