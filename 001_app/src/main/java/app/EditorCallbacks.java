/*
 * Declares the callbacks the editor offers to its parts. They cover attaching applications,
 * choosing tools and models, resolving paths against the working directory, binding scenes with a
 * cursor type, opening and saving files, reloading, closing the project and loading assets. The
 * interface holds no behaviour itself.
 */
package app;

import com.ixledex.app.IApplication;
import com.ixledex.scene.ISceneTarget;

import java.io.File;

public interface EditorCallbacks {

    void attachApplication(final IApplication app);

    /**
     * This overload takes an extra flag, updatePath, beside the application.
     */
    void attachApplication(final IApplication app, final boolean updatePath);

    void selectTool(final String name);

    void selectModel(final String name);

    void setWorkingDir(final File dir);

    void openFile(final File file);

    File getWorkingDir();

    String getRelativePath(final File file);

    String getAbsolutePathString(final File file);

    void bindScene(final ISceneTarget sceneTarget, final CursorController.CursorType sceneType);

    void setScene(final ISceneTarget sceneTarget);

    void saveFile(final File file);

    boolean hasApplication(final IApplication app);

    boolean isSaveNeeded();

    boolean isRunning();

    void reload();

    boolean isLoaded();

    void closeProject();

    void update();

    <T extends Module> boolean loadAsset(final SceneApp app, final Class<T> type, final Action<T> asset);

}
