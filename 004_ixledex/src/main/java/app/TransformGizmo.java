/*
 * Draws interactive 3D handles around each selected item's bounding box and turns pointer drags on
 * them into transforms. Arrows and planes translate, rings rotate and boxes scale. setSelection
 * resolves every item into an EditTarget kept index-aligned with the selection. render draws the
 * handles once with normal colors and once with pick colors, so handlePick can map a picked
 * PickKey to an active handle and target index. A left press, or the G, R or S key, starts a drag;
 * processInput then turns each pointer move into world points and hands them to the translate,
 * rotate or scale routine, which pushes a Transform to the targets. Each drag's changes are
 * bracketed by begin/beforeChange at the first real movement and by afterChange or finish, then
 * end(), when it stops.
 */
package app;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.ui.screen.editor.EditorCameraController;
import ixledex.editor.ui.screen.editor.PivotMode;
import ixledex.tool.plugin.ui.widget.ChangeListener2;

import com.ixledex.camera.IViewable;
import com.ixledex.camera.View;
import com.ixledex.io.input.IInput;
import com.ixledex.io.input.IInputListener;
import com.ixledex.io.log.Log;
import com.ixledex.math.Color4b;
import com.ixledex.math.ITransformable;
import com.ixledex.math.Line;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Plane;
import com.ixledex.math.Point;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.memory.LocalMemory;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.opengl.helper.Picker;
import com.ixledex.opengl.helper.PickingEvent;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.shape.ShapeRenderer;
import com.ixledex.scene.SceneView;
import com.ixledex.shape.IShapeRepresentation;
import com.ixledex.shape.geometry.Cone;
import com.ixledex.shape.geometry.Ellipse;
import com.ixledex.shape.geometry.Lines;
import com.ixledex.shape.geometry.Sphere;
import com.ixledex.shape.modifier.Aggregation;
import com.ixledex.shape.modifier.Orientation;
import com.ixledex.ui.UI;
import com.ixledex.util.Array;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

import java.util.Arrays;
import java.util.Set;

/**
 * Input listener that holds the per-drag state shared by picking, rendering and the transform
 * routines.
 */
public final class TransformGizmo<T> implements IInputListener {

  /**
   * Supplies the cursor controller that updateCursor writes to.
   */
  @Bound
  private AppContext         editorWindow;
  @Bound
  private BonzaiEditor       editor;

  /**
   * Line widths are multiplied by UI.SCALE when drawn, and the GL line width is set back to 1
   * afterwards.
   */
  private final static float TRANSLATE_LINE_WIDTH = 5;
  private final static float ROTATE_LINE_WIDTH    = 7;
  /**
   * Reach of the translate guide line, which extends this far on either side of the first drag hit
   * along the drag direction.
   */
  private final static int   RAY_LENGTH           = 100;
  /**
   * Color of the handle under the pointer or being dragged, as chosen by pickColor.
   */
  private final static Color4b HIGHLIGHT_COLOR    = new Color4b().set(0.2f, 0.7f, 0.5f, 1);

  /**
   * A host component that implements a transform gizmo should implement this
   * interface.
   * 
   * @param <T> Type of object to manipulate
   */
  public interface Host<T>
      extends
        ChangeListener2,
        IViewable {

    /**
     * The selection has changed.
     */
    void changed();

    /**
     * Resolve the to-be-transformed entity that is represented by a specific
     * selected item.
     */
    EditTarget resolveTarget(T item);

    /**
     * Set a normal status or null to reset to default.
     */
    void setStatus(String string);

    /**
     * Set a busy status.
     */
    void setBusy(boolean b);

    /**
     * Called by notifyCommit when escape ends a drag, in place of afterChange; each target's end()
     * follows.
     */
    void finish();
  }

  /**
   * Got implemented by entities that should be edited by this gizmo.
   */
  public interface EditTarget
      extends
        ITransformable,
        IBoundable {

    /**
     * A drag operation has started now.
     */
    void begin();

    /**
     * A drag operation has ended now.
     */
    void end();

    /**
     * Applies the gizmo's change to the target (called while dragging).
     */
    void transform(Transform transform);
  }

  /**
   * Keep track of all UI handles.
   */
  public static enum Handle {
    /**
     * Not pickable and so not constrained: a pick never makes it active, and processInput returns
     * early for it. getHandlePoint uses it for the pivot point of the current PivotMode.
     */
    origin(false),
    translate,
    translateX,
    translateY,
    translateZ,
    translateXY,
    translateYZ,
    translateXZ,
    scale,
    scaleX,
    scaleY,
    scaleZ,
    scaleXY,
    scaleXZ,
    scaleYZ,
    rotateX,
    rotateY,
    rotateZ,
    /**
     * Not pickable; getHandlePoint returns the bounding box size vector for it rather than a
     * point.
     */
    size(false);

    /**
     * pickable and constrained always hold the same value, so every pickable handle also restricts
     * the others during a drag, as isHandleAvailable uses it.
     */
    private final boolean pickable;
    private final boolean constrained;
    private final boolean constrainedDefault;

    /**
     * The no-argument constructor makes a handle pickable and constrained.
     */
    private Handle() {
      this(true);
    }

    private Handle(boolean pickable) {
      this.pickable           = pickable;
      this.constrained        = pickable;
      this.constrainedDefault = this.constrained;
    }

    /**
     * values()[i] throws ArrayIndexOutOfBoundsException, a subclass of the caught exception, so an
     * out-of-range ordinal gives null.
     */
    private static Handle ordinalToInstance(int i) {
      try {
        return values()[i];
      } catch (IndexOutOfBoundsException ioob) {
        return null;
      }
    }

    public boolean isPickable() {
      return pickable;
    }

    public boolean isConstrained() {
      return constrained;
    }

    private boolean isConstrainedDefault() {
      return constrainedDefault;
    }
  }

  /**
   * Used by the unique pick keys
   */
  public static final class PickKey<T> {
    /**
     * owner lets handlePick ignore keys of other gizmos; index is the target's position in both
     * selection and targets.
     */
    public final TransformGizmo<T> owner;
    public final int               index;
    public final Handle            handle;

    public PickKey(TransformGizmo<T> owner, int index, Handle handle) {
      this.owner  = owner;
      this.index  = index;
      this.handle = handle;
    }
  }

  // Scratch matrices
  private final Mat4x4     matrix;
  /**
   * These sizes, and the scratch matrix above, are recomputed per target in render and then read
   * by renderRotate, renderTranslate and renderScale, so those methods only give sensible sizes
   * when called inside that loop after the sizes are set.
   */
  private final Vec3       handleSize;
  private final Vec3       ringSize;
  private final Vec3       axisLength;
  private final Vec3       boundsSize;
  private final Vec3       coneSize;
  private final Vec3       planeSize;

  /**
   * Camera-distance factor from updateScale, never below 1; render divides it by each box's
   * display factor.
   */
  private float            gizmoScale;

  private final Host<T>    listener;
  /**
   * selection and targets are parallel: element i of selection resolved to element i of targets,
   * and every add or remove touches both at the same index.
   */
  private final Array<T>   selection;
  private final Array<EditTarget> targets;

  /**
   * True from the first real movement of a drag, when notifyBeforeChange ran, until afterChange or
   * finish is sent; it limits beforeChange to once per drag.
   */
  private boolean          changePending;

  // Signal that we like to cancel the current operation
  private boolean          cancelRequested;
  /**
   * Set by beginDrag after a press on a handle or a G, R or S shortcut, and cleared only by
   * endDrag.
   */
  private boolean          dragging;

  // Restriction of handle availability
  private final boolean[]  handleEnabled;

  // Active handle
  private PivotMode         origin;
  private Handle           activeHandle;
  /**
   * -1 means no target is active; otherwise this is an index into selection and targets.
   */
  private int              activeIndex       = -1;
  /**
   * Viewport pointer positions of the previous and current frame; processInput moves pointer into
   * previousPointer before storing the new one.
   */
  private Point            previousPointer;
  private Point            pointer;
  /**
   * World points unprojected from the pointers. startPosition stays fixed for the drag, while
   * lastPosition and currentPosition give the step for one frame.
   */
  private Vec3             startPosition;
  private Vec3             lastPosition;
  private Vec3             currentPosition;

  // Used to limit the availability of active handles
  private boolean          uniformScale;
  /**
   * Read by isHoverDrag, because a drag started by a shortcut runs with the button up.
   */
  private boolean          leftButtonDown;
  /**
   * World hits of the first and latest axis or plane projection, used only to draw the translate
   * guide line and its end spheres.
   */
  private Vec3             firstHit;
  private Vec3             lastHit;

  // Used for scale and rotation handles for display purposes
  private Vec3             pivot;
  /**
   * For the rotation display, rotateStart is the first plane hit and rotateEnd is the current hit
   * moved to the same distance from pivot.
   */
  private Vec3             rotateStart, rotateEnd;
  /**
   * First and latest scale hit; startScaleHit also fixes the direction of the one-dimensional
   * scale line for the whole drag.
   */
  private Vec3             startScaleHit, endScaleHit;

