/*
 * Shows a texture as a sprite sized to a scene view. loadTexture looks the texture up by path in
 * the asset manager, reads its data and hands it to setTexture, which pairs use() with release()
 * so the preview holds one reference. It then releases the lookup's reference. updateLayout
 * computes size and offset with the fit mode, then resizes the sprite and optionally the widget.
 * destroy drops the texture.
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

public final class TexturePreview implements IDestroyable {

	private Texture texture;

	private Sprite sprite;

	private ViewMode fitMode = ViewMode.FitWithRatio;

	private int width;
	private int height;

	private final Size size = new Size();
	private final Vec3 offset = new Vec3();

	private void loadTexture(AssetManager manager, Path path) {
		Texture texture = manager.textures.use(path.toFile().getPath());
		/**
		 * Read the texture data.
		 */
		manager.readTexture(texture, null);
		/**
		 * Set and configure.
		 */
		setTexture(texture);
		/**
		 * The preview holds its own reference.
		 */
		texture.release();
	}

	private void setTexture(Texture texture) {
		// Returning early for the same texture avoids taking a second use() reference.
		if (this.texture == texture) {
			return;
		}
		if (this.texture != null) {
			this.texture.release();
		}
		this.texture = texture;
		if (this.texture != null) {
			this.texture.use();
		}
		// The sprite starts at 1x1 and is sized later by updateLayout.
		sprite = ((texture == null) ? null : new Sprite(texture, 1, 1, new Insets()));
	}

	private void updateLayout(SceneView view, Widget widget) {
		TextureID data = (texture != null) ? texture.get() : null;
		// With no texture, or no data loaded yet, the size is zeroed and the sprite is left as it
		// was.
		if (data == null) {
			size.set(0, 0);
			return;
		}
		fitMode.fit(view, data, 0, 0, size, offset);
		sprite.resize(size.width, size.height);
		if (widget != null) {
			widget.setSize(size.width, size.height);
		}
	}

	/**
	 * Releases the current texture.
	 */
	@Override
	public void destroy(IGLApi api) {
		setTexture((Texture) null);
	}

	private boolean hasTexture() {
		return ((texture != null) && (texture.get() != null));
	}

	private Sprite getSprite() {
		return sprite;
	}

	private ViewMode getFitMode() {
		return fitMode;
	}

	private void setFitMode(ViewMode fitMode) {
		this.fitMode = fitMode;
	}

	private Size getSize() {
		return size;
	}

	private Vec3 getOffset() {
		return offset;
	}

}
