/*
 * Draws a ground grid in one of two modes. In infinite mode a 100 by 100 grid batch is built once;
 * each frame it is shifted in whole units to follow where the view meets the ground plane, and
 * drawn only when the shifted bounds touch the frustum. In gridAxis mode the grid and axis lines
 * are sized to fit a box and rebuilt whenever that whole-unit size changes. Replaced batches are
 * destroyed later through the deferrer.
 */
package app;

import com.ixledex.math.Line;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Plane;
import com.ixledex.math.Vec3;
import com.ixledex.memory.LocalMemory;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.shape.ShapeRenderer;
import com.ixledex.scene.SceneView;
import com.ixledex.shape.IShapeRepresentation;
import com.ixledex.shape.geometry.Axis;
import com.ixledex.shape.geometry.Grid;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Frustum;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

public final class GridLayer implements IDestroyable
{
  public enum GridMode
  {
    infinite, gridAxis;
  }

  private final AppContext deferrer;
  private final GridMode mode;
  private final Box bounds;
  /**
   * Scratch box, rewritten each infinite-mode frame as bounds shifted by the grid offset.
   */
  private final Box visibleBounds = Box.empty();

  private Batch gridBatch;
  private Batch axisBatch;
  /**
   * Side length of the current grid. It is -1 after destroy, which differs from any gridAxis size
   * (always at least 2), so the next rebuild recreates the batches.
   */
  private int gridSize;

  public GridLayer(AppContext deferrer, GridMode mode)
  {
    this.deferrer = deferrer;
    this.mode = mode;
    bounds = Box.empty();
    // In gridAxis mode, radius 1 raises to the minimum size 2, so a 2 by 2 grid is built at once.
    // In infinite mode the fixed 100 grid is built.
    rebuildBatches(1);
  }

  public GridMode getMode()
  {
    return mode;
  }

  public Box getBounds()
  {
    return bounds;
  }

  public void fitToBoundable(IBoundable boundable)
  {
    switch (mode) {
    case infinite:
      rebuildBatches(0);
      return;
    case gridAxis:
      // The boundable's axis-aligned box volume is used, so rotated objects are fitted by their
      // world-aligned extent.
      fitToBox(Volumes.asBox(boundable.getVolume(VolumeOptions.axisAligned(VolumeType.BOX))));
      break;
    }
  }

  public void fitToBox(Box box)
  {
    switch (mode) {
    case infinite:
      rebuildBatches(0);
      return;
    case gridAxis:
      float length = 0;
      if (box != null) {
        Vec3 size = box.getSize(LocalMemory.get().vec_1);

        // Twice the larger horizontal extent, rounded up. For example, size x 3.2 and z 1.5 give
        // ceil(3.2) = 4, so length 8. A null box leaves length 0, which rebuildBatches raises to
        // 2.
        length = 2 * (int)Math.ceil(MathFunc.max(size.x, size.z));
      }

      rebuildBatches(length);
    }
  }

