/*
 * Renders the water effect's offscreen passes (a mirrored reflection, a clipped refraction, two
 * depth passes and a plain camera view) into per-pass framebuffers whose color textures other code
 * reads through getTarget and getTexture. Each pass pairs a RenderPass record, which owns the
 * framebuffer, color target and pending state, with a PassSource that supplies its name, clear
 * color, camera matrices and draw flags. Callers request work with rebuildPass or resetPass, but
 * the change is only applied inside render or release. Those two need a current GL context, since
 * GL objects are created and destroyed there. One depth render buffer is created on first need and
 * shared by every framebuffer.
 */
package soldelio.water;

import com.ixledex.camera.View;
import com.ixledex.effects.soldelio.SoldeLio;
import com.ixledex.effects.soldelio.SoldeLioComponent;
import com.ixledex.effects.skyx.Utils;
import com.ixledex.effects.utils.ISurfaceRenderable;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Plane;
import com.ixledex.math.Size;
import com.ixledex.math.Vec3;
import com.ixledex.memory.LocalMemory;
import com.ixledex.memory.MemoryStack;
import com.ixledex.opengl.GLEnums;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.deferred.Framebuffer;
import com.ixledex.renderer.deferred.RenderTarget;
import com.ixledex.texture.TextureID;

import java.util.HashMap;
import java.util.Map;

public final class WaterRenderer {
    final SoldeLio soldelio;
    /**
     * Indexed by PassKind ordinal, so the enum's declaration order is also the order in which
     * render draws the passes.
     */
    private final RenderPass[] passes;
    /**
     * Set by the first rebuildPass and cleared by release; while false, the next rebuildPass
     * copies the water height into surfaceOrigin.
     */
    private boolean initialized;

    /**
     * Size override for the pass render targets.
     */
    public final Size sizeOverride = new Size(0, 0);

    /**
     * Water-surface origin.
     */
    final Vec3 surfaceOrigin;

    /**
     * Shared depth render buffer attached to every pass framebuffer.
     */
    private RenderTarget depthTarget;

    /**
     * Extra offset applied to the reflection plane when the camera is below it.
     */
    float clipMargin;

    public WaterRenderer(final SoldeLio soldelio) {
        this.soldelio = soldelio;
        this.clipMargin = 0.5f;
        this.surfaceOrigin = new Vec3();

        Map<PassKind, PassSource> sources = new HashMap<PassKind, PassSource>();
        sources.put(PassKind.Reflection, new ReflectionPass());
        sources.put(PassKind.Refraction, new RefractionPass());
        sources.put(PassKind.Depth, new DepthPass());
        sources.put(PassKind.DepthReflection, new DepthReflectionPass());
        sources.put(PassKind.UnderwaterOriginal, new SurfacePass());

        // Every pass starts with state 0, which is OK, and no framebuffer, so render skips each
        // pass until rebuildPass has been called for it.
        this.passes = new RenderPass[PassKind.values().length];
        for (PassKind kind : PassKind.values()) {
            RenderPass pass = new RenderPass(kind);
            // The map holds a source for each of the five PassKind values; a new enum constant
            // needs an entry here, or render would call methods on a null source once that pass is
            // rebuilt.
            pass.pass = sources.get(kind);
            passes[kind.ordinal()] = pass;
        }
    }

    /**
     * Destroy all resources used.
     */
    public final void release(final IGLApi api) {
        // Marking every pass RESET first makes the following updatePass calls destroy each
        // framebuffer and color target.
        resetAll();

        for (RenderPass pass : passes) {
            updatePass(api, pass);
        }

        // Destroyed after the framebuffers, which no longer hold it because updatePass detaches
        // the depth attachment before destroying them.
        if (depthTarget != null) {
            depthTarget.destroy(api);
            depthTarget = null;
        }

        // Lets the next rebuildPass re-read the water height into surfaceOrigin.
        initialized = false;
    }

    /**
     * Mark all passes as dirty.
     */
    public final void resetAll() {
        for (PassKind kind : PassKind.values()) {
            resetPass(kind);
        }
    }

