/*
 * Draws one animated shape per frame from static state that carries over between calls. Each
 * render call applies a narrow near/far range to the physical projection, pushes a modelview
 * matrix spun about Y, fills the shared Batch for the current ShapeMode and flushes it. The four
 * modes form a loop of morphs that join end to end: the cube's top face shrinks to a point, the
 * cone's square base rounds into a circle of radius DIAGONAL_RADIUS, the prism's apex widens into
 * a full circle, and the sheet's rings square off back into the cube. setMode restarts a per-mode
 * timer that drives progress from 0 to 1, and each completed loop may flip the polygon mode.
 */
package app;

import com.ixledex.camera.PerspectiveProjection;
import com.ixledex.math.Color4b;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec3;
import com.ixledex.memory.MemoryStack;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.BatchUtil;
import com.ixledex.renderer.Renderer;
import com.ixledex.scene.SceneView;

/**
 * Renders a slowly rotating shape that morphs in turn through Cube, Cone, Prism, Sheet and
 * back. Every few cycles the polygon mode toggles between filled and wireframe.
 */
public final class EmptySceneRenderer {

  /** Current shape; switched by {@link #setMode(int)} when its animation has ended. */
  private static int mode = ShapeMode.CUBE;

  /**
   * Number of ring points for the round shapes; the literal 18 in the angle formula equals 360 /
   * SEGMENTS, so both must change together or the ring will not close.
   */
  private static final int SEGMENTS = 20;

  private static final float UNIT_SCALE = 1f;
  /**
   * Distance from the centre to a corner of the square with half-width UNIT_SCALE, about 1.414, so
   * the circle used by the round shapes passes through the square's corners.
   */
  private static final float DIAGONAL_RADIUS = UNIT_SCALE * MathFunc.sqrt(2);
  /**
   * Z offset of the shape in the modelview, placing its centre 7.5 units along negative Z.
   */
  private static final float CAMERA_DISTANCE = -7.5f;

  /**
   * With the shape centred 7.5 units away, the range 5.5 to 9.5 spans 2 units on each side of it,
   * enough for the cube corners at about 1.73 from the centre.
   */
  private static float NEAR_PLANE = 5.5f;
  private static float FAR_PLANE = 9.5f;

  /**
   * Rotation about Y in degrees; it keeps growing and is never wrapped.
   */
  private static float spinAngle;

  // Top and bottom vertex colours
  private static final Color4b TOP_COLOR = new Color4b().set(
      (byte) 82, (byte) -62, (byte) 52, (byte) -1);
  private static final Color4b BOTTOM_COLOR = new Color4b().set(
      (byte) 6, (byte) 20, (byte) 0, (byte) -1);

  /**
   * Length of one morph; progress reaches 1 here, and SHEET waits twice this long.
   */
  private static final int DURATION_MS = 3000;
  /**
   * -1 means the timer has not started; the next frame stores the clock, so a new mode begins at
   * progress 0.
   */
  private static long startTime = -1L;
  private static long elapsedMs;
  /**
   * Fraction 0 to 1 of the current morph, clamped at 1 so a shape holds its end pose until the
   * mode switches.
   */
  private static float progress;

  /**
   * Polygon mode used for the shape; it can change only at the end of a SHEET phase.
   */
  private static int polygonMode = IGL.GL_FILL;
  /**
   * When set, flushBatch draws a line pass over filled shapes.
   */
  private static boolean wireframeOverlay;

  /**
   * Plain int ids; the loop runs CUBE, CONE, PRISM, SHEET and back to CUBE.
   */
  static final class ShapeMode {
    public static final int CUBE = 1;
    public static final int CONE = 2;
    public static final int PRISM = 3;
    public static final int SHEET = 4;
  }

