/*
 * Starts the import of a model or motion file into the active world's asset store and returns its
 * task. It also reads the scene graph of the current level, keeping only the editor reference.
 */
package app;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.gl.level.LevelModeController;

import com.ixledex.threading.Task;

import java.io.File;

public final class AssetLoader {

    private final BonzaiEditor editor;

    AssetLoader(BonzaiEditor editor) {
        this.editor = editor;
    }

    public final SceneGraph getCurrentLevelData() {
        LevelModeController level = editor.getLevel();
        // A null level controller yields null rather than a scene graph.
        return level == null ? null : level.getLevel();
    }

    public final Task<?> loadModel(ModelAsset2 model, String subPath, File file) {
        // start() is called before returning, so the caller receives a task that has already been
        // started.
        return editor.getActiveWorld().getAssetStore().importModel(file, model, subPath).start();
    }

    public final Task<?> loadMotion(BaseMotionAsset spline, String subPath, File file) {
        return editor.getActiveWorld().getAssetStore().importMotion(file, spline, subPath).start();
    }
}