  private void rebuildBatches(float radius)
  {
    switch (mode) {
    case infinite:
      // Built only once; later calls, including from fitToBox, leave the existing batch in place.
      if (gridBatch == null) {
        gridSize = 100;

        Grid grid = new Grid(gridSize, gridSize, gridSize, gridSize, 0, 0);

        grid.wired();

        // -gridSize / 2 is integer division, so the 100 grid starts at -50 and is centred on the
        // origin.
        gridBatch = ShapeRenderer.toBatch(Batch.CreateType.PERSISTENT, false, false, new IShapeRepresentation[] {
          grid.at(-gridSize / 2, 0, -gridSize / 2)
        });

        // A thin slab 0.1 above and below the ground, used for the per-frame frustum test.
        bounds.setMin(new Vec3(-gridSize / 2f, -0.1f, -gridSize / 2f));
        bounds.setMax(new Vec3(gridSize / 2f, 0.1f, gridSize / 2f));
      }
      return;

    case gridAxis:
      // Fractional radii are truncated and anything under 2 becomes 2, so the batches are rebuilt
      // only when this whole-unit size changes.
      int actualGrid = (int)MathFunc.max(2f, radius);

      if (gridSize != actualGrid) {
        if (gridBatch != null) {
          // The old batch's GL destroy is deferred through the deferrer and does not run here.
          deferrer.invokeLater(gridBatch::destroy);
          gridBatch = null;
        }
        if (axisBatch != null) {
          deferrer.invokeLater(axisBatch::destroy);
          axisBatch = null;
        }

        gridSize = actualGrid;

        Grid grid = new Grid(gridSize, gridSize, gridSize, gridSize, 0, 0);

        grid.wired();

        // For odd sizes, integer division puts the start half a cell off centre; size 5 starts at
        // -2.
        gridBatch = ShapeRenderer.toBatch(Batch.CreateType.PERSISTENT, false, false, new IShapeRepresentation[] {
          grid.at(-gridSize / 2, 0, -gridSize / 2)
        });

        axisBatch = ShapeRenderer.toBatch(Batch.CreateType.PERSISTENT, false, true, new IShapeRepresentation[] {
          new Axis(actualGrid / 2f)
        });

        // The bounds come from the raw radius and not from the clamped grid size.
        bounds.getMin().set(-radius / 2, 0, -radius / 2);
        bounds.getMax().set(radius / 2, 1, radius / 2);
      }
    }
  }

  public void render(IGLApi context, SceneView view)
  {
    IGL gl = context.getGL();
    GLc glc = gl.getGLc();

    switch (mode) {
    case infinite:
      LocalMemory memory = LocalMemory.get();

      Mat4x4 mtx = memory.mtx_1;
      Vec3 camPos = memory.vec_1;
      Vec3 camLeft = memory.vec_2;
      Vec3 camUp = memory.vec_3;
      Vec3 temp = memory.vec_4;
      Plane screenPlane = memory.plane;

      Line line = memory.line;
      Frustum frustum = memory.frustum;

      frustum.update(view.getView());

      frustum.getView(mtx);

      mtx.getLookAtPosition(camPos);
      mtx.getLookAtLeft(camLeft);
      mtx.getLookAtUp(camUp);

      Plane frustumPlane;
      // The frustum plane is chosen by the sign of the camera's up vector.
      if (camUp.y >= 0) {
        frustumPlane = frustum.getPlane(2);
      } else {
        frustumPlane = frustum.getPlane(3);
      }

      screenPlane.set(0, 1, 0, 0);

      // centre the grid on the point where the view meets the ground plane
      line.intersection(screenPlane, frustumPlane);

      screenPlane.setFromNormal(camLeft, camPos);
      // The plane through the camera with normal camLeft cuts the ground line at one point, and
      // that point becomes the grid offset.
      screenPlane.intersect(temp, line);

      // Truncating to whole units makes the grid jump by full cells, so its lines stay on integer
      // coordinates as the camera moves.
      temp.set((int)temp.x, 0, (int)temp.z);

      visibleBounds.getMin().set(bounds.getMin().x + temp.x, bounds.getMin().y, bounds.getMin().z + temp.z);
      visibleBounds.getMax().set(bounds.getMax().x + temp.x, bounds.getMax().y, bounds.getMax().z + temp.z);

      if (visibleBounds.insideFrustum(frustum)) {

        MatrixStack stack = glc.getModelview();

        stack.push();
        stack.peek().translateLocal(temp);
        // The grid is drawn grey and the colour is restored to white afterwards, so later drawing
        // is not tinted.
        glc.setColor(0.5f, 0.5f, 0.5f, 1);
        gridBatch.render(context, false, false);
        glc.setColor(1, 1, 1, 1);
        stack.pop();
      }
      return;
    case gridAxis:
      gridBatch.render(context, false, false, false, null);

      // Axes are drawn with line width 2, which is then reset to 1 for the next drawing.
      gl.glLineWidth(2);
      axisBatch.render(context, false, false, false, null);
      gl.glLineWidth(1);
    }
  }

  @Override
  public void destroy(IGLApi context)
  {
    if (gridBatch != null) {
      gridBatch.destroy(context);
      gridBatch = null;
    }
    gridSize = -1;

    if (axisBatch != null) {
      axisBatch.destroy(context);
      axisBatch = null;
    }
  }
}
