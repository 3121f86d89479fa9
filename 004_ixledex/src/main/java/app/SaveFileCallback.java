package app;

import com.ixledex.model.asset.AssetManager;
import com.ixledex.texture.Texture;

import java.io.File;

/**
 * The shader editor's answer to a texture request: the chosen file's folder is added to the texture
 * finder of the provider's asset manager, and the texture of that file name is handed to the
 * provider's texture handle. Cancelling is passed on to the handle.
 */
final class SaveFileCallback implements ValidCallback<File> {
    private final SaveEventHandler handler;
    private final AppContext application;

    SaveFileCallback(SaveEventHandler handler, AppContext application) {
        this.handler = handler;
        this.application = application;
    }

    @Override
    public final void onValid(File file) {
        AssetManager assets = handler.hudFactory.getAssetManager();
        // The folder is added before the lookup, so the texture can be found by its bare file
        // name.
        assets.getTextureFinder().addFolder(file.getAbsoluteFile().getParent());
        Texture texture = assets.textures.use(file.getName());
        handler.hudFactory.getTextureHandle().onValid(texture);
    }

    @Override
    public final void onCancel() {
        // Cancelling leaves the texture finder as it was.
        handler.hudFactory.getTextureHandle().onCancel();
    }
}