  public TransformGizmo(BonzaiEditor editor, Host<T> listener) {
    this.matrix               = new Mat4x4();
    this.handleSize           = new Vec3();
    this.ringSize             = new Vec3();
    this.axisLength           = new Vec3();
    this.boundsSize           = new Vec3();
    this.coneSize             = new Vec3();
    this.planeSize            = new Vec3();

    this.gizmoScale           = 1;

    editor.getApplication().register(this);
    this.listener             = listener;
    this.selection            = new Array<>();
    this.targets              = new Array<>();
    this.origin               = PivotMode.VolumeOrigin;
    // One flag per Handle ordinal, all enabled until setHandleEnabled turns one off.
    this.handleEnabled        = new boolean[Handle.values().length];
    Arrays.fill(this.handleEnabled, true);
  }
  ////////////////////////////////////////////////////////////////////////////////
  // Selection
  ////////////////////////////////////////////////////////////////////////////////
  /**
   * Replace the current selection by a new one
   */
  public final void setSelection(Array<T> elements) {
    // Clearing first ends any drag and notifies for the old selection before the new items are
    // resolved.
    clearSelection();
    if (elements != null) {
      selection.set(elements);
      for (T element : elements) {
        // Each item must resolve to a target; a null result stops with IllegalStateException.
        EditTarget target = listener.resolveTarget(element);
        if (target == null) {
          throw new IllegalStateException();
        }
        targets.add(target);
      }
      // Only a non-null array notifies here; a null argument just clears, which notifies only if
      // something was selected.
      notifyChanged();
    }
  }

  /**
   * Does nothing on an empty selection. endDrag runs while targets are still present, so a pending
   * change reaches afterChange and every target's end() before the arrays are emptied.
   */
  public final void clearSelection() {
    if (!selection.isEmpty()) {
      resetDrag();
      endDrag();
      targets.clear();
      selection.clear();
      notifyChanged();
      updateCursor();
    }
  }

  public final Iterable<T> getSelection() {
    return selection;
  }

  public final int getSelectionSize() {
    return selection.size();
  }

  /**
   * Finds the index in selection and removes that same index from targets to keep both aligned;
   * returns false and notifies nothing if the element is absent.
   */
  public final boolean removeTarget(T element) {
    int index = selection.indexOf(element);
    boolean b = index >= 0;
    if (b) {
      selection.remove(index);
      targets.remove(index);
      notifyChanged();
    }
    return b;
  }

  private void notifyChanged() {
    if (listener != null) {
      listener.changed();
    }
  }
  ////////////////////////////////////////////////////////////////////////////////
  // Handle availability
  ////////////////////////////////////////////////////////////////////////////////
  public final void setHandleEnabled(Handle h, boolean b) {
    // A disabled handle is skipped in every render pass, including the pick pass, so it can no
    // longer be picked.
    handleEnabled[h.ordinal()] = b;
  }

  /**
   * A handle is shown if it is enabled and, during a drag on a constrained handle, only if it is
   * that handle. Example: while translateX is dragged, rotateX is unavailable and translateX is
   * available; with no drag, every enabled handle shows.
   */
  private boolean isHandleAvailable(Handle handle) {
    boolean b = handleEnabled[handle.ordinal()];
    if (b) {
      if (isOtherHandleActive(handle)) {
        if (activeHandle != handle && activeHandle.isConstrained()) {
          b = false;
        }
      }
    }
    return b;
  }

  /**
   * True only while dragging with an active handle that is constrained or equal to the one asked
   * about. Because every pickable handle is constrained, this holds for any handle during a drag
   * on a pickable one.
   */
  private boolean isOtherHandleActive(Handle handle) {
    boolean b = activeHandle != null;
    if (b) {
      b = activeHandle.isConstrained() || activeHandle == handle;
    }
    return b && dragging;
  }
  ////////////////////////////////////////////////////////////////////////////////
  // Drag operation
  ////////////////////////////////////////////////////////////////////////////////
  private void beginDrag() {
    // Busy is signalled once per drag, even if beginDrag is called again.
    if (!dragging) {
      listener.setBusy(true);
      dragging = true;
    }
  }

  public final boolean isDragging() {
    return dragging;
  }

  /**
   * afterChange runs before resetDrag, so targets see the drag end with the same selection; status
   * and busy are reset only if a drag was running.
   */
  private void endDrag() {
    // First notify that the change is done
    if (changePending) {
      changePending = false;
      notifyAfterChange();
    }

    // Reset the active handle state
    resetDrag();

    // Reset the cursor
    updateCursor();

    // Reset the current state
    if (dragging) {
      listener.setStatus(null);
      listener.setBusy(false);
      dragging = false;
    }
  }

  /**
   * Targets get begin() before the listener's beforeChange; nothing is sent with an empty
   * selection.
   */
  private void notifyBeforeChange() {
    if (selection.size() != 0 && listener != null) {
      for (EditTarget target : targets) {
        target.begin();
      }
      listener.beforeChange();
    }
  }

  /**
   * Mirror of notifyBeforeChange: the listener is told first, then each target gets end().
   */
  private void notifyAfterChange() {
    if (selection.size() != 0 && listener != null) {
      listener.afterChange();
      finishTargets();
    }
  }

  private void notifyCommit() {
    if (selection.size() != 0 && listener != null) {
      listener.finish();
      finishTargets();
    }
  }

  private void prepareTargets() {
    for (EditTarget target : targets) {
      target.begin();
    }
  }

  private void finishTargets() {
    for (EditTarget target : targets) {
      target.end();
    }
  }
  ////////////////////////////////////////////////////////////////////////////////
  // Selection (objects)
  ////////////////////////////////////////////////////////////////////////////////
  private Mat4x4 getTargetMatrix(int i) {
    // A target without a transform maps through the identity.
    Mat4x4 mat = null;
    if (hasTargetTransform(i)) {
      Transform t = getTargetTransform(i);
      mat         = t.getMatrix(new Mat4x4());
    }
    return mat != null ? mat : Mat4x4.identity();
  }

  /**
   * Returns the shared Vec3.ONE when there is no transform, so callers must only read the result,
   * as render does.
   */
  private Vec3 getTargetScale(int i) {
    Vec3 s = Vec3.ONE;
    if (hasTargetTransform(i)) {
      Transform t = getTargetTransform(i);
      s           = new Vec3();
      t.getScale(s);
    }
    return s;
  }

  /**
   * Images of the unit axes under m, used by scaleAlong as the target's axis directions.
   */
  private static Vec3 getAxisX(Mat4x4 m) {
    return m.transform(new Vec3(), Vec3.AXIS_X);
  }

  private static Vec3 getAxisY(Mat4x4 m) {
    return m.transform(new Vec3(), Vec3.AXIS_Y);
  }

  private static Vec3 getAxisZ(Mat4x4 m) {
    return m.transform(new Vec3(), Vec3.AXIS_Z);
  }

  /**
   * Computes a handle position in the target's local box space from the oriented visible box and
   * the PivotMode, then maps it with m; a null m returns the local point. The size case goes
   * through transform as a vector, and every other case goes through multiply as a point.
   */
  private Vec3 getHandlePoint(int i, Mat4x4 m, Handle h) {
    boolean transformPoint = false;
    boolean transformVec   = false;
    Box     bbox           = getTargetBox(i);
    Vec3    p              = null;
    Vec3    vec            = bbox.getSize(new Vec3());
    Vec3    mid            = bbox.getCenter(new Vec3());
    switch (h) {
      case origin:
      case translate:
      case translateX:
      case translateY:
      case translateZ:
      case translateXY:
      case translateYZ:
      case translateXZ:
      case rotateX:
      case rotateY:
      case rotateZ:
        // Handles that act as a pivot sit at the box minimum, the box center or the local zero
        // point, depending on origin.
        switch (origin) {
          case VolumeOrigin:
            p = bbox.getMin();
            break;

          case VolumeCenter:
            p = mid;
            break;

          case ModelOrigin:
            p = Vec3.ZERO;
            break;

        }
        transformPoint = true;
        break;

      // The uniform scale box sits at the box maximum corner.
      case scale:
        p              = bbox.getMax();
        transformPoint = true;
        break;

      case scaleX:
        switch (origin) {
          case VolumeOrigin:
            // Half the size, signed per axis, is added to the center. Example: box (0,0,0)-(2,4,6)
            // gives center (1,2,3) and half (1,2,3); times (1,-1,-1) that is (1,-2,-3), so the
            // handle lands at (2,0,0), on the X edge from the minimum.
            p = mid.add(new Vec3().multiply(vec, 0.5f).multiply(new Vec3(1, -1, -1)));
            break;

          case VolumeCenter:
            // mid comes from getCenter into a new vector, so shifting it in place touches no box
            // data; for the box above this gives (2,2,3).
            mid.x += vec.x / 2;
            p     = mid;
            break;

          case ModelOrigin:
            // ZERO is cloned because the constant is shared; for the box above, x becomes 1 + 1 =
            // 2.
            Vec3 mo = Vec3.ZERO.clone();
            mo.x += vec.x / 2 + mid.x;
            p = mo;
            break;

        }
        transformPoint = true;
        break;

      case scaleY:
        switch (origin) {
          case VolumeOrigin:
            p = mid.add(new Vec3().multiply(vec, 0.5f).multiply(new Vec3(-1, 1, -1)));
            break;

          case VolumeCenter:
            p     = mid;
            mid.y += vec.y / 2;
            break;

          case ModelOrigin:
            Vec3 mo = Vec3.ZERO.clone();
            p     = mo;
            mo.y += vec.y / 2 + mid.y;
            break;

        }
        transformPoint = true;
        break;

      case scaleZ:
        switch (origin) {
          case VolumeOrigin:
            p = mid.add(new Vec3().multiply(vec, 0.5f).multiply(new Vec3(-1, -1, 1)));
            break;

          case VolumeCenter:
            p     = mid;
            mid.z += vec.z / 2;
            break;

          case ModelOrigin:
            Vec3 mo = Vec3.ZERO.clone();
            p     = mo;
            mo.z += vec.z / 2 + mid.z;
            break;

        }
        transformPoint = true;
        break;

      case scaleXY:
        switch (origin) {
          case VolumeOrigin:
            p = mid.add(new Vec3().multiply(vec, 0.5f).multiply(new Vec3(1, 1, -1)));
            break;

          case VolumeCenter:
            p     = mid;
            mid.x += vec.x / 2;
            p.y   += vec.y / 2;
            break;

          case ModelOrigin:
            Vec3 mo = Vec3.ZERO.clone();
            p     = mo;
            mo.x += vec.x / 2 + mid.x;
            p.y   += vec.y / 2 + mid.y;
            break;

        }
        transformPoint = true;
        break;

      case scaleXZ:
        switch (origin) {
          case VolumeOrigin:
            p = mid.add(new Vec3().multiply(vec, 0.5f).multiply(new Vec3(1, -1, 1)));
            break;

          case VolumeCenter:
            p     = mid;
            mid.x += vec.x / 2;
            p.z   += vec.z / 2;
            break;

          case ModelOrigin:
            Vec3 mo = Vec3.ZERO.clone();
            p     = mo;
            mo.x += vec.x / 2 + mid.x;
            p.z   += vec.z / 2 + mid.z;
            break;

        }
        transformPoint = true;
        break;

      case scaleYZ:
        switch (origin) {
          case VolumeOrigin:
            p = mid.add(new Vec3().multiply(vec, 0.5f).multiply(new Vec3(-1, 1, 1)));
            break;

          case VolumeCenter:
            p     = mid;
            mid.y += vec.y / 2;
            p.z   += vec.z / 2;
            break;

          case ModelOrigin:
            Vec3 mo = Vec3.ZERO.clone();
            p     = mo;
            mo.y += vec.y / 2 + mid.y;
            p.z   += vec.z / 2 + mid.z;
            break;

        }
        transformPoint = true;
        break;

      // The size is a vector, and this is the only case that sets transformVec.
      case size:
        p            = vec;
        transformVec = true;
        break;

      default:
        throw new RuntimeException("Case not handled: " + h);
    }

    if (p == null) {
      throw new RuntimeException("Null vector");
    }
    // With no matrix the point is cloned, so callers may change it without touching box data or
    // Vec3.ZERO.
    if (m == null) {
      return p.clone();
    }
    if (transformPoint && !transformVec) {
      return m.multiply(new Vec3(), p);
    }
    if (!transformPoint && transformVec) {
      return m.transform(new Vec3(), p);
    }
    throw new RuntimeException("Unexpected error in getPoint");
  }

