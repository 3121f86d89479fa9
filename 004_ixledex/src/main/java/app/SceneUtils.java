/*
 * Helpers that release or reset a model's GL resources and copy a scene's modelview matrix to the
 * GL context after setting camera or projection.
 */
package app;

import com.ixledex.camera.IViewable;
import com.ixledex.math.Mat4x4;
import com.ixledex.model.Model;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.SceneView;

public final class SceneUtils {

    private SceneUtils() {
    }

    private static void destroyModel(IGLApi gl, Model model) {
        // Frees the model's own resources first, then its assets through both destroy overloads.
        model.destroy(gl);
        model.assets.destroy(gl);
        model.assets.destroy(gl, true);
    }

    private static void handleContextLost(Model model) {
        model.assets.onContextLost();
        model.assets.onContextLost(model);
    }

    public static void applyCamera(IGL gl, SceneView scene, IViewable camera) {
        Mat4x4 modelview = scene.getModelview().getMatrix();
        // The look-at is written into the scene's own modelview matrix before being copied to the
        // GL context, keeping both in step.
        camera.getLookAt(modelview);
        gl.getGLc().getModelview().set(modelview);
    }

    public static void applyProjection(IGL gl, SceneView scene) {
        scene.getView().setProjection(gl);
        Mat4x4 modelview = scene.getModelview().getMatrix();
        gl.getGLc().getModelview().set(modelview);
    }
}