    /**
     * Mark a pass as dirty.
     */
    public final void resetPass(final PassKind type) {
        // Only flags the pass; its resources are freed on the next render or release, which leaves
        // it with no framebuffer so render skips it.
        getPass(type).state = RenderState.RESET;
    }

    /**
     * Mark a pass as dirty and have it re-render.
     */
    public final void rebuildPass(final PassKind type) {
        // Only the first rebuild after construction or release seeds the origin, so a
        // setSurfaceOrigin call made before that is overwritten here.
        if (!initialized) {
            initialized = true;
            surfaceOrigin.set(0, soldelio.waterPosition.y, 0);
        }

        // The next render destroys any old targets and creates new ones from the current channels
        // and bitDepth, so format changes need a rebuild to take effect.
        getPass(type).state = RenderState.REBUILD;
    }

    /**
     * Format, data type and internal format for a pass, chosen from its
     * channel count (1 to 4) and bit depth (8, 16 or 32).
     * Anything else falls back to RGBA 32-bit floating point.
     */
    private Enum<?>[] formatsFor(final PassKind type) {
        // With the defaults (3 channels, 8 bits) this yields RGB, unsigned byte and a null
        // internal format; 3 channels at 16 bits yields RGB, float and RGB16f. The 16- and 32-bit
        // cases both pass float data, and only the internal format sets the precision.
        RenderPass pass = getPass(type);
        switch (pass.channels) {
            case 1:
                switch (pass.bitDepth) {
                    case 8: // unsigned-byte
                        return new Enum[]{GLEnums.Format.Luminance, GLEnums.DataType.UByte, null};

                    case 16: // half-float
                        return new Enum[]{GLEnums.Format.Luminance, GLEnums.DataType.Float, GLEnums.InternalFormat.L16f};

                    case 32: // floating
                        return new Enum[]{GLEnums.Format.Luminance, GLEnums.DataType.Float, GLEnums.InternalFormat.L32f};

                    default:
                        return new Enum[]{GLEnums.Format.RGBA, GLEnums.DataType.Float, GLEnums.InternalFormat.RGBA32f};
                }
            case 2:
                switch (pass.bitDepth) {
                    case 8: // unsigned-byte
                        return new Enum[]{GLEnums.Format.RG, GLEnums.DataType.UByte, null};

                    case 16: // half-float
                        return new Enum[]{GLEnums.Format.RG, GLEnums.DataType.Float, GLEnums.InternalFormat.RG16f};

                    case 32: // floating
                        return new Enum[]{GLEnums.Format.RG, GLEnums.DataType.Float, GLEnums.InternalFormat.RG32f};

                    default:
                        return new Enum[]{GLEnums.Format.RGBA, GLEnums.DataType.Float, GLEnums.InternalFormat.RGBA32f};
                }
            case 3:
                switch (pass.bitDepth) {
                    case 8: // unsigned-byte
                        return new Enum[]{GLEnums.Format.RGB, GLEnums.DataType.UByte, null};

                    case 16: // half-float
                        return new Enum[]{GLEnums.Format.RGB, GLEnums.DataType.Float, GLEnums.InternalFormat.RGB16f};

                    case 32: // floating
                        return new Enum[]{GLEnums.Format.RGB, GLEnums.DataType.Float, GLEnums.InternalFormat.RGB32f};

                    default:
                        return new Enum[]{GLEnums.Format.RGBA, GLEnums.DataType.Float, GLEnums.InternalFormat.RGBA32f};
                }
            case 4:
                switch (pass.bitDepth) {
                    case 8: // unsigned-byte
                        return new Enum[]{GLEnums.Format.RGBA, GLEnums.DataType.UByte, null};

                    case 16: // half-float
                        return new Enum[]{GLEnums.Format.RGBA, GLEnums.DataType.Float, GLEnums.InternalFormat.RGBA16f};

                    case 32: // floating
                        return new Enum[]{GLEnums.Format.RGBA, GLEnums.DataType.Float, GLEnums.InternalFormat.RGBA32f};

                    default:
                        return new Enum[]{GLEnums.Format.RGBA, GLEnums.DataType.Float, GLEnums.InternalFormat.RGBA32f};
                }
        }

        // Reached for a channel count outside 1 to 4, such as 5, since no outer case matches it.
        return new Enum[]{GLEnums.Format.RGBA, GLEnums.DataType.Float, GLEnums.InternalFormat.RGBA32f};
    }

