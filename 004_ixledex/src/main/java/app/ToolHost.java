package app;

import com.ixledex.app.IApplication;
import com.ixledex.scene.ISceneTarget;

import java.io.File;

/**
 * Host services for the tool: files, import, undo and redo history, scene target binding, and
 * module start.
 */
public interface ToolHost {
    void applyIcon(IApplication application);

    /**
     * ActionQueue.shutdown passes !stopping as devMode.
     */
    void closeApplication(IApplication application, boolean exit);

    void openUrl(String url);

    void mailTo(String mail);

    void revealFile(File file);

    void openFile(File file);

    File getHomeDirectory();

    String getDisplayName(File file);

    String getTypeDescription(File file);

    /**
     * Reads a file-system root's label once, so getRootLabel answers from memory (the file browser's drive list).
     */
    void ensureRoot(File root);

    /**
     * The label read by ensureRoot, or null when there is none.
     */
    String getRootLabel(File root);

    void setCursor(ISceneTarget target, CursorController.CursorType cursorType);

    void restoreCursor(ISceneTarget target);

    void openEditor(File file);

    boolean isApplet(IApplication application);

    boolean isSingleInstance();

    boolean supportsFileManager();

    void onPreferencesChanged();

    boolean isFullscreenAllowed();

    void onShutdown();

    void onStartup();

    <T extends Module> boolean launchModule(AppContext context, Class<T> moduleClass, Action<T> action);

    /**
     * For a caller with no AppContext (001's SceneApp passes its window): the module opens in a new
     * window the same way, and the new context is no one's child.
     */
    <T extends Module> boolean launchModule(IApplication application, Class<T> moduleClass, Action<T> action);
}
