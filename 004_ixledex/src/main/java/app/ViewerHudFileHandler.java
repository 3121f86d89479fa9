package app;

import ixledex.viewer.ModelViewer;

import com.ixledex.model.asset.AssetManager;
import com.ixledex.texture.Texture;

import java.io.File;

/**
 * The viewer's answer to a texture request: the chosen file's folder is added to the texture finder
 * of the provider's asset manager, and the texture of that file name is handed to the provider's
 * texture handle. Cancelling is passed on to the handle.
 */
final class ViewerHudFileHandler implements ValidCallback<File> {
    private final ViewerHudFactory factory;
    private final ModelViewer viewer;

    ViewerHudFileHandler(ViewerHudFactory factory, ModelViewer viewer) {
        this.factory = factory;
        this.viewer = viewer;
    }

    @Override
    public final void onValid(File file) {
        AssetManager assets = factory.module.getAssetManager();
        // The folder is added before the lookup below, which passes only the bare file name.
        // getAbsoluteFile keeps getParent from being null when the file was given without a
        // folder.
        assets.getTextureFinder().addFolder(file.getAbsoluteFile().getParent());
        Texture texture = assets.textures.use(file.getName());
        factory.module.getTextureHandle().onValid(texture);
    }

    @Override
    public final void onCancel() {
        factory.module.getTextureHandle().onCancel();
    }
}
