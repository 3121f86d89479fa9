/*
 * Wraps another scene renderable and, once the frame rate is judged too low, replaces live drawing
 * with a cached image. updateFps decides when caching starts. From then on, render keeps a texture
 * at least the viewport's size, renders the wrapped renderable once and copies the frame buffer
 * into that texture. Later frames only draw the texture as a screen quad. Every live render marks
 * the cache dirty, so the first cached frame captures a fresh image.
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

public final class TextureCachedRenderer implements ISceneViewRenderable {

    private ISceneViewRenderable delegate;
    private TextureID texture;
    private boolean sampling;
    private boolean useCache;
    /**
     * Set after each live render and each reallocation; a dirty cache is refilled before it is
     * drawn.
     */
    private boolean dirty;
    private boolean slow;

    private TextureCachedRenderer(
            ISceneViewRenderable renderable
    ) {
        this.delegate = renderable;
    }

    // While sampling, switches to the cached texture once the frame rate drops below 30 FPS.
    private void updateFps(
            TimerSystem timerSystem
    ) {
        // Leaving sampling clears both flags, which is the way back to live rendering. While
        // sampling, caching latches on: 25 FPS followed by 60 FPS still keeps the cache.
        if (!sampling) {
            useCache = slow = false;
            return;
        }
        slow |= timerSystem.getFPS() < 30.0f;
        useCache |= slow;
    }

    @Override
    public final void render(IGLApi glApi,
            SceneView sceneView) {
        // Delegate exceptions are logged rather than thrown; on failure dirty is not set.
        if (!useCache) {
            try {
                delegate.render(glApi, sceneView);
                dirty = true;
            } catch (Throwable t) {
                Log.printStack(t);
            }
            return;
        }
        Viewport viewport = sceneView.getViewport();
        int w = viewport.width;
        int h = viewport.height;
        IGL gl = glApi.getGL();
        // Reallocates only when the viewport outgrows the texture; a shrinking viewport keeps the
        // larger texture.
        if (texture == null || texture.getWidth() < w || texture.getHeight() < h) {
            TextureLoader loader = new TextureLoader();
            if (texture != null) {
                loader.unloadTexture(glApi, texture);
                texture = null;
            }
            int nw = w, nh = h;
            // Without non-power-of-two support the sizes round up, so 800 by 600 becomes 1024 by
            // 1024.
            if (! gl.isSupported(GLApiExt.textureNpod)) {
                nw = MathFunc.greaterPowerOfTwo(w);
                nh = MathFunc.greaterPowerOfTwo(h);
            }
            TextureByte textureBuffer = new TextureByte(3, nw, nh, 1);
            textureBuffer.setChannelMode(TextureID.RgbMode.Rgb, TextureID.AlphaMode.No);
            texture = loader.loadTexture(glApi, textureBuffer, new TextureParam());
            dirty = true;
        }
        int tw = texture.getWidth();
        int th = texture.getHeight();
        // A capture frame shows the live render and copies a texture-sized block from the viewport
        // origin. If the delegate throws, nothing is copied and dirty stays set, so the next frame
        // retries.
        if (dirty) {
            // render once and copy the frame buffer into the cache texture
            try {
                delegate.render(glApi, sceneView);
            } catch (Throwable t) {
                Log.printStack(t);
                return;
            }
            texture.bind(gl);
            gl.glCopyTexImage2D(
                    texture.target, 0, 6407 /* GL_RGB */, viewport.x, viewport.y, tw, th, 0
            );
            texture.unbind(gl);
            dirty = false;
            return;
        }
        // The share of the texture the viewport fills, passed to the quad; 800 by 600 in a 1024 by
        // 1024 texture gives about 0.78 by 0.59.
        float sx = (float) w / tw;
        float sy = (float) h / th;
        ViewHelper.beginOrtho(glApi, viewport);
        ShapeRenderer.renderShape(glApi, texture, 2, null,
                new IShapeRepresentation[] {
                        new Quad(new Vec3(w, 0, 0), new Vec3(0, h, 0), new Vec2(sx, sy))
                });
        ViewHelper.endOrtho(glApi);
    }

    private void setDelegate(ISceneViewRenderable renderable) {
        this.delegate = renderable;
    }

    private boolean isSampling() {
        return sampling;
    }

    private void setSampling(boolean sampling) {
        this.sampling = sampling;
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

    private void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * Performs the same allocation as render, rounding to powers of two when needed, but does not
     * set dirty.
     */
    private void allocateTexture(IGLApi glApi, int w, int h) {
        IGL gl = glApi.getGL();
        TextureLoader loader = new TextureLoader();
        if (texture != null) {
            loader.unloadTexture(glApi, texture);
            texture = null;
        }
        int nw = w, nh = h;
        if (! gl.isSupported(GLApiExt.textureNpod)) {
            nw = MathFunc.greaterPowerOfTwo(w);
            nh = MathFunc.greaterPowerOfTwo(h);
        }
        TextureByte textureBuffer = new TextureByte(3, nw, nh, 1);
        textureBuffer.setChannelMode(TextureID.RgbMode.Rgb, TextureID.AlphaMode.No);
        texture = loader.loadTexture(glApi, textureBuffer, new TextureParam());
    }
}