  /**
   * Reads the target's oriented visible box volume as a Box; render, getHandlePoint and
   * renderScale all depend on it.
   */
  private Box getTargetBox(int i) {
    EditTarget target = targets.get(i);
    Box        bbox   = Volumes.asBox(target.getVolume(VolumeOptions.orientedVisible(VolumeType.BOX)));
    return bbox;
  }

  /**
   * A target reports its transform by filling the given object, and a null return means it has
   * none; getTargetTransform asks again into a fresh object.
   */
  private boolean hasTargetTransform(int i) {
    EditTarget    target    = targets.get(i);
    return target.getTransform(new Transform()) != null;
  }

  private Transform getTargetTransform(int i) {
    EditTarget target = targets.get(i);
    Transform  t      = new Transform();
    target.getTransform(t);
    return t;
  }

  /**
   * The target decides how to apply the Transform; every transform routine below goes through
   * here.
   */
  private void setTargetTransform(int i, Transform t) {
    EditTarget target = targets.get(i);
    target.transform(t);
  }
  ////////////////////////////////////////////////////////////////////////////////
  // Picking
  ////////////////////////////////////////////////////////////////////////////////
  public final boolean isActive() {
    return dragging;
  }

  /**
   * True once scaleAlong has recorded a start hit in the current drag.
   */
  public final boolean hasScaleStart() {
    return dragging && startScaleHit != null;
  }

  /**
   * A drag operation without any buttons pressed.
   * 
   * @return True if we are currently hovering with drag.
   */
  public final boolean isHoverDrag() {
    return dragging && !leftButtonDown;
  }

  /**
   * True during a drag whose handle the X, Y and Z keys switch to a single axis (processInput).
   */
  public final boolean canConstrainAxis() {
    if (!dragging || activeHandle == null) {
      return false;
    }
    switch (activeHandle) {
      case translate: case translateX: case translateY: case translateZ:
      case rotateX: case rotateY: case rotateZ:
      case scale: case scaleX: case scaleY: case scaleZ:
        return true;
      default:
        return false;
    }
  }

  /**
   * True during a drag of a scale handle, where shift scales uniformly (processInput).
   */
  public final boolean canScale() {
    if (!dragging || activeHandle == null) {
      return false;
    }
    switch (activeHandle) {
      case scale: case scaleX: case scaleY: case scaleZ: case scaleXY: case scaleXZ: case scaleYZ:
        return true;
      default:
        return false;
    }
  }

  /**
   * Clears the per-drag handle state. lastHit and endScaleHit are left as they are, but the guides
   * also require firstHit or startScaleHit, so clearing those hides them.
   */
  private void resetDrag() {
    activeHandle = null;
    activeIndex  = -1;

    previousPointer = null;
    pointer         = null;
    startPosition   = null;
    lastPosition    = null;
    currentPosition = null;

    pivot      = null;
    firstHit   = null;
    rotateStart = null;
    startScaleHit = null;

    cancelRequested = false;
  }

  /**
   * Returns true when the gizmo consumes the event; with an empty selection nothing is consumed. A
   * move is always consumed and, outside a drag, ends the hover. A press or click is consumed only
   * with an active handle, and a drag event never is. Any other event ends the drag.
   */
  public final boolean handlePickEvent(PickingEvent event) {
    boolean done = false;
    if (selection.size() != 0) {
      if (event == PickingEvent.Move) {
        done = true;
        if (!dragging) {
          endDrag();
        }
      } else if ((event == PickingEvent.LeftPress || event == PickingEvent.LeftClick || event == PickingEvent.Drag)) {
        if (activeHandle == null || activeIndex == -1) {
          endDrag();
        } else {
          // Drag events are not consumed, even with an active handle.
          done = (event != PickingEvent.Drag);
        }
      } else {
        endDrag();
      }
    }
    return done;
  }

  /**
   * Consumes a left click only when a handle is active, and ends the drag it started.
   */
  public final boolean handleClick(PickingEvent event) {
    boolean done = false;
    if (event == PickingEvent.LeftClick) {
      if (activeHandle != null && activeIndex != -1) {
        done = true;
        endDrag();
      }
    }
    return done;
  }

  /**
   * keys must not be empty, because the first element is read without a check; only that one key
   * is considered, even if several were picked.
   */
  public final boolean handlePick(PickingEvent event, Set<Object> keys) {
    boolean   done    = false;
    Handle    handle  = null;
    Object    next    = keys.iterator().next();
    PickKey<T> pickKey = null;
    if (next instanceof PickKey) {
      pickKey = (PickKey<T>) next;
    }

    switch (event) {
      case Move:
        // Check if we've picked something interesting
        if (!dragging) {
          // On hover, a key from this gizmo makes its target and handle active; a non-pickable
          // handle or a foreign key ends the hover.
          if (pickKey != null && pickKey.owner == this) {
            activeIndex = pickKey.index;
            if ((handle = pickKey.handle) != null && handle.isPickable()) {
              activeHandle = handle;
              done         = true;
            }
          }
          if (!done) {
            endDrag();
          }
        }
        break;

      case LeftPress:
        // Check if we've picked something interesting
        if (activeHandle == null || activeIndex == -1) {
          endDrag();
        } else {
          // A left press on an active handle starts the drag that processInput then drives.
          beginDrag();
          done = true;
        }
        break;

      default:
        endDrag();
        break;
    }
    // Runs after every pick event, so the cursor matches the hover or drag state.
    updateCursor();
    return done;
  }