  /**
   * Called once per frame; frameDeltaMs only drives the spin, while the morph timers read the wall
   * clock.
   */
  public static void render(IGLApi api, SceneView sv, long frameDeltaMs) {

    IGL gl = api.getGL();
    MatrixStack transformation = gl.getGLc().getModelview();

		// Update near and far plane
		PerspectiveProjection logProjPersp = sv.getProjection().getPerspective();
		// Null means the logical value already matched and needs no restore; the boxed Float holds
		// the old value only when it was overwritten.
		Float logZNearOld = null;
    Float logZFarOld = null;
    // Only differing values are overwritten, and both are put back after the physical projection
    // is rebuilt, so other code still sees its own logical near and far.
    if (logProjPersp.getZNear() != NEAR_PLANE) {
      logZNearOld = logProjPersp.getZNear();
      logProjPersp.setZNear(NEAR_PLANE);
    }
    if (logProjPersp.getZFar() != FAR_PLANE) {
      logZFarOld = logProjPersp.getZFar();
      logProjPersp.setZFar(FAR_PLANE);
    }

		// Trigger refresh of physical projection
		sv.getView().setProjection(gl);

		// Restore original values
    if (logZNearOld != null) logProjPersp.setZNear(logZNearOld);
    if (logZFarOld != null) logProjPersp.setZFar(logZFarOld);

    // Pooled scratch vector, returned as soon as the translation is set; the push here must be
    // matched by the pop at the end of render.
    Vec3 v3 = MemoryStack.useVec3();
    Mat4x4 m4 = transformation.push();
    m4.setTranslationWorld(v3.set(0, 0, CAMERA_DISTANCE));
    m4.setAxisAngle(Vec3.AXIS_Y, MathFunc.toRadians(spinAngle));
    MemoryStack.freeVec3(v3);
    // Set before drawing; the overlay pass in flushBatch may switch to line mode, and the reset at
    // the end leaves GL_FILL for later drawing.
    gl.glPolygonMode(IGL.GL_FRONT_AND_BACK, polygonMode);
    // One full turn takes 7500 ms; a 16 ms frame adds 0.768 degrees.
    spinAngle += 360.0f * frameDeltaMs / 7500.0f;

    if (startTime == -1L) {
      startTime = System.currentTimeMillis();
    }
    // Wall-clock time, so the first frame after setMode sees about 0 ms.
    elapsedMs = System.currentTimeMillis() - startTime;
    // Example: 1500 ms gives 0.5; 4000 ms gives 1 after clamping.
    progress = MathFunc.min(elapsedMs / (float) DURATION_MS, 1);

    switch (mode) {
      case ShapeMode.CUBE: {
        // set to cone and wait for next frame
        if (elapsedMs >= DURATION_MS) {
          setMode(ShapeMode.CONE);
        }

        BatchUtil b = BatchUtil.get();
        Batch batch = Renderer.get().getBatch();
        // Eight vertices and eight triangles of three indices each.
        batch.reserve(8, 24, Batch.PolygonType.TRIANGLES);
        batch.alloc(false, false, true);
        // Top half-width: 1 at progress 0, 0.5 at 1500 ms, 0 at the end, where the four top
        // vertices meet at (0, 1, 0) and form the pyramid CONE starts from.
        float s = UNIT_SCALE * (1 - progress);
        batch.putVertex(b.pos(-s, 1, s), null, null, b.c(TOP_COLOR));
        batch.putVertex(b.pos(-1, -1, 1), null, null, b.c(BOTTOM_COLOR));
        batch.putVertex(b.pos(s, 1, s), null, null, b.c(TOP_COLOR));
        batch.putVertex(b.pos(1, -1, 1), null, null, b.c(BOTTOM_COLOR));
        batch.putVertex(b.pos(s, 1, -s), null, null, b.c(TOP_COLOR));
        batch.putVertex(b.pos(1, -1, -1), null, null, b.c(BOTTOM_COLOR));
        batch.putVertex(b.pos(-s, 1, -s), null, null, b.c(TOP_COLOR));
        batch.putVertex(b.pos(-1, -1, -1), null, null, b.c(BOTTOM_COLOR));
        // Each triangle takes three consecutive vertices with wraparound, e.g. i = 7 gives 7, 0,
        // 1, so the eight triangles close the four side faces.
        for (int i = 0; i < 8; i++) batch.putTriangle(i, (i + 1) % 8, (i + 2) % 8);
        flushBatch(api, batch);
      } break;

      case ShapeMode.CONE: {
        if (elapsedMs >= DURATION_MS) {
          setMode(ShapeMode.PRISM);
        }

        BatchUtil b = BatchUtil.get();
        Batch batch = Renderer.get().getBatch();
        // Apex, 20 ring points and a repeat of the first ring point make 22 vertices.
        batch.reserve(SEGMENTS + 2, 3 * SEGMENTS, Batch.PolygonType.TRIANGLES);
        batch.alloc(false, false, true);
        // The apex goes first as the fan's shared centre.
        batch.putVertex(b.pos(0, 1, 0), null, null, b.c(TOP_COLOR));

        float px = 0f;
        float pz = 0f;
        for (int i = 0; i < SEGMENTS; i++) {
          // Angles run from 45 to 387 degrees; 387 lies past the 315 bound and takes the cosine
          // branch, like 27 degrees.
          float rad = MathFunc.toRadians(45 + 18 * i);
          float rr;
          // bounds are 45, 135, 225 and 315 degrees in radians
          if (rad <= 0.7853982f || (rad >= 2.3561945f && rad <= 3.926991f) || rad >= 5.4977875f) {
            // Distance from the centre to the unit square's edge along this angle: near the x-axis
            // the side x = ±1 is hit, so 1/|cos|; 45 degrees gives 1.414, and 63 degrees takes the
            // sine branch and gives about 1.122.
            rr = MathFunc.abs(1 / MathFunc.cos(rad));
          } else {
            rr = MathFunc.abs(1 / MathFunc.sin(rad));
          }
          // Blends from the square outline at progress 0 to the circle at 1; at 45 degrees both
          // are 1.414, so corner points stay in place.
          rr = rr + (DIAGONAL_RADIUS - rr) * progress;
          // The first ring point is kept so the fan can be closed with it.
          if (i == 0) {
            px = rr * MathFunc.cos(rad);
            pz = rr * MathFunc.sin(rad);
            batch.putVertex(b.pos(px, -1, pz), null, null, b.c(BOTTOM_COLOR));
          } else {
            batch
                .putVertex(b.pos(rr * MathFunc.cos(rad), -1, rr * MathFunc.sin(rad)), null, null,
                    b.c(BOTTOM_COLOR));
          }
        }
        // Repeats the first ring point so the last fan triangle joins back to the start.
        batch.putVertex(b.pos(px, -1, pz), null, null, b.c(BOTTOM_COLOR));
        batch.putTriangleFan();
        flushBatch(api, batch);
      } break;

      case ShapeMode.PRISM: {
        float TARGET_RADIUS = DIAGONAL_RADIUS;
        // Top ring radius grows from 0, the cone's apex, to DIAGONAL_RADIUS while the bottom ring
        // is already full size, turning the cone into a cylinder.
        float rt = TARGET_RADIUS * progress;

        if (elapsedMs >= DURATION_MS) {
          setMode(ShapeMode.SHEET);
        }

        BatchUtil b = BatchUtil.get();
        Batch batch = Renderer.get().getBatch();
        // 20 top/bottom pairs plus one closing pair make 42 vertices.
        batch.reserve(2 + 2 * SEGMENTS, 3 * 2 * SEGMENTS, Batch.PolygonType.TRIANGLES);
        batch.alloc(false, false, true);

        for (int i = 0; i < SEGMENTS; i++) {
          float rad = MathFunc.toRadians(45 + 18 * i);
          // top ring
          batch.putVertex(b.pos(rt * MathFunc.cos(rad), 1, rt * MathFunc.sin(rad)), null, null, b.c(TOP_COLOR));
          // bottom ring
          batch.putVertex(b.pos(TARGET_RADIUS * MathFunc.cos(rad), -1, TARGET_RADIUS * MathFunc.sin(rad)), null, null, b.c(BOTTOM_COLOR));
        }
        // repeat the first top and bottom vertex to close the strip
        float rad = 0.7853982f;
        // Same position as the i = 0 pair, since 0.7853982f is 45 degrees.
        batch.putVertex(b.pos(rt * MathFunc.cos(rad), 1, rt * MathFunc.sin(rad)), null, null,
            b.c(TOP_COLOR));
        batch.putVertex(b.pos(TARGET_RADIUS * MathFunc.cos(rad), -1, TARGET_RADIUS * MathFunc.sin(rad)),
            null, null, b.c(BOTTOM_COLOR));
        // Pairs alternate top and bottom, so each run of three consecutive vertices forms one
        // triangle of the side wall.
        batch.putTriangleStrip();
        flushBatch(api, batch);
      } break;

      case ShapeMode.SHEET: {
        // SHEET lasts 6000 ms: 3000 ms of morphing, then the squared-off shape holds at progress 1
        // for another 3000 ms before the loop restarts.
        if (elapsedMs >= DURATION_MS * 2) {
          // While AppContext.wireframeLocked is set the polygon mode stays, but the loop still
          // restarts.
          if (!AppContext.wireframeLocked) {
            if (polygonMode == IGL.GL_FILL) {
              polygonMode = IGL.GL_LINE;
              // The overlay flips only on fill-to-line, so from fill without overlay the loops
              // show fill, line, fill with overlay, line, then repeat.
              wireframeOverlay = !wireframeOverlay;
            } else {
              polygonMode = IGL.GL_FILL;
            }
          }
          setMode(ShapeMode.CUBE);
        }

        BatchUtil b = BatchUtil.get();
        Batch batch = Renderer.get().getBatch();
        batch.reserve(2 + 2 * SEGMENTS, 3 * 2 * SEGMENTS, Batch.PolygonType.TRIANGLES);
        batch.alloc(false, false, true);

        float px = 0f;
        float pz = 0f;

        for (int i = 0; i < SEGMENTS; i++) {
          float rad = MathFunc.toRadians(45 + 18 * i);
          float rr;
          // bounds are 45, 135, 225 and 315 degrees in radians
          if (rad <= 0.7853982f || (rad >= 2.3561945f && rad <= 3.926991f) || rad >= 5.4977875f) {
            rr = MathFunc.abs(1 / MathFunc.cos(rad));
          } else {
            rr = MathFunc.abs(1 / MathFunc.sin(rad));
          }
          // Reverse of the cone blend: circle at progress 0, square outline at 1, which gives back
          // the cube with half-width 1 that CUBE starts from.
          rr = DIAGONAL_RADIUS - (DIAGONAL_RADIUS - rr) * progress;
          if (i == 0) {
            px = rr * MathFunc.cos(rad);
            pz = rr * MathFunc.sin(rad);
          }
          batch.putVertex(b.pos(rr * MathFunc.cos(rad), 1, rr * MathFunc.sin(rad)), null, null, b.c(TOP_COLOR));
          batch.putVertex(b.pos(rr * MathFunc.cos(rad), -1, rr * MathFunc.sin(rad)), null, null, b.c(BOTTOM_COLOR));
        }

        // repeat the first top and bottom vertex to close the strip
        batch.putVertex(b.pos(px, 1, pz), null, null, b.c(TOP_COLOR));
        // The closing pair equals the i = 0 pair so the strip wraps around.
        batch.putVertex(b.pos(px, -1, pz), null, null, b.c(BOTTOM_COLOR));
        batch.putTriangleStrip();
        flushBatch(api, batch);
      } break;
    }

    // Reset polygon mode to fill
		gl.glPolygonMode(IGL.GL_FRONT_AND_BACK, IGL.GL_FILL);
    // Matches the push made before drawing.
    transformation.pop();
  }

