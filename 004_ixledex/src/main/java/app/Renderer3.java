package app;

import com.ixledex.app.IApplication;
import com.ixledex.scene.ISceneTarget;

import java.io.File;

/**
 * Host services for the tool: files, import, undo and redo history, scene target binding, and
 * module start.
 */
public interface Renderer3 {
    void attachApplication(IApplication application);

    /**
     * ActionQueue.shutdown passes !stopping as devMode.
     */
    void attachApplicationMode(IApplication application, boolean devMode);

    void openNamed(String name);

    void saveNamed(String name);

    void openFile(File file);

    void saveFile(File file);

    File getCurrentFile();

    String getFileName(File file);

    String getFilePath(File file);

    void bindSceneTarget(ISceneTarget sceneTarget, CursorController.CursorType cursorType);

    void setSceneTarget(ISceneTarget sceneTarget);

    void importFile(File file);

    boolean isAttachedTo(IApplication application);

    boolean canSave();

    boolean canUndo();

    void undo();

    boolean canRedo();

    void redo();

    void clearHistory();

    <T extends Module> boolean initModule(AppContext appContext, Class<T> moduleClass, Action<T> action);
}