  /**
   * Maps the active handle to a cursor shape; with no active handle, or with origin or size, the
   * default cursor is used.
   */
  private void updateCursor() {
    CursorController.CursorType type = CursorController.CursorType.DEFAULT_CURSOR;
    if (activeHandle != null) {
      switch (activeHandle) {
        case translate:
          type = CursorController.CursorType.MOVE_CURSOR;
          break;

        case translateX:
        case translateY:
        case translateZ:
        case translateXY:
        case translateYZ:
        case translateXZ:
          type = CursorController.CursorType.HAND_CURSOR;
          break;

        case rotateX:
        case rotateY:
        case rotateZ:
          type = CursorController.CursorType.CROSSHAIR_CURSOR;
          break;

        case scale:
          type = CursorController.CursorType.NE_RESIZE_CURSOR;
          break;

        case scaleX:
        case scaleZ:
        case scaleXZ:
          type = CursorController.CursorType.E_RESIZE_CURSOR;
          break;

        case scaleY:
        case scaleXY:
        case scaleYZ:
          type = CursorController.CursorType.N_RESIZE_CURSOR;
          break;
      }
    }
    editorWindow.getCursorController().setCursor(type);
  }
  ////////////////////////////////////////////////////////////////////////////////
  // Scaling
  ////////////////////////////////////////////////////////////////////////////////
  public final void updateScale(EditorCameraController camera) {
    // The first target's position is the anchor, and the gizmo grows with its distance along the
    // camera's forward axis. Example: distance 3 gives a scale of 12, and any distance below 0.25
    // gives the floor of 1.
    Vec3 anchor = new Vec3();
    if (selection.size() == 0) {
      anchor.setZero();
    } else {
      getTargetTransform(0).getPosition(anchor);
    }
    gizmoScale = MathFunc.max(1, com.ixledex.model.util.Utils.getDistanceToViewAlongForwardAxis(camera.getActiveCamera(), anchor) * 4);
  }
  ////////////////////////////////////////////////////////////////////////////////
  // Rendering
  ////////////////////////////////////////////////////////////////////////////////
  public final void render(Renderer renderer, Picker context) {
    // Nothing is drawn without a selection, so no pick colors are registered either.
    if (selection.size() == 0) {
      return;
    }

    // Each target's matrix is pushed on this modelview stack, so its handles are drawn in its
    // local space.
    MatrixStack   stack    = renderer.getCurrentContext().getGL().getGLc().getModelview();
    for (int i = 0; i < selection.size(); ++i) {

      // Draw handles for the current selection
      boolean hasBox = getTargetBox(i) != null;
      if (hasBox) {
        // During a drag only the dragged target's handles are drawn; while hovering or idle, every
        // target's handles are.
        boolean paintHandle = activeHandle == null || (activeIndex == i || !dragging);
        if (paintHandle) {
          // Calculate the transformation of the current selection
          Vec3 s = getTargetScale(i);
          // The box size times the target's scale is the extent that the sizes below derive from.
          Vec3 extent = getHandlePoint(i, null, Handle.size);
          extent.multiply(s);

          // Set handle defaults
          float size = MathFunc.max(extent.x, MathFunc.max(extent.y, extent.z)) / 10;
          // Handle boxes are a tenth of the largest extent; extent (2,4,6) gives 0.6.
          handleSize.set(size, size, size);

          // Set the bounding box size of the target
          boundsSize.set(extent);

          // Scale everything based on the size of the bounding box
          float displayFactor = MathFunc.max(1, (boundsSize.x + boundsSize.y + boundsSize.z) / 3);
          // The ring radius is the mean extent, at least 1; for (2,4,6) it is 4.
          ringSize.set(displayFactor, displayFactor, displayFactor);
          // coneSize is set anew to a quarter on each call, so the later divisions and
          // multiplications don't pile up across frames or targets.
          coneSize.multiply(Vec3.ONE, 0.25f);

          // Apply scale to the line size
          axisLength.set(extent);
          // Axes reach at least the ring radius and are then made 1.5 times longer.
          axisLength.max(axisLength, ringSize);
          axisLength.multiply(1.5f);

          // Planes are a third of the ring size; in the example, 4/3.
          planeSize.divide(ringSize, 3);

          // Apply local scaling
          axisLength.divide(axisLength, s);
          // Dividing by the local scale cancels the scale in the pushed matrix, so the drawn sizes
          // stay as computed here.
          ringSize.divide(ringSize, s);
          planeSize.divide(planeSize, s);
          handleSize.divide(handleSize, s);
          coneSize.divide(coneSize, s);

          // Apply a constant scale based on camera distance
          float gs = MathFunc.max(1, gizmoScale / displayFactor);
          // gs is gizmoScale over the display factor, at least 1; gizmoScale 20 and factor 4 give
          // 5. Handle boxes are not scaled by it.
          axisLength.multiply(gs);
          ringSize.multiply(gs);
          planeSize.multiply(gs);
          coneSize.multiply(gs);

          // Apply DPI scaling
          handleSize.multiply(UI.SCALE);
          // The shared matrix field is set before the draws because renderRotate inverts it to
          // bring the fixed pivot back into local space.
          matrix.set(getTargetMatrix(i));

          // Move to the correct position:
          stack.push();
          stack.multiply3x4(matrix);

          // Draw all the handles
          renderRotate(renderer, i, context);
          // Draw order: rings first, then translate arrows and planes, then scale boxes.
          renderTranslate(renderer, i, context);
          renderScale(renderer, i, context);

          // The pop pairs with the push above, so the next target starts from the caller's
          // modelview.
          stack.pop();
        }
      }
    }
  }

  /**
   * With a Picker each handle is drawn in its pick color; without one the normal colors are used,
   * and the scale guide points and the wire bounding box are added.
   */
  private void renderScale(Renderer renderer, int index, Picker colorContext) {
    // Configure handles
    boolean scale          = isHandleAvailable(Handle.scale);
    boolean scaleXY        = isHandleAvailable(Handle.scaleXY);
    boolean scaleYZ        = isHandleAvailable(Handle.scaleYZ);
    boolean scaleY         = isHandleAvailable(Handle.scaleY);
    boolean scaleXZ        = isHandleAvailable(Handle.scaleXZ);
    boolean scaleX         = isHandleAvailable(Handle.scaleX);
    boolean scaleZ         = isHandleAvailable(Handle.scaleZ);

    // The guide needs both scale hits of the active target and is never drawn in the pick pass.
    boolean showScaleLine = (colorContext == null && (index == activeIndex && startScaleHit != null && endScaleHit != null));

    // The line to visualize the scaling operation
    Vec3 scaleStart = new Vec3();
    Vec3 scaleEnd   = new Vec3();

    // Draw all the handles
    Array shapes = new Array();
    if (scale) {
      Color4b handleColor = getHandleColor(colorContext, index, Handle.scale);
      shapes.add(new com.ixledex.shape.geometry.Box(getHandlePoint(index, null, Handle.scale), handleSize, null).withColor(handleColor));
    }

    if (scaleXY) {
      Color4b handleColor = getHandleColor(colorContext, index, Handle.scaleXY);
      shapes.add(new com.ixledex.shape.geometry.Box(getHandlePoint(index, null, Handle.scaleXY), handleSize, null).withColor(handleColor));
    }

    if (scaleYZ) {
      Color4b handleColor = getHandleColor(colorContext, index, Handle.scaleYZ);
      shapes.add(new com.ixledex.shape.geometry.Box(getHandlePoint(index, null, Handle.scaleYZ), handleSize, null).withColor(handleColor));
    }

    if (scaleY) {
      Color4b handleColor = getHandleColor(colorContext, index, Handle.scaleY);
      shapes.add(new com.ixledex.shape.geometry.Box(getHandlePoint(index, null, Handle.scaleY), handleSize, null).withColor(handleColor));
    }

    if (scaleXZ) {
      Color4b handleColor = getHandleColor(colorContext, index, Handle.scaleXZ);
      shapes.add(new com.ixledex.shape.geometry.Box(getHandlePoint(index, null, Handle.scaleXZ), handleSize, null).withColor(handleColor));
    }

    if (scaleX) {
      Color4b handleColor = getHandleColor(colorContext, index, Handle.scaleX);
      shapes.add(new com.ixledex.shape.geometry.Box(getHandlePoint(index, null, Handle.scaleX), handleSize, null).withColor(handleColor));
    }

    if (scaleZ) {
      Color4b handleColor = getHandleColor(colorContext, index, Handle.scaleZ);
      shapes.add(new com.ixledex.shape.geometry.Box(getHandlePoint(index, null, Handle.scaleZ), handleSize, null).withColor(handleColor));
    }

    if (showScaleLine) {
      // The hits are world points, and the inverse matrix brings them into the target's local
      // space, where the stack currently is.
      Mat4x4 matrix = getTargetMatrix(activeIndex);
      matrix.inverse(matrix);

      Vec3 firstPoint = new Vec3();
      Vec3 lastPoint  = new Vec3();

      matrix.multiply(firstPoint, startScaleHit);
      matrix.multiply(lastPoint, endScaleHit);

      Vec3 d = new Vec3().subtract(lastPoint, firstPoint);
      d.normalize();

      scaleStart.addScale(firstPoint, d, -RAY_LENGTH);
      scaleEnd.addScale(firstPoint, d, RAY_LENGTH);

      Color4b white = Color4b.WHITE;
      shapes.add(new com.ixledex.shape.geometry.Box(firstPoint, handleSize, null).withColor(white));
      shapes.add(new com.ixledex.shape.geometry.Box(lastPoint, handleSize, null).withColor(white));
    }

    if (!shapes.isEmpty()) {
      ShapeRenderer.renderShape(renderer, false, true, null,
          new IShapeRepresentation[] { Aggregation.of(shapes).at(-handleSize.x / 2, -handleSize.y / 2, -handleSize.z / 2) });
    }

    // Draw the actual target bounding box
    boolean showBounds = colorContext == null;
    // The bounding box is drawn only in the display pass, so it is never pickable.
    Array shapes2 = new Array();
    if (showBounds) {
      Box box = getTargetBox(index);
      if (box != null) {
        shapes2.add(new com.ixledex.shape.geometry.Box(box.getMin(), box.getSize(new Vec3()), null).wired());
      }
    }
    if (!shapes2.isEmpty()) {
      ShapeRenderer.renderShape(renderer, false, true, null, new IShapeRepresentation[] { Aggregation.of(shapes2) });
    }
  }

