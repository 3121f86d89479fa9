/*
 * Holds the studio's user preferences (language, window bounds, dialog default replies, file
 * browser folder and filter) plus a shader generator configured at construction.
 * captureWindowState copies live application state into the fields. save writes the fields through
 * SettingsFile to default.app.xml in the working directory, and load reads that file back and
 * applies it. Both save and load catch every Throwable and only print it.
 */
package app;

import ixledex.tool.plugin.ui.DialogAction;
import com.ixledex.app.IApplication;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.math.Point;
import com.ixledex.math.Size;
import com.ixledex.shader.ShaderGenerator;
import com.ixledex.shader.ShaderGeneratorConfig;
import com.ixledex.threading.Task;

import java.io.File;
import java.util.HashMap;

public final class StudioSettings {
    private final AppContext context;
    private Language language = Language.auto_detect;
    /**
     * Actions missing from this map count as a yes in isDialogReply.
     */
    private final HashMap<DialogAction, Boolean> dialogReplies = new HashMap<>();
    /**
     * Null until captured or loaded. A position is applied only when both windowX and windowY are
     * non-null.
     */
    private Integer windowX;
    private Integer windowY;
    private Integer windowWidth;
    private Integer windowHeight;
    private String folderPath = "";
    private String filterPattern = "";
    /**
     * Configured once in the constructor, and getShaderGenerator returns this same instance.
     */
    private final ShaderGenerator shaderGenerator;

    public static final File settingsFile = new File(".", "default.app.xml");

    private StudioSettings(AppContext context) {
        this.context = context;
        ShaderGeneratorConfig config = new ShaderGeneratorConfig();
        // Defaults: up to 4 lights lit per pixel, and 2 clip planes.
        config.maxNumLights = 4;
        config.lightingAlgo = ShaderGeneratorConfig.LightingAlgo.PerPixel;
        config.maxNumClipPlanes = 2;
        shaderGenerator = new ShaderGenerator(config);
        // Low-quality mode overrides the generator's own config with no lights, per-vertex
        // lighting and the fast flag. The clip plane limit of 2 is kept.
        if (AppContext.lowQualityShaders) {
            shaderGenerator.config.maxNumLights = 0;
            shaderGenerator.config.lightingAlgo = ShaderGeneratorConfig.LightingAlgo.PerVertex;
            shaderGenerator.config.fast = true;
        }
    }

    public final boolean isDialogReply(DialogAction action) {
        Boolean reply = dialogReplies.get(action);
        // A missing entry reads as true. For example, an action never recorded returns true, while
        // one stored as false returns false.
        return reply == null || reply;
    }

    public final void setDialogReply(DialogAction action, boolean reply) {
        dialogReplies.put(action, reply);
    }

    public final void setWindowWidth(int windowWidth) {
        // A width of 0 or less is stored as null, so save omits it and load does not apply it.
        this.windowWidth = windowWidth > 0 ? windowWidth : null;
    }

    public final void setWindowHeight(int windowHeight) {
        this.windowHeight = windowHeight > 0 ? windowHeight : null;
    }

    /**
     * Copies the live window, language, folder and filter into this object; other writers call this before
     * saving.
     */
    public final void captureWindowState() {
        IApplication app = context
                .getApplication2();
        Point windowLocation = app.getAppLocation();
        Size windowSize = app.getAppSize();
        windowX = windowLocation.x;
        windowY = windowLocation.y;
        // Sizes go through the setters, so non-positive values become null. The position is stored
        // as-is, negatives included.
        setWindowWidth(windowSize.width);
        setWindowHeight(windowSize.height);
        language = context.getMenu().getLanguage();
        folderPath = context
                .getFileBrowser()
                .getFolder();
        filterPattern = context.getFileBrowser().getFileFilterText();
    }

    /**
     * Writes the current window, language, dialog replies and browser state to the settings file;
     * a failure is only logged.
     */
    public final void save() {
        Stream stream = new Stream(settingsFile.getAbsolutePath());
        try {
            // settingsFile ends in .xml, so its name selects the XML writer.
            new SettingsFile(this).write(stream.openOut(), settingsFile.getName());
        } catch (Throwable e) {
            Log.println(e.toString());
        }
    }

    /**
     * Loads the file; a missing or bad file is only logged and the current values are then
     * applied.
     */
    public final void load() {
        try {
            new SettingsFile(this).read(new Stream(settingsFile.getAbsolutePath()));
        } catch (Throwable e) {
            Log.println(e.toString());
        }
        // Window bounds, folder and filter are applied through the task queue, while the language
        // is set directly after submitting.
        context.getTaskQueue().submit(new Task<>(task -> {
            IApplication app = context.getApplication2();
            // In fullscreen the saved bounds are skipped, but the folder and filter are still
            // restored.
            if (!app.getFullscreenMode().isFullscreen()) {
                // The position needs both X and Y, and the size needs both width and height. For
                // example, a stored width with a null height leaves the size unchanged.
                if (windowX != null && windowY != null)
                    app.setAppLocation(new Point(windowX, windowY));
                if (windowWidth != null && windowHeight != null)
                    app.setAppSize(new Size(windowWidth, windowHeight));
            }
            context
                    .getFileBrowser()
                    .setFolder(folderPath);
            context.getFileBrowser().setFileFilterText(filterPattern);
            return true;
        }));
        context.getMenu().setLanguage(language);
    }

    @SuppressWarnings("unused")
    private void applyWindowState() {
        // Performs the same window and folder restore as the load task, but leaves the filter
        // pattern alone.
        IApplication app = context.getApplication2();
        if (!app.getFullscreenMode().isFullscreen()) {
            if (windowX != null && windowY != null)
                app.setAppLocation(new Point(windowX, windowY));
            if (windowWidth != null && windowHeight != null)
                app.setAppSize(new Size(windowWidth, windowHeight));
        }
        context
                .getFileBrowser()
                .setFolder(folderPath);
    }

    public final AppContext getContext() {
        return context;
    }

    public final Language getLanguage() {
        return language;
    }

    /**
     * Returns the live map, so SettingsFile's clear and its write loop act directly on this
     * object's state.
     */
    public final HashMap<DialogAction, Boolean> getDialogReplies() {
        return dialogReplies;
    }

    public final Integer getWindowX() {
        return windowX;
    }

    public final Integer getWindowY() {
        return windowY;
    }

    public final Integer getWindowWidth() {
        return windowWidth;
    }

    public final Integer getWindowHeight() {
        return windowHeight;
    }

    public final String getFolderPath() {
        return folderPath;
    }

    public final String getFilterPattern() {
        return filterPattern;
    }

    public final ShaderGenerator l() {
        return shaderGenerator;
    }

    public final ShaderGenerator getShaderGenerator() {
        return shaderGenerator;
    }

    public final void setLanguage(Language language) {
        this.language = language;
    }

    public final void setWindowX(Integer windowX) {
        this.windowX = windowX;
    }

    public final void setWindowY(Integer windowY) {
        this.windowY = windowY;
    }

    public final void setFolderPath(String folderPath) {
        this.folderPath = folderPath;
    }

    public final void setFilterPattern(String filterPattern) {
        this.filterPattern = filterPattern;
    }
}