  /** Applies this renderer's near and far plane to the physical projection, keeping the logical one. */
  private static void updateProjection(IGL gl, SceneView sv) {
    // Same override-and-restore of near and far as at the start of render.
    PerspectiveProjection logProjPersp = sv.getProjection().getPerspective();
    Float logZNearOld = null;
    Float logZFarOld = null;
    if (logProjPersp.getZNear() != NEAR_PLANE) {
      logZNearOld = logProjPersp.getZNear();
      logProjPersp.setZNear(NEAR_PLANE);
    }
    if (logProjPersp.getZFar() != FAR_PLANE) {
      logZFarOld = logProjPersp.getZFar();
      logProjPersp.setZFar(FAR_PLANE);
    }
    sv.getView().setProjection(gl);
    if (logZNearOld != null) logProjPersp.setZNear(logZNearOld);
    if (logZFarOld != null) logProjPersp.setZFar(logZFarOld);
  }

  /** Advances the rotation and the animation progress of the current shape. */
  private static void updateTime(long frameDeltaMs) {
    // Same spin and timer steps as in render; progress depends on the wall clock, not on
    // frameDeltaMs.
    spinAngle += 360.0f * frameDeltaMs / 7500.0f;
    if (startTime == -1L) {
      startTime = System.currentTimeMillis();
    }
    elapsedMs = System.currentTimeMillis() - startTime;
    progress = MathFunc.min(elapsedMs / (float) DURATION_MS, 1);
  }

