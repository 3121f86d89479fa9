package ixledex.tool.plugin.ui.widget;

import com.ixledex.camera.Viewport;
import com.ixledex.math.Size;
import com.ixledex.math.Vec3;
import com.ixledex.scene.SceneView;
import com.ixledex.texture.TextureID;

/**
 * How a texture view fits its picture: stretched to the view, fitted keeping its ratio, or at its
 * real size in pixels.
 */
public enum ViewMode {
	Fit,
	FitWithRatio,
	RealSize;

	/**
	 * Gives the size the texture is drawn at in the view and the position of its lower-left corner:
	 * centred in the view, then moved by the scroll offset.
	 */
	public final void fit(SceneView view, TextureID texture, int offsetX, int offsetY, Size size, Vec3 position) {
		final Viewport viewport = view.getViewport();
		final int viewWidth = viewport.width, viewHeight = viewport.height;
		// A null texture counts as 0x0, so RealSize then gives a zero size.
		final int textureWidth = texture == null ? 0 : texture.getWidth();
		final int textureHeight = texture == null ? 0 : texture.getHeight();
		switch (this) {
			case Fit:
				size.set(viewWidth, viewHeight);
				break;
			case FitWithRatio:
				// A null or empty texture fills the view, which avoids dividing by zero.
				if (textureWidth <= 0 || textureHeight <= 0) size.set(viewWidth, viewHeight);
				else {
					// Example: an 800x600 view and a 400x100 texture give scale min(2, 6) = 2, so
					// the size is 800x200. The corner is then at (0, 200).
					final float scale = Math.min((float) viewWidth / textureWidth, (float) viewHeight / textureHeight);
					size.set(Math.round(textureWidth * scale), Math.round(textureHeight * scale));
				}
				break;
			case RealSize:
				size.set(textureWidth, textureHeight);
				break;
		}
		// Integer division. A size larger than the view gives a negative corner: RealSize 1024
		// wide in an 800 view gives x = -112.
		position.set((viewWidth - size.width) / 2 + offsetX, (viewHeight - size.height) / 2 + offsetY, 0);
	}

	/** fit with no scroll offset (centred). */
	public final void fit(SceneView view, TextureID texture, Size size, Vec3 position) {
		fit(view, texture, 0, 0, size, position);
	}

	/** The same as fit (the name the texture editor's preview uses). */
	public final void computeLayout(SceneView view, TextureID texture, int offsetX, int offsetY, Size size, Vec3 position) {
		fit(view, texture, offsetX, offsetY, size, position);
	}
}
