/*
 * Gives extensions lookups into the open project's assets by handing each call to the editor.
 * Asset names come from the active world's asset store. Model, motion and texture lookups by
 * sub-path go to the editor's findModel, findSpline and findShaderAsset. The editor reference is
 * the only state kept.
 */
package app;

import ixledex.editor.BonzaiEditor;

import com.ixledex.model.asset.AssetManager;

public final class AssetFacade {

    private final BonzaiEditor editor;

    AssetFacade(BonzaiEditor editor) {
        this.editor = editor;
    }

    public final String[] getAssetNames() {
        return editor.getActiveWorld().getAssetStore().listAssetNames();
    }

    public final AssetManager getAssetManager() {
        return editor.getAssets2();
    }

    public final ModelAsset2 findModel(String subPath) {
        return editor.findModel(subPath);
    }

    public final BaseMotionAsset findMotion(String subPath) {
        return editor.findSpline(subPath);
    }

    public final TextureAsset findTexture(String subPath) {
        return editor.findShaderAsset(subPath);
    }

    private String translatePath(String subPath) {
        return AssetRepository.toDirPath(subPath);
    }
}