    /**
     * Render the passes.
     */
    public final void render(final Renderer renderer, final View view, final ISurfaceRenderable target) {
        // Scratch storage from LocalMemory; its vec_1 receives each pass's clear color.
        LocalMemory memory = LocalMemory.get();
        ISurfaceRenderable sky = soldelio.sky;
        int width, height;
        if (sizeOverride.width == 0 || sizeOverride.height == 0) {
            // Use the size of the viewport.
            width = view.viewport.width;
            height = view.viewport.height;
        } else {
            // Use the size given by the user.
            width = sizeOverride.width;
            height = sizeOverride.height;
        }

        IGLApi api;
        IGL gl;
        GLc glc;
        MatrixStack mvmat;
        MatrixStack pmat;
        api = renderer.getCurrentContext();
        gl = api.getGL();
        glc = gl.getGLc();
        mvmat = glc.getModelview();
        pmat = glc.getProjection();
        // Both stacks are pushed once here and popped after the loop, so the per-pass set calls do
        // not carry over into rendering after this method.
        mvmat.push();
        pmat.push();
        for (RenderPass pass : passes) {
            // Pending resets and rebuilds are applied here, inside the GL context, before the pass
            // is drawn.
            updatePass(api, pass);
            Framebuffer fb = pass.framebuffer;
            // Null after construction, a reset or release, so only rebuilt passes draw.
            if (fb != null) {
                renderer.setDefaultStates();

                boolean filterBegan = false;
                // A new framebuffer has no attachments, so this runs once per rebuild; the single
                // depth buffer is created at the first such pass and then shared by all of them.
                if (fb.getRenderTarget(GLEnums.Attachment.Depth) == null) {
                    if (depthTarget == null) {
                        depthTarget = new RenderTarget(RenderTarget.Type.RenderBuffer, GLEnums.Format.Depth, GLEnums.DataType.UByte);
                    }

                    fb.attach(gl, depthTarget, GLEnums.Attachment.Depth);
                }

                // The color texture is attached only to a newly built framebuffer, and only then
                // is nearest filtering scheduled, for the Depth and UnderwaterOriginal passes;
                // other passes get no filter change here.
                if (fb.getRenderTarget(GLEnums.Attachment.Color0) == null) {
                    fb.attach(gl, pass.target, GLEnums.Attachment.Color0);
                    filterBegan = pass == getPass(PassKind.Depth)
                            || pass == getPass(PassKind.UnderwaterOriginal);
                }

                fb.init(gl, width, height);

                // init runs each frame with the size chosen above; if the framebuffer is then not
                // valid, the pass is skipped for this frame without clearing or drawing.
                if (fb.isValid(gl)) {
                    if (filterBegan) {
                        TextureID t = pass.target.getTexture();
                        t.bind(gl);
                        gl.glTexParameter(t.target, 10240, 9728); // GL_TEXTURE_MAG_FILTER, GL_NEAREST
                        gl.glTexParameter(t.target, 10241, 9728); // GL_TEXTURE_MIN_FILTER, GL_NEAREST
                        t.unbind(gl);
                    }

                    String passName = pass.pass.getName();
                    // Drawing the sky needs both the source's opt-in and a visible module; among
                    // the sources SurfacePass always opts in and DepthPass only when the frame is
                    // underwater.
                    boolean env = pass.pass.usesModuleVisibility() && soldelio.getModule().isVisible();
                    // The extra surface draw happens only for passes named "surface" whose source
                    // asks for it. The depth passes are named "SoldeLioDepth" and never take it.
                    boolean surface = target != null && pass.pass.needsSurfaceRender()
                            && "surface".equals(passName);
                    // Temporary matrices borrowed from MemoryStack; they are freed right after
                    // their values are copied into the GL matrix stacks, so computeMatrices must
                    // not keep references to them.
                    Mat4x4 mvMatrix = MemoryStack.useMat();
                    Mat4x4 pMatrix = MemoryStack.useMat();
                    pass.pass.computeMatrices(view, pMatrix, mvMatrix); // Here we define the PM and the MVM.
                    mvmat.set(mvMatrix);
                    pmat.set(pMatrix);
                    MemoryStack.freeMat(mvMatrix);
                    MemoryStack.freeMat(pMatrix);

                    // Both depth passes share the name "SoldeLioDepth", which is passed when setting
                    // the depth matrix uniform.
                    if (pass == getPass(PassKind.Depth) || pass == getPass(PassKind.DepthReflection)) {
                        // Update the depth matrix.
                        soldelio.uniforms.setSurfacePass(SoldeLioMaterialManager.MaterialType.MAT_DEPTH, passName);
                    }

                    fb.start(gl);
                    gl.glViewport(0, 0, fb.getWidth(), fb.getHeight());

                    Vec3 color = memory.vec_1;
                    // Depth sources clear to black and the others to the water color; alpha is
                    // always 1.
                    pass.pass.fillColor(color);
                    gl.glClearColor(color.x, color.y, color.z, 1.0f);
                    gl.glClear(16640); // GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT

                    if (target != null) {
                        // Within each framebuffer the order is the main renderable, then the sky,
                        // then the renderable's extra sky pass.
                        target.render(renderer, passName);
                    }

                    if (env) {
                        // Render environment (sky, etc.)
                        sky.render(renderer, passName);
                    }

                    if (surface) {
                        // Let the renderable draw its sky pass as well.
                        target.render(renderer, "SoldelioSky");
                    }

                    fb.end(gl);
                }
            }
        }

        mvmat.pop();
        pmat.pop();
    }