  /**
   * Draws one CUBE frame with a top face shrinking by progress; a switch to CONE takes effect on
   * the next call, as this frame is still drawn.
   */
  private static void drawCube(IGLApi api) {
    if (elapsedMs >= DURATION_MS) {
      setMode(ShapeMode.CONE);
    }

    BatchUtil b = BatchUtil.get();
    Batch batch = Renderer.get().getBatch();
    batch.reserve(8, 24, Batch.PolygonType.TRIANGLES);
    batch.alloc(false, false, true);
    float s = UNIT_SCALE * (1 - progress);
    batch.putVertex(b.pos(-s, 1, s), null, null, b.c(TOP_COLOR));
    batch.putVertex(b.pos(-1, -1, 1), null, null, b.c(BOTTOM_COLOR));
    batch.putVertex(b.pos(s, 1, s), null, null, b.c(TOP_COLOR));
    batch.putVertex(b.pos(1, -1, 1), null, null, b.c(BOTTOM_COLOR));
    batch.putVertex(b.pos(s, 1, -s), null, null, b.c(TOP_COLOR));
    batch.putVertex(b.pos(1, -1, -1), null, null, b.c(BOTTOM_COLOR));
    batch.putVertex(b.pos(-s, 1, -s), null, null, b.c(TOP_COLOR));
    batch.putVertex(b.pos(-1, -1, -1), null, null, b.c(BOTTOM_COLOR));
    for (int i = 0; i < 8; i++) batch.putTriangle(i, (i + 1) % 8, (i + 2) % 8);
    flushBatch(api, batch);
  }

