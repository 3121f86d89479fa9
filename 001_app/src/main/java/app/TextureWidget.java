/*
 * Shows one texture as a sprite sized by a fit mode. setTexture keeps a use and release balance on
 * the held texture and rebuilds the sprite. layout computes size and position from the scene view
 * and the texture's GPU id, then resizes the sprite and the optional widget. destroy releases the
 * texture and drops the sprite.
 */
package app;

import ixledex.tool.plugin.ui.widget.ViewMode;
import com.ixledex.math.Size;
import com.ixledex.math.Vec3;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.scene.SceneView;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureID;
import com.ixledex.ui.Sprite;
import com.ixledex.ui.layout.Insets;
import com.ixledex.ui.widget.Widget;

import java.nio.file.Path;

public final class TextureWidget implements IDestroyable {
    private Texture texture;
    private Sprite sprite;
    private ViewMode fitMode = ViewMode.FitWithRatio;
    private int offsetX;
    private int offsetY;
    private final Size size = new Size();
    private final Vec3 position = new Vec3();

    private void loadTexture(
            AssetManager manager,
            Path file
    ) {
        // use obtains a reference and setTexture takes its own, so the release below leaves the
        // widget holding one.
        Texture texture = manager.textures.use(file.toFile().getPath());
        manager.readTexture(texture, null);
        setTexture(texture);
        texture.release();
    }

    private void setTexture(
            Texture value
    ) {
        // The same object returns early, so its count is not raised twice.
        if (texture == value) {
            return;
        }
        if (texture != null) {
            texture.release();
        }
        texture = value;
        if (texture != null) {
            texture.use();
        }
        sprite = value == null ? null : new Sprite(value, 1, 1, new Insets());
    }

    private void layout(
            SceneView sceneView,
            Widget widget
    ) {
        TextureID texId;
        // With no texture, or one not yet loaded on the GPU, size becomes 0 by 0 and the sprite
        // and widget keep their old sizes.
        if ((texId = texture != null ? texture.get() : null) == null) {
            size.set(0, 0);
            return;
        }
        fitMode.fit(sceneView, texId, size, position);
        sprite.resize(size.width, size.height);
        if (widget != null) {
            widget.setSize(size.width, size.height);
        }
    }

    @Override
    public final void destroy(
            IGLApi glApi
    ) {
        setTexture((Texture) null);
    }

    private boolean hasTexture() {
        // Also false when a texture is held but has no GPU id yet.
        return texture != null && texture.get() != null;
    }

    private Sprite getSprite() {
        return sprite;
    }

    private ixledex.tool.plugin.ui.widget.ViewMode getFitMode() {
        return fitMode;
    }

    private void setFitMode(ixledex.tool.plugin.ui.widget.ViewMode fitMode) {
        this.fitMode = fitMode;
    }

    private Size getSize() {
        return size;
    }

    private Vec3 getPosition() {
        return position;
    }
}