    /**
     * Apply a pending reset or rebuild to a pass and mark it as up to date.
     */
    private void updatePass(final IGLApi api, final RenderPass pass) {
        // RESET destroys, REBUILD destroys then recreates, OK does nothing; every call ends in OK,
        // so each request is applied once.
        IGL gl = api.getGL();
        // Destroy the framebuffer and its color target on reset or rebuild.
        if (pass.state == RenderState.RESET || pass.state == RenderState.REBUILD) {
            if (pass.framebuffer != null) {
                // The shared depth buffer is detached first so it is no longer attached to the
                // framebuffer being destroyed; it is destroyed only in release.
                pass.framebuffer.dettach(gl, GLEnums.Attachment.Depth);
                pass.framebuffer.destroy(api);
                pass.framebuffer = null;
            }

            if (pass.target != null) {
                pass.target.destroy(api);
                pass.target = null;
            }
        }

        // Rebuild render targets.
        if (pass.state == RenderState.REBUILD) {
            Enum<?>[] formats = formatsFor(pass.kind);
            // No size is given here; render attaches the texture and calls init with the frame's
            // width and height.
            pass.framebuffer = new Framebuffer();
            pass.target = new RenderTarget(RenderTarget.Type.Texture,
                    (GLEnums.Format) formats[0], (GLEnums.DataType) formats[1], (GLEnums.InternalFormat) formats[2]);
        }

        pass.state = RenderState.OK;
    }

    /**
     * Water surface position.
     */
    public final void setSurfaceOrigin(final Vec3 position) {
        // The y set here is overwritten by the first rebuildPass after construction or release.
        this.surfaceOrigin.set(position);
    }

    /**
     * Retrieve a specific render target.
     */
    public final RenderTarget getTarget(final PassKind type) {
        return getPass(type).target;
    }

    final TextureID getTexture(final PassKind type) {
        // Null before the pass's first rebuild and after a reset or release, because its target is
        // then null.
        RenderTarget rt = getTarget(type);
        if (rt != null) {
            return rt.getTexture();
        }
        return null;
    }

