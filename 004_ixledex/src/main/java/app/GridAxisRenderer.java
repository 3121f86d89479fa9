/*
 * Draws a ground reference in two ShapeRenderer passes: a grid with 4-pixel lines plus the
 * coordinate axes, then a grid with 1-pixel lines and ten times w as its third and fourth
 * arguments, in the same place. Detail level and up axis are read from ViewConfiguration on every
 * call, so changes show on the next frame.
 */
package app;

import com.ixledex.math.Color4b;
import com.ixledex.math.Vec2i;
import com.ixledex.math.Vec3;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.renderer.shape.ShapeRenderer;
import com.ixledex.scene.ISceneViewRenderable;
import com.ixledex.scene.SceneView;
import com.ixledex.shape.IShapeRepresentation;
import com.ixledex.shape.geometry.Axis;
import com.ixledex.shape.geometry.Grid;
import com.ixledex.shape.modifier.Orientation;

/**
 * Renders a coarse and a fine ground grid together with the coordinate axes. The grid lies in
 * the XY plane when Z is up, otherwise in the XZ plane.
 */
public final class GridAxisRenderer implements ISceneViewRenderable {

  /**
   * Source of the detail level and Z-up flag; it is set once in the constructor.
   */
  private final ViewConfiguration settings;
  private float scale = 1f;
  private Vec2i gridSize = new Vec2i(10, 10);

  @Override
  public final void render(IGLApi api, final SceneView sceneView) {
    IGL gl = api.getGL();
    final int gridStepsPerUnit = settings.getDetailLevel();
    final boolean zUp = settings.isZUp();
    // Axis length scales with the detail level, e.g. 2 for scale 1 and detail 2.
    final float axisSize = scale * gridStepsPerUnit;
    final int w = gridSize.x;
    final int h = gridSize.y;
    // Example: w = 10 and detail 2 give 20, and both grids are shifted by -10 on the two ground
    // axes, centring them on the origin.
    final int gridSizeSubUnits = w * gridStepsPerUnit;
    // One vector serves both grids; each at() call reads it before the next set() overwrites it.
    Vec3 v3 = new Vec3();

    // Line width is GL state that persists; it is set to 1 before the second grid and stays at 1
    // after render returns.
    gl.glLineWidth(4);
    ShapeRenderer.renderShape(api, true, null, new IShapeRepresentation[] {
        new Grid(gridSizeSubUnits, gridSizeSubUnits, w, w, 0, 0).wired().withColor(Color4b.GREY)
            .at(zUp ? v3.set(-gridSizeSubUnits / 2f, -gridSizeSubUnits / 2f, 0)
                : v3.set(-gridSizeSubUnits / 2f, 0, -gridSizeSubUnits / 2f),
                zUp ? Orientation.AXIS_MINUS_Z : Orientation.AXIS_Y),
        new Axis(axisSize) });

    gl.glLineWidth(1);
    ShapeRenderer.renderShape(api, true, null, new IShapeRepresentation[] {
        new Grid(gridSizeSubUnits, gridSizeSubUnits, w * 10, w * 10, 0, 0).wired().withColor(Color4b.DARK_LIGHT_GREY)
            .at(zUp ? v3.set(-gridSizeSubUnits / 2f, -gridSizeSubUnits / 2f, 0)
                : v3.set(-gridSizeSubUnits / 2f, 0, -gridSizeSubUnits / 2f),
                zUp ? Orientation.AXIS_MINUS_Z : Orientation.AXIS_Y) });
  }

  // ------------------
  // - GETTER/SETTER -
  // ------------------

  public GridAxisRenderer(ViewConfiguration settings) {
    this.settings = settings;
  }

  private float getScale() {
    return scale;
  }

  private void setScale(float scale) {
    this.scale = scale;
  }

  private Vec2i getGridSize() {
    return gridSize;
  }

  private void setGridSize(Vec2i gridSize) {
    this.gridSize = gridSize;
  }
}
