package app;

import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.LoaderGL;

/**
 * Helper for loading assets into AssetManager.
 */
public final class PendingAssetLoader {
    /**
     * Receives posted events when assets finish loading.
     */
    private final AppContext application;

    private PendingAssetLoader(AppContext gs) {
        this.application = gs;
    }

    /**
     * Loads pending textures and shaders in the GL context and posts an event when some were loaded.
     *
     * @param gl OpenGL interface.
     * @param assetManager asset manager.
     */
    public final void loadPendingAssets(IGLApi gl, AssetManager assetManager) {
        // A null manager means nothing to load, so the call does nothing.
        if (assetManager == null) {
            return;
        }

        // Taken outside the tasks; the shader task reads it to check fixed-pipeline support.
        final IGL igl = gl.getGL();

        // Loading runs through LoaderGL's GL-context wrapper; an event is posted only when at
        // least one texture actually loaded.
        if (assetManager.textures.hasPendingLoading()) {
            // Each kind is checked, loaded and announced on its own. A texture event may be posted
            // without a shader event, or the other way round.
            LoaderGL.loadInGLContext(gl, api -> {
                int count = assetManager.textures.load(gl);
                if (count > 0) {
                    application.postEvent(new TexturesLoadedEvent());
                }
            });
        }

        if (assetManager.shaders.hasPendingLoading()) {
            LoaderGL.loadInGLContext(gl, api -> {
                // Minus one unless the fixed pipeline is supported, where one is passed.
                int fixedFunctionShaderID = -1;

                if (igl.isSupported(GLApiExt.fixedPipeline)) {
                    fixedFunctionShaderID = 1;
                }

                // Only a load that brought in at least one shader posts the event; zero posts
                // nothing.
                int count = assetManager.shaders.load(gl, fixedFunctionShaderID);
                if (count > 0) {
                    application.postEvent(new ShadersLoadedEvent());
                }
            });
        }
    }

    /**
     * Destroys all unreferenced OpenGL resources in asset manager.
     *
     * @param gl OpenGL interface.
     * @param assetManager asset manager.
     */
    private void destroyUnreferenced(IGLApi gl, AssetManager assetManager) {

        // Models and materials may be null, but shaders and textures are assumed present.
        if (assetManager.models != null) {
            assetManager.models.destroyUnreferenced(gl);
        }

        if (assetManager.materials != null) {
            assetManager.materials.destroyUnreferencedShader();
        }

        // Shaders and textures are freed after models and materials.
        assetManager.shaders.destroyUnreferenced(gl);

        assetManager.textures.destroyUnreferenced(gl);
    }
}