  private void renderRotate(Renderer renderer, int index, Picker colorContext) {
    Vec3 handle = getHandlePoint(index, null, Handle.translate);

    // During a rotation the pivot stays fixed in world space while the target turns, so the rings
    // are placed at the pivot mapped back through the inverse of the current matrix.
    if (index == activeIndex && pivot != null) {
      Mat4x4 inverse = LocalMemory.get().mtx_1;
      inverse.inverse(matrix);

      // Recalculate where the center of the handle was
      handle = inverse.multiply(new Vec3(), pivot);
    }

    // Setup sizes (for this handle the sizes are the same)
    float ex = ringSize.x;
    float ey = ringSize.y;
    float ez = ringSize.z;

    // Configure handles
    boolean rotateX = isHandleAvailable(Handle.rotateX);
    boolean rotateY = isHandleAvailable(Handle.rotateY);
    boolean rotateZ = isHandleAvailable(Handle.rotateZ);

    // Draw rings for rotation:
    int stacks = 10;
    // During any drag on a constrained handle the rings use 40 segments instead of 10 and get a
    // null range in place of the fixed Vec2 ranges used otherwise.
    if (isOtherHandleActive(Handle.rotateX)) {
      stacks = 40;
    }

    Array shapes = new Array();
    if (rotateX) {
      Color4b ellipseColor = getHandleColor(colorContext, index, Handle.rotateX);
      Ellipse xRing      = new Ellipse(ey, ez, isOtherHandleActive(Handle.rotateX) ? null : new Vec2(0.25f, 0.5f), stacks).withColor(ellipseColor);
      shapes.add(xRing.wired().at(handle, Orientation.AXIS_X));
    }

    if (rotateY) {
      Color4b ellipseColor = getHandleColor(colorContext, index, Handle.rotateY);
      Ellipse yRing      = new Ellipse(ex, ez, isOtherHandleActive(Handle.rotateY) ? null : new Vec2(0.0f, 0.25f), stacks).withColor(ellipseColor);
      shapes.add(yRing.wired().at(handle, Orientation.AXIS_Y));
    }

    if (rotateZ) {
      Color4b ellipseColor = getHandleColor(colorContext, index, Handle.rotateZ);
      Ellipse zRing      = new Ellipse(ex, ey, isOtherHandleActive(Handle.rotateZ) ? null : new Vec2(0.75f, 1.0f), stacks).withColor(ellipseColor);
      shapes.add(zRing.wired().at(handle, Orientation.AXIS_Z));
    }

    if (!shapes.isEmpty()) {
      IGL gl = renderer.getCurrentContext().getGL();
      // The line width is raised for the rings only and reset to 1 afterwards, so later lines are
      // unaffected.
      gl.glLineWidth(ROTATE_LINE_WIDTH * UI.SCALE);

      ShapeRenderer.renderShape(renderer, false, true, null, new IShapeRepresentation[] { Aggregation.of(shapes) });

      gl.glLineWidth(1);
    }

    // Draw the pivot line
    boolean showPivot = (colorContext == null && index == activeIndex && (rotateStart != null && rotateEnd != null));
    // Draws two unit-length spokes from the ring center, one toward where the rotation started and
    // one toward where it is now.
    if (showPivot) {
      Mat4x4 matrix = getTargetMatrix(activeIndex);
      matrix.inverse(matrix);

      LocalMemory memory = LocalMemory.get();

      Vec3 lineStart = memory.vec_1;
      lineStart.subtract(rotateStart, pivot);
      lineStart.normalize();
      // The directions are mapped to local space with transform, as vectors, and then offset by
      // the local ring center.
      matrix.transform(lineStart, lineStart);
      lineStart.add(handle);

      Vec3 lineEnd = memory.vec_2;
      lineEnd.subtract(rotateEnd, pivot);
      lineEnd.normalize();
      matrix.transform(lineEnd, lineEnd);
      lineEnd.add(handle);

      Vec3Array vecs = new Vec3Array(4);
      vecs.set(0, handle);
      vecs.set(1, lineStart);
      vecs.set(2, handle);
      vecs.set(3, lineEnd);
      ShapeRenderer.renderShape(renderer, false, false, null, new IShapeRepresentation[] { new Lines(vecs) });
    }
  }

  private void renderTranslate(Renderer renderer, int index, Picker colorContext) {
    Vec3 handle = getHandlePoint(index, null, Handle.translate);

    // Setup sizes
    float axisX = axisLength.x;
    float axisY = axisLength.y;
    float axisZ = axisLength.z;

    // Configure handles
    boolean translateX  = isHandleAvailable(Handle.translateX);
    boolean translateY  = isHandleAvailable(Handle.translateY);
    boolean translateZ  = isHandleAvailable(Handle.translateZ);

    boolean translateXY = isHandleAvailable(Handle.translateXY);
    boolean translateYZ = isHandleAvailable(Handle.translateYZ);
    boolean translateXZ = isHandleAvailable(Handle.translateXZ);

    // min, mid and max just hold the handle's x, y and z; each arrow end adds the axis length to
    // one of them.
    float   min         = handle.x;
    float   mid         = handle.y;
    float   max         = handle.z;

    // Line to visualize the pivot
    Vec3 lineStart = new Vec3();
    Vec3 lineEnd   = new Vec3();

    Array shapes = new Array();
    if (translateX) {
      Color4b lineColor = getHandleColor(colorContext, index, Handle.translateX);
      shapes.add(Lines.line(handle, new Vec3(min + axisX, mid, max)).withColor(lineColor));
    }
    if (translateY) {
      Color4b lineColor = getHandleColor(colorContext, index, Handle.translateY);
      shapes.add(Lines.line(handle, new Vec3(min, mid + axisY, max)).withColor(lineColor));
    }
    if (translateZ) {
      Color4b lineColor = getHandleColor(colorContext, index, Handle.translateZ);
      shapes.add(Lines.line(handle, new Vec3(min, mid, max + axisZ)).withColor(lineColor));
    }
    if (!shapes.isEmpty()) {
      IGL gl = renderer.getCurrentContext().getGL();
      gl.glLineWidth(TRANSLATE_LINE_WIDTH * UI.SCALE);

      ShapeRenderer.renderShape(renderer, false, true, null, new IShapeRepresentation[] { Aggregation.of(shapes) });

      gl.glLineWidth(1);
    }

    // Draw translation planes
    Array shapes2 = new Array();
    if (translateXY) {
      Color4b planeColor = getHandleColor(colorContext, index, Handle.translateXY);
      // Each translation plane is a box of zero thickness along the axis it does not move in.
      shapes2.add(new com.ixledex.shape.geometry.Box(handle, new Vec3(planeSize.x, planeSize.y, 0), null).withColor(planeColor));
    }
    if (translateYZ) {
      Color4b planeColor = getHandleColor(colorContext, index, Handle.translateYZ);
      shapes2.add(new com.ixledex.shape.geometry.Box(handle, new Vec3(0, planeSize.y, planeSize.z), null).withColor(planeColor));
    }
    if (translateXZ) {
      Color4b planeColor = getHandleColor(colorContext, index, Handle.translateXZ);
      shapes2.add(new com.ixledex.shape.geometry.Box(handle, new Vec3(planeSize.x, 0, planeSize.z), null).withColor(planeColor));
    }
    if (!shapes2.isEmpty()) {
      IGL gl = renderer.getCurrentContext().getGL();
      // Blending is turned on only for the display pass, so the 0.15-alpha plane colors show
      // through; the pick pass draws them unblended, so the pick colors are written as they are.
      boolean colorPicking = colorContext!= null;
      // 3042: GL_BLEND
      if(!colorPicking) {
        gl.glEnable(3042);
      }
      ShapeRenderer.renderShape(renderer, false, true, null, new IShapeRepresentation[] { Aggregation.of(shapes2) });
      if(!colorPicking) {
        gl.glDisable(3042);
      }
    }

    // Configure handles
    boolean translate = isHandleAvailable(Handle.translate);

    // The guide line needs both hits from translateAlongAxis or translateAlongPlane, and shows
    // only for the active target in the display pass.
    boolean showPivot = (colorContext == null && index == activeIndex && (firstHit != null && lastHit != null));

    // Draw translate handles and maybe line
    Array shapes3 = new Array();
    if (translateX || translateY || translateZ || showPivot) {
      if (translateX) {
        Color4b handleColor = getHandleColor(colorContext, index, Handle.translateX);
        // Arrow tips are cones at the ends of the axis lines.
        Cone accor        = new Cone(coneSize.x, coneSize.y / 2, 0, null, 4, true).withColor(handleColor);
        shapes3.add(accor.at((new Vec3(min + axisX, mid, max)), Orientation.AXIS_X));
      }

      if (translateY) {
        Color4b handleColor = getHandleColor(colorContext, index, Handle.translateY);
        Cone accor        = new Cone(coneSize.y, coneSize.x / 2, 0, null, 4, true).withColor(handleColor);
        shapes3.add(accor.at((new Vec3(min, mid + axisY, max)), Orientation.AXIS_Y));
      }

      if (translateZ) {
        Color4b handleColor = getHandleColor(colorContext, index, Handle.translateZ);
        Cone accor        = new Cone(coneSize.z, coneSize.x / 2, 0, null, 4, true).withColor(handleColor);
        shapes3.add(accor.at((new Vec3(min, mid, max + axisZ)), Orientation.AXIS_Z));
      }

      if (translate) {
        Color4b handleColor = getHandleColor(colorContext, index, Handle.translate);
        shapes3.add(new com.ixledex.shape.geometry.Box(handle, handleSize, null).withColor(handleColor));
      }

      if (showPivot) {
        // firstHit and lastHit are world points that the inverse matrix takes to local space; the
        // line then runs RAY_LENGTH both ways from the first hit along the drag direction.
        Mat4x4 matrix = getTargetMatrix(activeIndex);
        matrix.inverse(matrix);

        Vec3 firstPoint = new Vec3();
        Vec3 lastPoint  = new Vec3();

        matrix.multiply(firstPoint, firstHit);
        matrix.multiply(lastPoint, lastHit);

        Vec3 d = new Vec3().subtract(lastPoint, firstPoint);
        d.normalize();

        lineStart.addScale(firstPoint, d, -RAY_LENGTH);
        lineEnd.addScale(firstPoint, d, RAY_LENGTH);

        // The end-point spheres use half the smaller of the two cone sizes.
        float size  = Math.min(coneSize.x, coneSize.y) / 2;
        Color4b white = Color4b.WHITE;
        Sphere begin = new Sphere(size, 10, 10, false, false).withColor(white);
        shapes3.add(begin.at(firstPoint));
        Sphere end   = new Sphere(size, 10, 10, false, false).withColor(white);
        shapes3.add(end.at(lastPoint));
      }

      if (!shapes3.isEmpty()) {
        ShapeRenderer.renderShape(renderer, false, true, null, new IShapeRepresentation[] { Aggregation.of(shapes3) });
      }
    }

    // Draw the pivot line
    if (showPivot) {
      ShapeRenderer.renderShape(renderer, false, false, null, new IShapeRepresentation[] { Lines.line(lineStart, lineEnd) });
    }
  }