    /**
     * Retrieve a specific render pass.
     */
    public final RenderPass getPass(final PassKind type) {
        // Indexed by ordinal, matching the layout built in the constructor.
        return passes[type.ordinal()];
    }

    /**
     * Declaration order sets the array slots and render order: reflection and refraction are drawn
     * before the two depth passes and the plain surface view.
     */
    public enum PassKind {
        Reflection,
        Refraction,
        DepthReflection,
        Depth,
        UnderwaterOriginal
    }

    /**
     * Plain int codes stored in RenderPass.state; OK is 0, so a new pass starts with nothing
     * pending.
     */
    static final class RenderState {
        public static final int OK = 0;
        public static final int RESET = 1;
        public static final int REBUILD = 2;
    }

    public static final class RenderPass {
        final PassKind kind;
        /**
         * Number of channels (1 to 4).
         * The default is 3 (RGB).
         */
        public int channels;

        /**
         * Bit depth: 8 (unsigned byte), 16 or 32 (floating point).
         * The default is 8
         */
        int bitDepth;

        /**
         * Both null until the pass is rebuilt; updatePass creates and destroys them.
         */
        Framebuffer framebuffer;
        RenderTarget target;
        /**
         * Set once in the WaterRenderer constructor.
         */
        PassSource pass;
        /**
         * Holds one of the RenderState values.
         */
        int state;

        public RenderPass(final PassKind type) {
            this.channels = 3;
            this.bitDepth = 8;
            this.kind = type;
        }
    }

    /**
     * render hands getName to the renderables as the pass name, uses fillColor for the clear color
     * and computeMatrices for the camera matrices, and reads the two flags to decide the sky and
     * extra surface draws.
     */
    interface PassSource {
        String getName();

        void fillColor(Vec3 color);

        void computeMatrices(View view, Mat4x4 projectionMatrix, Mat4x4 modelviewMatrix);

        boolean usesModuleVisibility();

        boolean needsSurfaceRender();
    }

    /**
     * Source for UnderwaterOriginal: the unchanged camera view, cleared to the water color, with
     * the sky drawn when the module is visible.
     */
    final class SurfacePass implements PassSource {
        private WaterRenderer owner = WaterRenderer.this;

        @Override
        public String getName() { return "surface"; }

        @Override
        public void fillColor(final Vec3 color) {
            owner.soldelio.getWaterColor(color);
        }

        @Override
        public void computeMatrices(final View view, final Mat4x4 projectionMatrix, final Mat4x4 modelviewMatrix) {
            modelviewMatrix.set(view.modelview.getMatrix());
            projectionMatrix.set(view.projection.getPerspective().getMatrix());
        }

        @Override
        public boolean usesModuleVisibility() { return true; }

        @Override
        public boolean needsSurfaceRender() { return false; }
    }

    /**
     * Source for DepthReflection: depth drawn from the camera mirrored about the water plane,
     * cleared to black.
     */
    final class DepthReflectionPass implements PassSource {
        private WaterRenderer owner = WaterRenderer.this;
        private Plane plane;

        public DepthReflectionPass() {
            // Normal points down; once setD uses the origin, the plane value -y + h is zero at the
            // surface height h.
            plane = new Plane(0, -1, 0, 0);
        }

        @Override
        public String getName() { return "SoldeLioDepth"; }

        @Override
        public void fillColor(final Vec3 color) {
            color.setZero();
        }

        @Override
        public void computeMatrices(final View view, final Mat4x4 projectionMatrix, final Mat4x4 modelviewMatrix) {
            // Example: a surface at y = 10 and planes error 0.1 give a plane at y = 9.9; a camera
            // at y = 12 makes under true, so the oblique clip is skipped, while a camera at y = 9
            // applies it.
            Vec3 origin = owner.surfaceOrigin.clone();
            origin.y -= owner.soldelio.getPlanesError();
            Vec3 cameraPosition = Utils.getCameraPosition(new Vec3(), owner.soldelio.cameraMatrix);
            boolean under = cameraPosition.y > origin.y;
            Plane plane = this.plane.clone();
            plane.setD(plane.getD() - plane.getNormal().dot(origin));

            Utils.reflectView(modelviewMatrix, view, plane);
            projectionMatrix.set(view.projection.getPerspective().getMatrix());
            if (!under) {
                projectionMatrix.obliqueClipPlane(projectionMatrix, modelviewMatrix, plane);
            }
        }

