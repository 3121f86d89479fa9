/*
 * Turns a picked texture asset into a texture result: onValid calls use() on the asset's texture
 * before passing it to the wrapped callback, and a cancel is only forwarded.
 */
package ixledex.editor;

import app.TextureAsset;
import app.ValidCallback;

import com.ixledex.texture.Texture;

final class ApplyTextureCallback implements ValidCallback {
    private ValidCallback callback;

    @SuppressWarnings("unused")
    private ProjectActions actions;

    ApplyTextureCallback(ProjectActions actions, ValidCallback callback) {
        this.actions = actions;
        this.callback = callback;
    }

    @Override
    public void onValid(Object value) {
        var asset = (TextureAsset) value;

        Texture texture;
        (texture = asset.getTexture()).use();
        callback.onValid(texture);
    }

    @Override
    public void onCancel() {
        callback.onCancel();
    }
}