  /**
   * In the pick pass each handle gets a color id keyed by owner, target index and handle, which is
   * how handlePick later learns what was under the pointer.
   */
  private Color4b getHandleColor(Picker colorContext, int index, Handle h) {
    if (colorContext != null) {
      PickKey<T> key = new PickKey<T>(this, index, h);
      int colorId          = colorContext.getColorId(key);
      return new Color4b().set(colorId);
    }

    switch (h) {
      case translate:
        return pickColor(h, index, new Color4b().set(0.6f, 0.6f, 0.6f, 1));

      case translateX:
        return pickColor(h, index, Color4b.RED);

      case translateY:
        return pickColor(h, index, Color4b.GREEN);

      case translateZ:
        return pickColor(h, index, Color4b.BLUE);

      case translateXY:
        // The plane handles use 0.15 alpha, so they appear translucent under the blending in
        // renderTranslate.
        return pickColor(h, index, new Color4b().set(0, 0, 1, 0.15f));

      case translateYZ:
        return pickColor(h, index, new Color4b().set(1, 0, 0, 0.15f));

      case translateXZ:
        return pickColor(h, index, new Color4b().set(0, 1, 0, 0.15f));

      case rotateX:
        return pickColor(h, index, Color4b.CYAN);

      case rotateY:
        return pickColor(h, index, Color4b.MAGENTA);

      case rotateZ:
        return pickColor(h, index, Color4b.YELLOW);

      case scale:
      case scaleX:
      case scaleY:
      case scaleZ:
      case scaleXY:
      case scaleXZ:
      case scaleYZ:
        return pickColor(h, index, Color4b.WHITE);

      default:
        return defaultColor();
    }
  }

  /**
   * Only this handle on this target is highlighted; the same handle on other targets keeps its
   * color.
   */
  private Color4b pickColor(Handle handle, int index, Color4b color) {
    if (activeHandle != handle || activeIndex != index) {
      return color;
    }
    return HIGHLIGHT_COLOR;
  }

  private static Color4b defaultColor() {
    return Color4b.WHITE;
  }
  ////////////////////////////////////////////////////////////////////////////////
  // Input handling
  ////////////////////////////////////////////////////////////////////////////////
  @Override
  public final void processInput(SceneView scene, IInput input) {
    // Runs each frame. Outside a drag it can only start one through G, R or S. During a drag it
    // maps the pointer to world points, applies one step through the active handle's routine, and
    // handles axis switches and escape.
    View view = scene.getView();

    // These fields are required to limit the availability of certain handles
    // Button 0: left; keys 16/17/18: shift/ctrl/alt
    leftButtonDown = input.isButtonPressed(0) > 0;
    // Shift also counts toward limitHandles, so it selects uniform scaling only in a drag already
    // underway.
    uniformScale = input.isKeyPressed(16) > 0;
    // Any of shift, ctrl or alt blocks the starting shortcuts and the axis keys below.
    boolean limitHandles = input.isKeyPressed(17) > 0 || input.isKeyPressed(16) > 0 || input.isKeyPressed(18) > 0;

    boolean started      = false;
    // Shortcuts work only with exactly one selected item, and act on index 0.
    if (!dragging) {
      // Enter edit mode if a shortcut is pressed
      if (!limitHandles && selection.size() == 1) {
        if (input.isKeyPressed(71) > 0) { // G
          started = true;

          // Enable translation with the same logic as when one of the translation handles would have been picked.
          activeHandle = Handle.translate;
          activeIndex  = 0;

          Mat4x4 m = getTargetMatrix(activeIndex);
          // A shortcut drag takes its start point from the handle; a picked drag gets its start
          // from the first unprojected pointer further down.
          startPosition = getHandlePoint(activeIndex, m, activeHandle);
        } else if (input.isKeyPressed(82) > 0) { // R
          started = true;

          // Enable rotation around the X axis
          activeHandle = Handle.rotateX;
          activeIndex  = 0;

          Mat4x4 m = getTargetMatrix(activeIndex);
          // The rotate shortcut starts from the scale handle's point, the box maximum.
          startPosition = getHandlePoint(activeIndex, m, Handle.scale);
        } else if (input.isKeyPressed(83) > 0) { // S
          started = true;

          // Enable uniform scaling
          activeHandle = Handle.scale;
          activeIndex  = 0;

          Mat4x4 m = getTargetMatrix(activeIndex);
          startPosition = getHandlePoint(activeIndex, m, activeHandle);
        }
      }

      // No shortcut pressed
      if (!started) {
        // Without a drag or a shortcut there is nothing to do.
        return;
      }

      beginDrag();
      updateCursor();
    }

    // Axis shortcuts switch the active handle to a constrained one
    Handle constraint = null;
    // Axis keys count only while the left button is up, and they switch within the same family;
    // pressing X while dragging translateY selects translateX. The key of the axis already active
    // gives no switch.
    if (!limitHandles && input.isButtonPressed(0) == 0) {
      if (input.isKeyPressed(88) > 0) { // X
        switch (activeHandle) {
          case translateY:
          case translateZ:
          case translate:
            constraint = Handle.translateX;
            break;

          case rotateY:
          case rotateZ:
            constraint = Handle.rotateX;
            break;

          case scaleY:
          case scaleZ:
          case scale:
            constraint = Handle.scaleX;
            break;
        }
      } else if (input.isKeyPressed(89) > 0) { // Y
        switch (activeHandle) {
          case translateX:
          case translateZ:
          case translate:
            constraint = Handle.translateY;
            break;

          case rotateX:
          case rotateZ:
            constraint = Handle.rotateY;
            break;

          case scaleX:
          case scaleZ:
          case scale:
            constraint = Handle.scaleY;
            break;
        }
      } else if (input.isKeyPressed(90) > 0) { // Z
        switch (activeHandle) {
          case translateX:
          case translateY:
          case translate:
            constraint = Handle.translateZ;
            break;

          case rotateX:
          case rotateY:
            constraint = Handle.rotateZ;
            break;

          case scaleX:
          case scaleY:
          case scale:
            constraint = Handle.scaleZ;
            break;
        }
      }
    }

    // 27: escape
    if (input.isKeyClicked(27) > 0) {
      // Escape is acted on at the end of this call, after the last step has run.
      cancelRequested = true;
    }

    // origin and size are never dragged.
    if (activeHandle == null || !activeHandle.isConstrained()) {
      return;
    }

    // Guards against an index made stale by a removal or a new selection.
    if (activeIndex < 0 || activeIndex >= selection.size()) {
      return;
    }

    // On escape or an axis switch the pointer is not read again, and the step below runs from the
    // current point back to the start point.
    boolean interacted = cancelRequested || constraint != null;
    if (!interacted) {
      // Convert the pointer to viewport coordinates
      Point p = input.getPointer().clone();
      view.viewport.pointerToViewport(p, p);

      // Keeping the previous frame's pointer lets lastPosition and currentPosition form one step.
      previousPointer = pointer;
      pointer         = p;
    }

    // Calculate pivot point for mapping
    Vec3 handlePoint = getHandlePoint(activeIndex, getTargetMatrix(activeIndex), activeHandle);

    // Function to unproject a mouse location to a world point
    lastPosition = ViewRays.mouseToWorld(previousPointer, handlePoint, view);
    // The handle point anchors the unprojection; a null result is handled by the fallback below.
    currentPosition = ViewRays.mouseToWorld(pointer, handlePoint, view);

    // Fall back to the start position where no previous position is known
    if (lastPosition == null) {
      // When no previous point unprojects, lastPosition takes startPosition; for a picked drag
      // startPosition stays null until a frame has a previous point, which then becomes the fixed
      // start.
      lastPosition = startPosition;
    } else if (startPosition == null) {
      startPosition = lastPosition;
    }
    if (interacted) {
      // Swaps the ends, so the step goes from where the pointer is now to startPosition.
      lastPosition = currentPosition == null ? startPosition : currentPosition;
      currentPosition = startPosition;
    }

    // Check if we actually need to change anything
    if (lastPosition == null || currentPosition == null || lastPosition.equals(currentPosition)) {
      // A missing point or a pointer that has not moved changes nothing and sends no
      // notifications.
      return;
    }

    // Prepare picked targets for manipulation
    if (!changePending) {
      // beforeChange is sent only once per drag, at the first frame that actually moves something.
      changePending = true;
      notifyBeforeChange();
    }

    // Perform the actual action
    switch (activeHandle) {
      case translate:
        // A null axis means free translation following the pointer.
        translateAlongAxis((Vec3) null);
        break;

      case translateX:
        translateAlongAxis(Vec3.AXIS_X);
        break;

      case translateY:
        translateAlongAxis(Vec3.AXIS_Y);
        break;

      case translateZ:
        translateAlongAxis(Vec3.AXIS_Z);
        break;

      case translateXY:
        // Plane handles pass the normal of their plane, the axis left out of their name.
        translateAlongPlane(Vec3.AXIS_Z);
        break;

      case translateYZ:
        translateAlongPlane(Vec3.AXIS_X);
        break;

      case translateXZ:
        translateAlongPlane(Vec3.AXIS_Y);
        break;

      case rotateX:
        rotateAroundAxis(Vec3.AXIS_X);
        break;

      case rotateY:
        rotateAroundAxis(Vec3.AXIS_Y);
        break;

      case rotateZ:
        rotateAroundAxis(Vec3.AXIS_Z);
        break;

      case scale:
        // Shift selects the line projection in scaleAlong; without it, the plane branch is taken.
        scaleAlong(uniformScale, Vec3.ONE);
        break;

      case scaleX:
        // Single-axis scales always project onto the guide line.
        scaleAlong(true, Vec3.AXIS_X);
        break;

      case scaleY:
        scaleAlong(true, Vec3.AXIS_Y);
        break;

      case scaleZ:
        scaleAlong(true, Vec3.AXIS_Z);
        break;

      case scaleXY:
        scaleAlong(uniformScale, Vec3.PLANE_XY);
        break;

      case scaleXZ:
        scaleAlong(uniformScale, Vec3.PLANE_XZ);
        break;

      case scaleYZ:
        scaleAlong(uniformScale, Vec3.PLANE_YZ);
        break;

      default:
        // Every constrained handle is covered above, so this is not reached after the
        // isConstrained check.
        throw new IllegalStateException();
    }

    // Switch to the constrained handle
    if (interacted && constraint != null) {
      // The switch happens after the step back to the start point, so the old handle undoes its
      // motion before the new one takes over.
      activeHandle = constraint;

      // Reset the drag state for the new handle
      previousPointer = null;
      // Clearing the pointers and hits makes the next frame start like a new drag of the new
      // handle.
      pointer         = null;
      pivot           = null;
      firstHit        = null;
      rotateStart     = null;
      startScaleHit = null;

      // We're now transforming in constraint mode. Simulate this Handle
      switch (activeHandle) {
        case scale:
        case scaleX:
        case scaleY:
        case scaleZ:
          // Scale handles get a fresh startPosition at their own handle point; the others keep the
          // old one.
          Mat4x4 m = getTargetMatrix(activeIndex);
          startPosition = getHandlePoint(activeIndex, m, activeHandle);
          break;
      }
    }

    // Commit final action
    if (cancelRequested) {
      // Process final change
      if (changePending) {
        // Escape sends finish instead of afterChange and then calls endDrag; changePending is
        // cleared first, so endDrag sends no second notification.
        changePending = false;
        notifyCommit();
      }

      // Finish drag
      endDrag();
    }
  }