        @Override
        public boolean usesModuleVisibility() { return false; }

        @Override
        public boolean needsSurfaceRender() { return false; }
    }

    /**
     * Source for Depth: the unmirrored camera view, cleared to black, with a clip plane at the
     * surface.
     */
    final class DepthPass implements PassSource {
        private WaterRenderer owner = WaterRenderer.this;
        private Plane plane;

        public DepthPass() {
            super();
            plane = new Plane(0, -1, 0, 0);
        }

        @Override
        public String getName() { return "SoldeLioDepth"; }

        @Override
        public void fillColor(final Vec3 color) { color.setZero(); }

        @Override
        public void computeMatrices(final View view, final Mat4x4 projectionMatrix, final Mat4x4 modelviewMatrix) {
            Vec3 origin = owner.surfaceOrigin.clone();
            // Clip plane at the water surface.
            Plane plane = this.plane.clone();

            boolean useObliqueClipping = false;
            Vec3 cameraPosition = Utils.getCameraPosition(new Vec3(), owner.soldelio.cameraMatrix);
            // Within the planes error of the water height, the plane stays at the surface with its
            // downward normal and no oblique clip. Beyond it, underwater flips the normal upward
            // and lowers the plane by the error, still without clipping, while above water raises
            // it by the error and clips. The distance test uses soldelio.waterPosition, while the
            // plane is built from surfaceOrigin.
            if (MathFunc.abs(owner.soldelio.waterPosition.y - cameraPosition.y) > owner.soldelio.getPlanesError()) {
                if (owner.soldelio._isCurrentFrameUnderwater()) {
                    plane.getNormal().multiply(-1);
                    origin.y -= owner.soldelio.getPlanesError();

                } else {
                    origin.y += owner.soldelio.getPlanesError();
                    useObliqueClipping = true;
                }
            }

            // Example: origin y = 10.1 with normal (0, -1, 0) gives d = 10.1, so the plane value
            // is -y + 10.1.
            plane.setD(plane.getD() - plane.getNormal().dot(origin));

            modelviewMatrix.set(view.modelview.getMatrix());
            projectionMatrix.set(view.projection.getPerspective().getMatrix());
            if (useObliqueClipping) {
                projectionMatrix.obliqueClipPlane(projectionMatrix, modelviewMatrix, plane);
            }
        }

        @Override
        public boolean usesModuleVisibility() {
            if (owner.soldelio._isCurrentFrameUnderwater()) {
                return true;
            }
            return false;
        }

        @Override
        public boolean needsSurfaceRender() { return false; }
    }

    /**
     * Source for Refraction: the unmirrored view with a water clip plane, cleared to the water
     * color; it is named surface and asks for the extra sky draw when underwater.
     */
    final class RefractionPass implements PassSource {
        private WaterRenderer owner = WaterRenderer.this;
        private Plane plane;

        public RefractionPass() {
            plane = new Plane(0, -1, 0, 0);
        }

        @Override
        public String getName() { return "surface"; }

        @Override
        public void fillColor(final Vec3 color) {
            owner.soldelio.getWaterColor(color);
        }

