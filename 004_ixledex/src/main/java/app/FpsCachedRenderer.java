/*
 * Wraps a scene renderer and switches from live rendering to a cached snapshot once the frame rate
 * drops. While active, updateLowFps latches a low-FPS flag that turns the cache on. With the cache
 * off, render draws the delegate directly. With it on, render draws the scene once, copies the
 * framebuffer into an RGB texture, and on later frames draws that texture as a screen quad until
 * markDirty is called.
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

public final class FpsCachedRenderer implements ISceneViewRenderable {
	
	private ISceneViewRenderable delegate;
	private TextureID cacheTexture;
	private boolean active, cacheEnabled, cacheDirty, lowFps;

	public FpsCachedRenderer(ISceneViewRenderable delegate) {
		this.delegate = delegate;
	}
	
	/**
	 * lowFps is sticky: after any reading below 30 FPS the cache stays enabled until
	 * setActive(false) and the next call here.
	 */
	public final void updateLowFps(TimerSystem ts) {
		if (isActive()) {
			lowFps |= ts.getFPS() < 30;
			setCacheEnabled(isCacheEnabled() | lowFps);
			return;
		}

		lowFps = false;
		setCacheEnabled(false);
	}
	
	@Override
	public final void render(IGLApi api, SceneView sceneView) {
		// Live rendering marks the cache dirty, so the first frame after caching turns on renders
		// the scene again rather than showing a stale texture. If the delegate throws, the error
		// is logged and the frame is skipped.
		if (!isCacheEnabled()) {
			try {
				delegate.render(api, sceneView);
			} catch (Throwable e) {
				Log.printStack(e);
				return;
			}

			markDirty();
			return;
		}

		Viewport vp = sceneView.getViewport();
		int width = vp.width;
		int height = vp.height;
		IGL gl = api.getGL();
		
		// The texture is reallocated only when it is missing or smaller than the viewport, so a
		// shrinking viewport keeps the larger texture. Without non-power-of-two support, both
		// sizes pass through greaterPowerOfTwo.
		if (cacheTexture == null || cacheTexture.getWidth() < width || cacheTexture.getHeight() < height) {
			int cw = width;
			int ch = height;
			
			IGLApi ctx = api;
			IGL gl2 = ctx.getGL();
			TextureLoader txL = new TextureLoader();

			if (cacheTexture != null) {
				txL.unloadTexture(ctx, cacheTexture);
				cacheTexture = null;
			}

			if (!gl2.isSupported(GLApiExt.textureNpod)) {
				cw = MathFunc.greaterPowerOfTwo(width);
				ch = MathFunc.greaterPowerOfTwo(height);
			}

			TextureByte texture = new TextureByte(3, cw, ch, 1);
			texture.setChannelMode(TextureID.RgbMode.Rgb, TextureID.AlphaMode.No);

			cacheTexture = txL.loadTexture(ctx, texture, new TextureParam());
			
			markDirty();
		}

		int texWidth = cacheTexture.getWidth();
		int texHeight = cacheTexture.getHeight();

		if (isCacheDirty()) {
			// Render the scene once and copy the framebuffer into the cache texture
			try {
				delegate.render(api, sceneView);
			} catch (Throwable e) {
				Log.printStack(e);
				return;
			}
			
			cacheTexture.bind(gl);
			// Copies the whole texture area from the viewport origin, so this frame lands at
			// texture coordinates 0..u by 0..v.
			gl.glCopyTexImage2D(cacheTexture.target, 0, 6407, vp.x, vp.y, texWidth, texHeight, 0); // GL_RGB
			cacheTexture.unbind(gl);
			
			cacheDirty = false;
		} else {
			// Draw the cached frame as a screen-aligned quad
			float u = (float) width / texWidth;
			float v = (float) height / texHeight;
			
			ViewHelper.beginOrtho(api, vp);
			ShapeRenderer.renderShape(api, cacheTexture, 2, null,
					new IShapeRepresentation[] { new Quad(new Vec3(width, 0, 0), new Vec3(0, height, 0), new Vec2(u, v)) });
			ViewHelper.endOrtho(api);
		}
	}
	
	private void allocateTexture(IGLApi api, int width, int height) {
		IGL gl = api.getGL();
		TextureLoader txL = new TextureLoader();

		if (cacheTexture != null) {
			txL.unloadTexture(api, cacheTexture);
			cacheTexture = null;
		}

		if (!gl.isSupported(GLApiExt.textureNpod)) {
			width = MathFunc.greaterPowerOfTwo(width);
			height = MathFunc.greaterPowerOfTwo(height);
		}

		TextureByte texture = new TextureByte(3, width, height, 1);
		texture.setChannelMode(TextureID.RgbMode.Rgb, TextureID.AlphaMode.No);

		cacheTexture = txL.loadTexture(api, texture, new TextureParam());
	}
	
	private void setDelegate(ISceneViewRenderable delegate) {
		this.delegate = delegate;
	}
	
	private boolean isActive() {
		return active;
	}
	
	public final void setActive(boolean active) {
		this.active = active;
	}

	private boolean isCacheEnabled() {
		return cacheEnabled;
	}
	
	private void setCacheEnabled(boolean cacheEnabled) {
		this.cacheEnabled = cacheEnabled;
	}

	private boolean isCacheDirty() {
		return cacheDirty;
	}
	
	public final void markDirty() {
		cacheDirty = true;
	}
}