  /**
   * Ends only a hover state; a running drag is left alone.
   */
  public final void cancelHover() {
    if (!dragging) {
      endDrag();
    }
  }
  ////////////////////////////////////////////////////////////////////////////////
  // Transformations
  ////////////////////////////////////////////////////////////////////////////////
  private void translateAlongAxis(Vec3 u) {
    // Calculate the world based handle center of the active target
    Mat4x4 matrix = getTargetMatrix(activeIndex);
    // pos is the active handle in world space, and the axis line passes through it.
    Vec3      pos    = getHandlePoint(activeIndex, matrix, activeHandle);

    // Calculate the offset
    Vec3 offset = new Vec3();
    if (u == null) {
      // In free translation the offset runs from the world origin-handle point to the pointer's
      // world point, and the status shows the distance from the drag start.
      final Vec3 from = getHandlePoint(activeIndex, matrix, Handle.origin);
      offset.subtract(currentPosition, from);

      float distance = currentPosition.distance(startPosition);
      listener.setStatus(Float.toString(distance));
    } else {
      Vec3 axis = new Vec3();
      // The local axis is mapped into world space, so constrained moves follow the target's
      // rotated axes.
      matrix.transform(axis, u);

      Line line = new Line();
      line.setDirection(pos, axis);

      // Project the positions onto the axis
      final Vec3 startLocal = ViewRays.closestPointToLine(line, startPosition, listener);
      final Vec3 lastLocal  = ViewRays.closestPointToLine(line, lastPosition, listener);
      final Vec3 local      = ViewRays.closestPointToLine(line, currentPosition, listener);

      // The projected points give an incremental offset from last to current, while the status
      // shows the total distance from the start along the axis. Example: start at 0, last at 2 and
      // current at 3 along the axis applies 1 and shows 3.
      offset.subtract(local, lastLocal);
      Vec3 distance = new Vec3();
      distance.subtract(local, startLocal);
      float d = distance.magnitude();
      listener.setStatus(Float.toString(d));

      if (firstHit == null) {
        firstHit = lastLocal;
      }
      lastHit = local;
    }

    // Every target gets the same offset, not just the active one.
    applyDelta(offset);
  }

  private void translateAlongPlane(Vec3 n) {
    // Calculate the world based handle center of the active target
    Mat4x4 matrix = getTargetMatrix(activeIndex);
    Vec3      pos    = getHandlePoint(activeIndex, matrix, activeHandle);

    // Calculate the offset
    Vec3 offset = new Vec3();

    Vec3 normal = new Vec3();
    // The plane normal is the local axis mapped to world space, and the plane passes through the
    // handle.
    matrix.transform(normal, n);

    Plane plane = new Plane();
    plane.setFromNormal(normal, pos);

    // We're interested in the world coordinates:
    final Vec3 startWorldspace = ViewRays.intersectPlane(plane, startPosition, listener);
    final Vec3 lastWorldspace  = ViewRays.intersectPlane(plane, lastPosition, listener);
    final Vec3 currentWorldspace  = ViewRays.intersectPlane(plane, currentPosition, listener);
    // Same scheme as the axis case: the offset is the step between the last and current plane
    // hits, and the status shows the total distance from the start hit.
    offset.subtract(currentWorldspace, lastWorldspace);

    Vec3 distance = new Vec3();
    distance.subtract(currentWorldspace, startWorldspace);
    float d = distance.magnitude();
    listener.setStatus(Float.toString(d));

    if (firstHit == null) {
      firstHit = lastWorldspace;
    }
    lastHit = currentWorldspace;

    applyDelta(offset);
  }