        @Override
        public void computeMatrices(final View view, final Mat4x4 projectionMatrix, final Mat4x4 modelviewMatrix) {
            Vec3 origin = owner.surfaceOrigin.clone();
            Plane plane = this.plane.clone();

            boolean useObliqueClipping = false;
            Vec3 cameraPosition = Utils.getCameraPosition(new Vec3(), owner.soldelio.cameraMatrix);
            // Unlike DepthPass, once the camera is farther than the planes error from the water,
            // the oblique clip is applied in both cases. The plane is lowered by the error when
            // underwater and raised by it otherwise.
            if (MathFunc.abs(owner.soldelio.waterPosition.y - cameraPosition.y) > owner.soldelio.getPlanesError()) {
                if (owner.soldelio._isCurrentFrameUnderwater()) {
                    plane.getNormal().multiply(-1);
                    origin.y -= owner.soldelio.getPlanesError();

                } else {
                    origin.y += owner.soldelio.getPlanesError();
                }

                useObliqueClipping = true;
            }

            plane.setD(plane.getD() - plane.getNormal().dot(origin));

            modelviewMatrix.set(view.modelview.getMatrix());
            projectionMatrix.set(view.projection.getPerspective().getMatrix());
            if (useObliqueClipping) {
                projectionMatrix.obliqueClipPlane(projectionMatrix, modelviewMatrix, plane);
            }
        }

        @Override
        public boolean usesModuleVisibility() { return false; }

        @Override
        public boolean needsSurfaceRender() { return owner.soldelio._isCurrentFrameUnderwater(); }
    }

    /**
     * Source for Reflection: the view mirrored about the surface, cleared to the water color, with
     * the extra sky draw when above water.
     */
    final class ReflectionPass implements PassSource {
        private WaterRenderer owner = WaterRenderer.this;
        private Plane plane;

        public ReflectionPass() {
            // Upward normal, so after setD the plane value is y - h.
            plane = new Plane(0, 1, 0, 0);
        }

        @Override
        public String getName() { return "surface"; }

        @Override
        public void fillColor(final Vec3 color) {
            owner.soldelio.getWaterColor(color);
        }

        @Override
        public void computeMatrices(final View view, final Mat4x4 projectionMatrix, final Mat4x4 modelviewMatrix) {
            boolean underwater = owner.soldelio._isCurrentFrameUnderwater();

            // NOTE: here we use oblique clipping, so I use the camera position to determine
            // if a compensation is needed or not (to avoid oblique clipping to fail).
            Vec3 origin = owner.surfaceOrigin.clone();
            // The plane is moved off the surface by the planes error, down when underwater and up
            // otherwise.
            if (underwater) {
                origin.y -= owner.soldelio.getPlanesError();
            } else {
                origin.y += owner.soldelio.getPlanesError();
            }

            boolean useObliqueClipping = false;
            float camY = Utils.getCameraPosition(new Vec3(), owner.soldelio.cameraMatrix).y;
            float originY = origin.y;
            // Setting this flag true skips the oblique clip; that happens only when underwater
            // with the camera above the shifted origin.
            if (underwater && camY > originY) {
                useObliqueClipping = true;

            } else if (!underwater && camY < originY) {
                // Example: surface 10 and error 0.1 give origin 10.1; a camera at 10.05 gives
                // offset 10.1 - 10.05 + 0.5 = 0.55, moving the origin to 9.55, which always ends
                // clipMargin below the camera.
                float offset = originY - camY + owner.clipMargin;
                origin.y -= offset;
            }

            Plane plane = this.plane.clone();
            // The normal flips only when the frame is underwater and the UNDERWATER component is
            // enabled; otherwise the plane keeps its upward normal even underwater.
            if (underwater && owner.soldelio.isComponent(SoldeLioComponent.UNDERWATER)) {
                plane.getNormal().multiply(-1);
            }

            plane.setD(plane.getD() - plane.getNormal().dot(origin));

            Utils.reflectView(modelviewMatrix, view, plane);
            projectionMatrix.set(view.projection.getPerspective().getMatrix());
            if (!useObliqueClipping) {
                projectionMatrix.obliqueClipPlane(projectionMatrix, modelviewMatrix, plane);
            }
        }

        @Override
        public boolean usesModuleVisibility() { return false; }

        @Override
        public boolean needsSurfaceRender() { return !owner.soldelio._isCurrentFrameUnderwater(); }
    }
}
