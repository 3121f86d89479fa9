/*
 * Wraps a renderable. Without caching it draws the delegate every frame. With caching it draws the
 * delegate once, copies the viewport into an RGB texture, and on later frames draws that texture
 * as a screen quad until markDirty. updateLowFps, fed by a timer, switches caching on once the
 * rate falls below 30 while active and keeps it on until deactivation.
 */
package app;

import com.ixledex.camera.Viewport;
import com.ixledex.io.log.Log;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.ViewHelper;
import com.ixledex.renderer.shape.ShapeRenderer;
import com.ixledex.scene.ISceneViewRenderable;
import com.ixledex.scene.SceneView;
import com.ixledex.shape.IShapeRepresentation;
import com.ixledex.shape.geometry.Quad;
import com.ixledex.texture.TextureID;
import com.ixledex.texture.TextureLoader;
import com.ixledex.texture.TextureParam;
import com.ixledex.texture.format.TextureByte;
import com.ixledex.util.TimerSystem;

/**
 * Renders a delegate and, while caching is in use, copies the frame into a
 * texture that is drawn instead of the delegate until it is marked dirty.
 * <p>
 * Caching turns on once the frame rate drops below 30 while active.
 */
public final class FrameCacheRenderer implements ISceneViewRenderable {

	private ISceneViewRenderable delegate;

	private TextureID texture;

	private boolean active;
	private boolean useCache;

	private boolean dirty;

	private boolean lowFps;

	public FrameCacheRenderer(ISceneViewRenderable delegate) {
		setDelegate(delegate);
	}

	public void updateLowFps(TimerSystem timer) {
		if (isActive()) {
			// Latching: a single reading of 25 fps sets lowFps, and a later 60 fps does not clear
			// it; only an inactive call resets it.
			lowFps |= timer.getFPS() < 30.0f;
			setUseCache(useCache |= lowFps);
		} else {
			lowFps = false;
			setUseCache(lowFps);
		}
	}

	@Override
	@SuppressWarnings("null")
	public void render(IGLApi api, SceneView view) {

		if (!useCache) {
			try {
				delegate.render(api, view);
				// Each uncached frame marks dirty, so switching to the cache captures a fresh
				// frame instead of showing a stale texture.
				markDirty();
			} catch (Throwable throwable) {
				Log.printStack(throwable);
			}
			return;
		}

		Viewport viewport = view.getViewport();

		int width = viewport.width;
		int height = viewport.height;

		IGL gl = api.getGL();

		// The texture only grows: it is rebuilt when smaller than the viewport in either
		// dimension, and a smaller viewport reuses the larger texture.
		if ((texture == null) || (texture.getWidth() < width) || (texture.getHeight() < height)) {
			recreateTexture(api, width, height);
			markDirty();
		}

		width = texture.getWidth();
		height = texture.getHeight();

		// On a dirty frame the delegate draws to the screen, then the frame is copied; if it
		// throws, dirty stays set and the next frame retries.
		if (isDirty()) {
			try {
				delegate.render(api, view);
			} catch (Throwable throwable) {
				Log.printStack(throwable);
				return;
			}
			texture.bind(gl);
			// 6407 = GL_RGB
			gl.glCopyTexImage2D(texture.target, 0, 6407, viewport.x, viewport.y, width, height, 0);
			texture.unbind(gl);
			dirty = false;
			return;
		}

		// The fraction of the texture the viewport fills: an 800x600 viewport in a 1024x1024
		// texture gives u1 0.78125 and v1 0.5859375.
		float u1 = viewport.width / (float) width;
		float v1 = viewport.height / (float) height;

		ViewHelper.beginOrtho(api, viewport);
		ShapeRenderer.renderShape(api, texture, 2, null, new IShapeRepresentation[] { new Quad(new Vec3(viewport.width, 0, 0), new Vec3(0, viewport.height, 0), new Vec2(u1, v1)) });
		ViewHelper.endOrtho(api);
	}

	private void recreateTexture(IGLApi api, int width, int height) {
		IGL gl = api.getGL();
		TextureLoader texLoader = new TextureLoader();
		if (texture != null) {
			texLoader.unloadTexture(api, texture);
			texture = null;
		}
		if (!gl.isSupported(GLApiExt.textureNpod)) {
			// Without non-power-of-two support, both sizes are rounded with
			// MathFunc.greaterPowerOfTwo.
			width = MathFunc.greaterPowerOfTwo(width);
			height = MathFunc.greaterPowerOfTwo(height);
		}
		// Three channels to match the GL_RGB format used by the copy.
		TextureByte data = new TextureByte(3, width, height, 1);
		data.setChannelMode(TextureID.RgbMode.Rgb, TextureID.AlphaMode.No);
		texture = texLoader.loadTexture(api, data, new TextureParam());
	}

	private void setDelegate(ISceneViewRenderable delegate) {
		this.delegate = delegate;
	}

	private boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	private boolean isUseCache() {
		return useCache;
	}

	private void setUseCache(boolean useCache) {
		this.useCache = useCache;
	}

	private boolean isDirty() {
		return dirty;
	}

	public void markDirty() {
		this.dirty = true;
	}
}