  /**
   * Draws one CONE frame whose square base rounds into a circle; a switch to PRISM takes effect on
   * the next call.
   */
  private static void drawCone(IGLApi api) {
    if (elapsedMs >= DURATION_MS) {
      setMode(ShapeMode.PRISM);
    }

    BatchUtil b = BatchUtil.get();
    Batch batch = Renderer.get().getBatch();
    batch.reserve(SEGMENTS + 2, 3 * SEGMENTS, Batch.PolygonType.TRIANGLES);
    batch.alloc(false, false, true);
    batch.putVertex(b.pos(0, 1, 0), null, null, b.c(TOP_COLOR));

    float px = 0f;
    float pz = 0f;
    for (int i = 0; i < SEGMENTS; i++) {
      float rad = MathFunc.toRadians(45 + 18 * i);
      float rr;
      // bounds are 45, 135, 225 and 315 degrees in radians
      if (rad <= 0.7853982f || (rad >= 2.3561945f && rad <= 3.926991f) || rad >= 5.4977875f) {
        rr = MathFunc.abs(1 / MathFunc.cos(rad));
      } else {
        rr = MathFunc.abs(1 / MathFunc.sin(rad));
      }
      rr = rr + (DIAGONAL_RADIUS - rr) * progress;
      if (i == 0) {
        px = rr * MathFunc.cos(rad);
        pz = rr * MathFunc.sin(rad);
        batch.putVertex(b.pos(px, -1, pz), null, null, b.c(BOTTOM_COLOR));
      } else {
        batch
            .putVertex(b.pos(rr * MathFunc.cos(rad), -1, rr * MathFunc.sin(rad)), null, null,
                b.c(BOTTOM_COLOR));
      }
    }
    batch.putVertex(b.pos(px, -1, pz), null, null, b.c(BOTTOM_COLOR));
    batch.putTriangleFan();
    flushBatch(api, batch);
  }

  /**
   * Draws one PRISM frame whose top ring grows from a point to full radius; a switch to SHEET
   * takes effect on the next call.
   */
  private static void drawPrism(IGLApi api) {
    float rt = DIAGONAL_RADIUS * progress;

    if (elapsedMs >= DURATION_MS) {
      setMode(ShapeMode.SHEET);
    }

    BatchUtil b = BatchUtil.get();
    Batch batch = Renderer.get().getBatch();
    batch.reserve(2 + 2 * SEGMENTS, 3 * 2 * SEGMENTS, Batch.PolygonType.TRIANGLES);
    batch.alloc(false, false, true);

    for (int i = 0; i < SEGMENTS; i++) {
      float rad = MathFunc.toRadians(45 + 18 * i);
      // top ring
      batch.putVertex(b.pos(rt * MathFunc.cos(rad), 1, rt * MathFunc.sin(rad)), null, null, b.c(TOP_COLOR));
      // bottom ring
      batch.putVertex(b.pos(DIAGONAL_RADIUS * MathFunc.cos(rad), -1, DIAGONAL_RADIUS * MathFunc.sin(rad)), null, null, b.c(BOTTOM_COLOR));
    }
    // repeat the first top and bottom vertex to close the strip
    float rad = 0.7853982f;
    batch.putVertex(b.pos(rt * MathFunc.cos(rad), 1, rt * MathFunc.sin(rad)), null, null,
        b.c(TOP_COLOR));
    batch.putVertex(b.pos(DIAGONAL_RADIUS * MathFunc.cos(rad), -1, DIAGONAL_RADIUS * MathFunc.sin(rad)),
        null, null, b.c(BOTTOM_COLOR));
    batch.putTriangleStrip();
    flushBatch(api, batch);
  }

