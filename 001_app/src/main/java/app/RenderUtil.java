/*
 * Static helpers that push a scene view's modelview matrix, or a camera look-at written into it,
 * into the GL modelview.
 */
package app;

import com.ixledex.camera.IViewable;
import com.ixledex.math.Mat4x4;
import com.ixledex.model.Model;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.SceneView;

/**
 * Rendering utils.
 */
public final class RenderUtil {

    private RenderUtil() {
    }

    private static void destroyModel(IGLApi igl, Model model) {
        model.destroy(igl);
        model.assets.destroy(igl);
        model.assets.destroy(igl, true);
    }

    private static void onContextLost(Model model) {
        model.assets.onContextLost();
        model.assets.onContextLost(model);
    }

    /**
     * Sets the modelview from the look-at of a viewable.
     */
    public static void applyLookAt(IGL gl, SceneView sceneView, IViewable camera) {
        // The camera writes its look-at into the matrix object obtained from the scene view, and
        // that same object is then set on the GL modelview.
        final Mat4x4 matrix = sceneView.getModelview().getMatrix();

        camera.getLookAt(matrix);

        gl.getGLc().getModelview().set(matrix);
    }

    /**
     * Applies the projection and the modelview of the scene view.
     */
    public static void applyProjection(IGL gl, SceneView sceneView) {
        // The projection is set before the modelview is copied.
        sceneView.getView().setProjection(gl);

        final Mat4x4 matrix = sceneView.getModelview().getMatrix();

        gl.getGLc().getModelview().set(matrix);
    }
}