  /**
   * Scales every target about the origin-handle point. oneDimensional projects the pointer onto
   * the line from the pivot through the first hit; otherwise the pointer is intersected with a
   * plane through the pivot whose normal is ONE minus f, in the target's axes. f also selects
   * which axes get a ratio.
   */
  private void scaleAlong(boolean oneDimensional, Vec3 f) {
    // Calculate the world based handle center of the active target
    Mat4x4 matrix = getTargetMatrix(activeIndex);
    Vec3      pos    = getHandlePoint(activeIndex, matrix, activeHandle);
    Vec3      pivot  = getHandlePoint(activeIndex, matrix, Handle.origin);

    // Calculate axis for scale-line
    if (startScaleHit == null) {
      // The first hit is the handle's own world position and stays for the whole drag, which fixes
      // the scale direction.
      startScaleHit = pos;
    }

    Vec3 scaleDir = new Vec3();
    scaleDir.subtract(startScaleHit, pivot);
    scaleDir.normalize();

    final Vec3 local;
    if (oneDimensional) {
      Line scaleLine = new Line();
      scaleLine.setDirection(pivot, scaleDir);
      local = ViewRays.closestPointToLine(scaleLine, currentPosition, listener);
    } else {
      Vec3 a = new Vec3();
      a.subtract(Vec3.ONE, f);

      Vec3 normal = new Vec3();
      matrix.transform(normal, a);

      Plane scalePlane = new Plane();
      scalePlane.setFromNormal(normal, pivot);

      // We're interested in the world coordinates:
      local = ViewRays.intersectPlane(scalePlane, currentPosition, listener);
    }

    // Update the end hit
    currentPosition.set(local);
    // currentPosition is overwritten in place with the projected point, and endScaleHit refers to
    // that same vector for the guide.
    endScaleHit = currentPosition;

    // Update the lock axis
    Vec3 p1         = startScaleHit;
    // p1 is the first hit, p2 the handle now and p3 the pointer, all world points.
    Vec3 p2         = pos;
    Vec3 p3         = currentPosition;
    Vec3 lockVector = f;
    // xy, xz and yz are true where f has a non-zero x, y and z component, and each enables the
    // matching block below.
    boolean xy         = lockVector.x != 0;
    boolean xz         = lockVector.y != 0;
    boolean yz         = lockVector.z != 0;

    /*
     * Apply the change to each target
     */
    final Line  axis = new Line();
    final Vec3 p1p = new Vec3();
    final Vec3 p2p = new Vec3();
    final Vec3 p3p = new Vec3();

    for (int i = 0; i < selection.size(); ++i) {
      Mat4x4 m = getTargetMatrix(activeIndex);

      // Calculate the scale that needs to be applied for each axis
      Vec3 scale = new Vec3(1, 1, 1);
      // scale is the total ratio from the first hit, used for the status; last is the ratio from
      // the handle's current place, which is what gets applied this frame.
      Vec3 last  = new Vec3(1, 1, 1);

      if (xy) {
        axis.setDirection(pivot, getAxisX(m));

        // Each point is projected onto the axis through the pivot and measured from it. Example:
        // with the pivot at 0, the first hit at 2, the handle at 3 and the pointer at 4, scale.x
        // is 4/2 = 2 and last.x is 4/3; a pointer at -1 flips the sign and mirrors.
        axis.project(p1p, p1);
        p1p.subtract(pivot);

        axis.project(p2p, p2);
        p2p.subtract(pivot);

        axis.project(p3p, p3);
        p3p.subtract(pivot);

        float d1 = p1p.magnitude();
        float d2 = p2p.magnitude();
        float d3 = p3p.magnitude();

        // A zero distance leaves the ratio at 1 instead of dividing by zero or collapsing the
        // scale to nothing.
        if (d1 * d3 != 0) {
          scale.x *= MathFunc.sign(p1p.dot(p3p)) * d3 / d1;
        }
        if (d2 * d3 != 0) {
          last.x *= MathFunc.sign(p2p.dot(p3p)) * d3 / d2;
        }
      }

      if (xz) {
        axis.setDirection(pivot, getAxisY(m));

        axis.project(p1p, p1);
        p1p.subtract(pivot);

        axis.project(p2p, p2);
        p2p.subtract(pivot);

        axis.project(p3p, p3);
        p3p.subtract(pivot);

        float d1 = p1p.magnitude();
        float d2 = p2p.magnitude();
        float d3 = p3p.magnitude();

        if (d1 * d3 != 0) {
          scale.y *= MathFunc.sign(p1p.dot(p3p)) * d3 / d1;
        }
        if (d2 * d3 != 0) {
          last.y *= MathFunc.sign(p2p.dot(p3p)) * d3 / d2;
        }
      }

      if (yz) {
        axis.setDirection(pivot, getAxisZ(m));

        axis.project(p1p, p1);
        p1p.subtract(pivot);

        axis.project(p2p, p2);
        p2p.subtract(pivot);

        axis.project(p3p, p3);
        p3p.subtract(pivot);

        float d1 = p1p.magnitude();
        float d2 = p2p.magnitude();
        float d3 = p3p.magnitude();

        if (d1 * d3 != 0) {
          scale.z *= MathFunc.sign(p1p.dot(p3p)) * d3 / d1;
        }
        if (d2 * d3 != 0) {
          last.z *= MathFunc.sign(p2p.dot(p3p)) * d3 / d2;
        }
      }

      if (i == activeIndex) {
        switch (activeHandle) {
          case scale:
            if (oneDimensional) {
              // The uniform box shows the mean ratio only in line mode.
              float ratio = (scale.x + scale.y + scale.z) / 3;
              listener.setStatus(Float.toString(ratio));
            }
            break;

          case scaleX:
            listener.setStatus(Float.toString(scale.x));
            break;

          case scaleY:
            listener.setStatus(Float.toString(scale.y));
            break;

          case scaleZ:
            listener.setStatus(Float.toString(scale.z));
            break;
        }
      }

      // Transform from old local space
      final Vec3 volumeOrigin = getHandlePoint(i, null, Handle.origin);
      PivotMode oldOrigin = origin;
      // origin is switched only long enough for getHandlePoint to report the model origin, then
      // restored, because rendering and the other routines read it.
      origin      = PivotMode.ModelOrigin;
      final Vec3 modelspace   = getHandlePoint(i, null, Handle.origin);
      origin      = oldOrigin;

      // Transform to world space with scale applied again
      matrix = getTargetMatrix(i);
      Vec3 world  = new Vec3();
      world.subtract(volumeOrigin, modelspace);
      // The offset (volume origin minus model origin) times (1 - last) keeps the volume origin in
      // place while the scale acts about the model origin. Example: with the volume origin at
      // local x = 1, the model origin at 0 and last.x = 2, the point would move to 2; the offset 1
      // * (1 - 2) = -1 brings it back to 1.
      world.multiply(new Vec3().subtract(Vec3.ONE, last));
      // The local offset is carried to world space as a vector.
      matrix.transform(world, world);

      // Apply delta to old local space
      Transform t = makeTransform(world, last);
      setTargetTransform(i, t);
    }
  }

  /**
   * Rotates every target about the fixed pivot and the active target's axis n. The status shows
   * the angle from the drag start to now, while each frame applies only the angle from the last to
   * the current plane hit.
   */
  private void rotateAroundAxis(Vec3 n) {
    // Calculate the world based coordinate center of the transform handles
    Mat4x4 matrix = getTargetMatrix(activeIndex);

    // Keep the pivot fixed for the whole drag
    if (pivot == null) {
      // Computed once per drag and cleared by resetDrag, so the center does not drift as the
      // target turns.
      pivot = getHandlePoint(activeIndex, matrix, Handle.origin);
    }

    Vec3 worldNormal = new Vec3();
    Vec3 a1 = new Vec3();
    Vec3 a2 = new Vec3();
    Vec3 a3 = new Vec3();
    for (int i = 0; i < selection.size(); ++i) {
      // Each target uses its own matrix for the local-space steps, but the plane comes from the
      // active target's axis and the shared pivot; worldNormal is recomputed each pass because the
      // loop body later turns it into local space.
      Mat4x4 targetMatrix = getTargetMatrix(i);

      // Get the axis to rotate around
      matrix.transform(worldNormal, n);

      // Create the plane we want to intersect with
      Plane plane = new Plane();
      plane.setFromNormal(worldNormal, pivot);

      // Get the three at the beginning, at the end of the pointer and current
      Vec3 p1 = ViewRays.intersectPlane(plane, startPosition, listener);
      Vec3 p2 = ViewRays.intersectPlane(plane, lastPosition, listener);
      Vec3 p3 = ViewRays.intersectPlane(plane, currentPosition, listener);

      // Store the last intersection point of the target
      if (i == activeIndex) {
        if (rotateStart == null) {
          // rotateStart is the first previous-pointer hit; rotateEnd is the current hit moved
          // along its direction to the same distance from the pivot.
          rotateStart = p2.clone();
        }
        Vec3 delta = new Vec3();
        delta.subtract(p3, pivot);
        delta.magnitude(new Vec3().subtract(rotateStart, pivot).magnitude());
        delta.add(pivot);
        rotateEnd = delta;
      }

      // Calculate local space
      p1.subtract(pivot);
      p2.subtract(pivot);
      p3.subtract(pivot);

      // Project to this plane to make sure that everything is relative to it
      plane.projectVector(a1, p1);
      // The vectors are projected into the plane and normalized, so only their directions matter
      // for the angles.
      a1.normalize();

      plane.projectVector(a2, p2);
      a2.normalize();

      plane.projectVector(a3, p3);
      a3.normalize();

      // Calculate how much to rotate based on the current position on this plane
      if (i == activeIndex) {
        // Example: with the start at 0°, the last hit at 30° and the current hit at 40°, the
        // status shows 40 and the target turns by 10.
        float rad = a1.angleOriented(a3, worldNormal);
        float deg = MathFunc.toDegrees(rad);
        listener.setStatus(deg + " \u00b0");
      }

      // Do the same for the two additional vectors
      float angle = a2.angleOriented(a3, worldNormal);

      // The axis is taken into the target's local frame before it is handed to
      // setRotationAroundPivot.
      targetMatrix.transformTransposed(worldNormal, worldNormal);

      // Calculate the model origin of the target
      PivotMode oldOrigin = origin;
      origin         = PivotMode.ModelOrigin;
      Vec3 modelspace    = getHandlePoint(i, null, Handle.origin);
      origin         = oldOrigin;

      // Apply the rotation in the matrix
      targetMatrix.unscale();
      // The unscaled matrix maps the model origin to world space, and world is the pivot relative
      // to that point.
      targetMatrix.multiply(modelspace, modelspace);

      // Calculate the location of the target relative to the pivot
      Vec3 world  = new Vec3().subtract(pivot, modelspace);

      // Transform the target to face the rotation plane:
      Transform t = new Transform();
      // The result is sanitized before it reaches the target.
      t.setRotationAroundPivot(targetMatrix, world, worldNormal, angle);

      /*
       * Apply the change to the target
       */
      setTargetTransform(i, sanitizeTransform(t));
    }
  }

  private void applyDelta(Vec3 local) {
    Transform t = makeTransform(local, null);
    // One shared Transform is passed to every target.
    for (int i = 0; i < selection.size(); ++i) {
      setTargetTransform(i, t);
    }
  }

  private static Transform makeTransform(Vec3 local, Vec3 scale) {
    Transform result = new Transform();
    result.setPosition(local);
    // Rotation is always null, and scale is null for translations; sanitizeTransform then checks
    // what remains.
    result.setRotation(null);
    result.setScale(scale);
    return sanitizeTransform(result);
  }

  /**
   * Each component that fails its validity check is logged and set to null, and the caller still
   * gets the Transform back.
   */
  private static Transform sanitizeTransform(Transform t) {
    if (!MathFunc.isVectorValid(t.getPosition(new Vec3()))) {
      Log.println("NaN position detected");
      t.setPosition(null);
    }
    if (!MathFunc.isQuaternionValid(t.getRotation(new Quat()))) {
      Log.println("NaN quaternion detected");
      t.setRotation(null);
    }
    if (!MathFunc.isVectorValid(t.getScale(new Vec3()))) {
      Log.println("NaN scale detected");
      t.setScale(null);
    }
    return t;
  }

  /**
   * Configure the transformation origin strategy.
   * 
   * @param o The new strategy
   */
  public final void setOrigin(PivotMode o) {
    // Takes effect at the next getHandlePoint call: handle placement, the pivots and the volume
    // origin in scaleAlong all read it.
    this.origin = o;
  }

  /**
   * Read the transformation origin strategy.
   */
  public final PivotMode getOrigin() {
    return origin;
  }
}