  /**
   * Draws one SHEET frame with both rings squaring off; after twice DURATION_MS it may flip the
   * polygon mode and restarts at CUBE.
   */
  private static void drawSheet(IGLApi api) {
    if (elapsedMs >= DURATION_MS * 2) {
      if (!AppContext.wireframeLocked) {
        if (polygonMode == IGL.GL_FILL) {
          polygonMode = IGL.GL_LINE;
          wireframeOverlay = !wireframeOverlay;
        } else {
          polygonMode = IGL.GL_FILL;
        }
      }
      setMode(ShapeMode.CUBE);
    }

    BatchUtil b = BatchUtil.get();
    Batch batch = Renderer.get().getBatch();
    batch.reserve(2 + 2 * SEGMENTS, 3 * 2 * SEGMENTS, Batch.PolygonType.TRIANGLES);
    batch.alloc(false, false, true);

    float px = 0f;
    float pz = 0f;

    for (int i = 0; i < SEGMENTS; i++) {
      float rad = MathFunc.toRadians(45 + 18 * i);
      float rr;
      // bounds are 45, 135, 225 and 315 degrees in radians
      if (rad <= 0.7853982f || (rad >= 2.3561945f && rad <= 3.926991f) || rad >= 5.4977875f) {
        rr = MathFunc.abs(1 / MathFunc.cos(rad));
      } else {
        rr = MathFunc.abs(1 / MathFunc.sin(rad));
      }
      rr = DIAGONAL_RADIUS - (DIAGONAL_RADIUS - rr) * progress;
      if (i == 0) {
        px = rr * MathFunc.cos(rad);
        pz = rr * MathFunc.sin(rad);
      }
      batch.putVertex(b.pos(rr * MathFunc.cos(rad), 1, rr * MathFunc.sin(rad)), null, null, b.c(TOP_COLOR));
      batch.putVertex(b.pos(rr * MathFunc.cos(rad), -1, rr * MathFunc.sin(rad)), null, null, b.c(BOTTOM_COLOR));
    }

    // repeat the first top and bottom vertex to close the strip
    batch.putVertex(b.pos(px, 1, pz), null, null, b.c(TOP_COLOR));
    batch.putVertex(b.pos(px, -1, pz), null, null, b.c(BOTTOM_COLOR));
    batch.putTriangleStrip();
    flushBatch(api, batch);
  }

  /** Renders the recorded batch and frees it; with the overlay enabled in fill mode an offset wireframe is drawn on top. **/
  private static void flushBatch(IGLApi api, Batch batch) {
    // Renders only when rewind returns true; free runs either way, so the shared batch is released
    // every call.
    if (batch.rewind()) {
      if (wireframeOverlay) {
        // First pass uses the vertex colours in the current polygon mode.
        batch.render(api, false, false);
        // In line mode the first pass is already a wireframe, so no second pass is drawn.
        if (polygonMode != IGL.GL_LINE) {
          // Wireframe overlay
          IGL gl = api.getGL();
          // Left in line mode here; render resets GL_FILL once the shape is drawn.
          gl.glPolygonMode(IGL.GL_FRONT_AND_BACK, IGL.GL_LINE);
          gl.glEnable(IGL.GL_POLYGON_OFFSET_LINE);
          // A negative offset pulls the lines toward the viewer so they pass the depth test over
          // the filled faces they lie on.
          gl.glPolygonOffset(-0.5f, -1);
          // The second pass is drawn without the vertex colours.
          batch.disableColors();
          batch.render(api, false, false);
          gl.glDisable(IGL.GL_POLYGON_OFFSET_LINE);
        }
      } else {
        batch.render(api, false, false);
      }
    }
    batch.free();
  }

  /** Switches to the given shape and restarts its animation timer. */
  private static void setMode(int mode) {
    // The class name is needed because the parameter shadows the field.
    EmptySceneRenderer.mode = mode;
    // The next frame restarts the clock, so the new shape starts at progress 0.
    startTime = -1L;
  }
}
