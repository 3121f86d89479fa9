/*
 * Base for per-object filters that a scene walk calls with each GameObject. test looks at every
 * node that is visible and not culled, gathers its components of the chosen type into a reused
 * buffer and passes them to the subclass's drawComponents. It returns the node's visibility flag.
 * Subclasses supply the matrix stack; applyTransform and popTransform wrap drawing in the node's
 * world transform and must be called in pairs.
 */
package app;

import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.component.IComponent;
import com.ixledex.gamekit.component.RenderableComponent;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.util.Array;

import java.util.function.Predicate;

abstract class ComponentPredicate<T extends IComponent>
  implements Predicate
{
  private final Class<T> componentType;
  /**
   * Filled per node and cleared after every visited node, so components never carry over from one
   * node to the next.
   */
  private final Array<T> componentBuffer;
  private final Transform transform;
  private final Mat4x4 matrix;

  private boolean visitNode(GameObject node)
  {
    boolean visible = node.isNodeVisible();

    if (visible) {
      boolean culled = false;

      RenderableComponent renderable = node.renderable;
      if (renderable != null) {
        culled = renderable.getRenderable().isCulled();
      }

      if (!culled) {
        node.getComponents(this.componentType, this.componentBuffer);

        if (!this.componentBuffer.isEmpty()) {
          drawComponents(node, this.componentBuffer);
        }
        this.componentBuffer.clear();
      }
    }

    return visible;
  }

  private boolean isRenderableCulled(GameObject node)
  {
    boolean culled = false;

    RenderableComponent renderable = node.renderable;
    if (renderable != null) {
      culled = renderable.getRenderable().isCulled();
    }

    return culled;
  }

  protected abstract void drawComponents(GameObject paramGameObject, Array<T> paramArray);

  /**
   * Writes the node's world transform into the reused Transform, turns it into a matrix and pushes
   * it onto the subclass stack. Later drawing then happens in node space until popTransform.
   */
  public final void applyTransform(GameObject node) {
    node.getWorldTransform(this.transform);

    this.transform.setScale(null);
    this.transform.getMatrix(this.matrix);

    getMatrixStack().push();
    getMatrixStack().multiply(this.matrix);
  }

  public final void popTransform() {
    getMatrixStack().pop();
  }

  public abstract MatrixStack getMatrixStack();

  public ComponentPredicate(Class<T> componentType)
  {
    this.componentBuffer = new Array();
    this.transform = new Transform();
    this.matrix = new Mat4x4();

    this.componentType = componentType;
  }

  @Override
  public boolean test(Object token)
  {
    // The token is cast without a check, so anything other than a GameObject throws
    // ClassCastException.
    GameObject node = (GameObject)token;

    boolean visible = node.isNodeVisible();

    if (visible) {
      boolean culled = false;

      // A node counts as culled only through its renderable; nodes without one are never skipped
      // as culled.
      RenderableComponent renderable = node.renderable;
      if (renderable != null) {
        culled = renderable.getRenderable().isCulled();
      }

      if (!culled) {
        node.getComponents(this.componentType, this.componentBuffer);

        if (!this.componentBuffer.isEmpty()) {
          drawComponents(node, this.componentBuffer);
        }
        this.componentBuffer.clear();
      }
    }

    return visible;
  }
}
