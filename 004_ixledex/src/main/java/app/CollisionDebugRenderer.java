/*
 * Draws translucent debug outlines for the collision shapes and character controllers of editor
 * scene objects. attach registers with the EditorHub and creates the PhysicRenderer. Each frame,
 * render stores the renderer, gives the inner predicate the current modelview stack and sets a
 * blended render state. The predicate from getGameObjectFilter is then applied to each game object
 * and draws its collision components. reset restores the default state and clears the renderer and
 * stack, so calls must run attach, render, filter tests, reset. Every draw writes its colour into
 * the one shared renderState.
 */
package app;

import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.component.CharacterControllerComponent;
import com.ixledex.gamekit.component.CollisionShapeComponent;
import com.ixledex.gamekit.component.ICollisionComponent;
import com.ixledex.gamekit.util.PhysicRenderer;
import com.ixledex.light.Lights;
import com.ixledex.math.Color4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec3;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.physics.CollisionObject;
import com.ixledex.physics.CollisionShape;
import com.ixledex.renderer.RenderState;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.shape.ShapeRenderer;
import com.ixledex.shape.IShapeRepresentation;
import com.ixledex.texture.TextureID;
import com.ixledex.util.Array;
import com.ixledex.visibility.Capsule;
import com.ixledex.visibility.Sphere;

import ixledex.editor.gl.level.ComponentView;

import java.util.function.Predicate;

public class CollisionDebugRenderer
  implements AttachableComponent, ComponentView<ICollisionComponent>
{
  /**
   * Null while detached, and isAttached reports exactly that; isEnabled and the draw code read
   * settings through it, so they need an attached instance.
   */
  private EditorHub level;
  private final CollisionDebugPredicate visitor;
  private PhysicRenderer physicRenderer;
  private final RenderState renderState;
  private final Color4 activeColor;
  private final Color4 inactiveColor;
  private Renderer renderer;

  public CollisionDebugRenderer()
  {
    this.visitor = new CollisionDebugPredicate();
    this.renderState = new RenderState();

    // Alpha blending with depth writes off lets the half-transparent outlines overlay the scene
    // without writing depth that would hide what is drawn after them.
    this.renderState.blending = TextureID.AlphaMode.AlphaBlend;
    this.renderState.depthWrite = false;
    // Active objects are drawn white and inactive ones red, both at alpha 0.5.
    this.activeColor = new Color4(1.0F, 1.0F, 1.0F, 0.5F);
    this.inactiveColor = new Color4(1.0F, 0.0F, 0.0F, 0.5F);
  }

  @Override
  public final boolean isAttached()
  {
    return this.level != null;
  }

  @Override
  public final void attach(EditorHub level) {
    this.level = level;
    level.registerLevel(this);

    // The PhysicRenderer is created per attach and released only by destroy, so destroy expects
    // attach to have run first.
    this.physicRenderer = new PhysicRenderer(true, level.getAssets().getAssetManager());
  }

  @Override
  public final void detach() {
    this.level.unregisterLevel(this);
    this.level = null;
  }

  @Override
  public final boolean isEnabled() {
    return this.level.getRenderSettings().isCollisionsVisible();
  }

  @Override
  public final void render(Renderer renderer) {
    this.renderer = renderer;
    // The stack is fetched from the live GL context on every frame; applyTransform in the
    // predicate pushes onto it and must find it set.
    this.visitor.matrixStack = renderer.getCurrentContext().getGL().getGLc().getModelview();
    renderer.setRenderState(this.renderState);
  }

  @Override
  public final void reset() {
    // Uses the renderer stored by render, so reset must follow a render call in the same frame.
    this.renderer.setRenderState(RenderState.RENDERSTATE_DEFAULT);
    this.renderer = null;
    this.visitor.matrixStack = null;
  }

  @Override
  public void destroy(IGLApi context) {
    this.physicRenderer.destroy(context);
  }

  private CollisionDebugPredicate getVisitor() {
    return this.visitor;
  }

  @Override
  public final Predicate getGameObjectFilter() {
    return this.visitor;
  }

  /**
   * Receives the ICollisionComponents of each visible, non-culled node from
   * ComponentPredicate.test and draws them using the outer renderer's state.
   */
  private final class CollisionDebugPredicate extends ComponentPredicate<ICollisionComponent> {
    /**
     * bottom, capsule and sphere are reused for every character controller instead of being
     * allocated per draw.
     */
    private final Vec3 bottom = new Vec3();

    private final Capsule capsule = Capsule.empty();

    private final Sphere sphere = Sphere.empty();

    MatrixStack matrixStack;

    private CollisionDebugRenderer owner = CollisionDebugRenderer.this;

    public CollisionDebugPredicate() {
      super(ICollisionComponent.class);
    }

    @Override
    public final MatrixStack getMatrixStack() {
      return this.matrixStack;
    }

    /**
     * Colour is chosen per component from the node's active flag and copied into the shared render
     * state before any drawing call reads it.
     */
    @Override
    protected final void drawComponents(GameObject node, Array<ICollisionComponent> components) {
      for (ICollisionComponent component : components) {
        Color4 color = node.isActive() ? this.owner.activeColor : this.owner.inactiveColor;

        this.owner.renderState.color.set(color);

        if (component instanceof CollisionShapeComponent) {
          CollisionShapeComponent shapeComponent = (CollisionShapeComponent)component;
          CollisionObject collisionObject = shapeComponent.getCollisionObject();
          CollisionShape shape = shapeComponent.shape;

          Lights lights = this.owner.level.getRenderSettings().getLights();

          // A component that has a live collision object is drawn without pushing the node
          // transform, with the colour's alpha passed on. Only a bare shape is drawn inside the
          // node's world transform, and !sensor is passed to the drawing call.
          if (collisionObject != null) {
            this.owner.physicRenderer.drawCollisionObjectDebug(this.owner.renderer, collisionObject, this.owner.renderState, true, color.a,
                lights, true);
          } else if (shape != null) {
            applyTransform(node);

            this.owner.physicRenderer.drawCollisionShapeDebug(this.owner.renderer, shape, null, this.owner.renderState, false, lights,
                !shapeComponent.sensor, true);

            popTransform();
          }


          continue;
        }
        if (component instanceof CharacterControllerComponent) {
          CharacterControllerComponent controller = (CharacterControllerComponent)component;

          // The capsule bottom sits one radius below the node origin, and the cylinder part is
          // height minus both caps. For example, radius 0.5 and height 2 give bottom (0, -0.5, 0)
          // and capsule height 1. Height 0.6 would give -0.4, which is clamped to 0.
          this.bottom.set(0.0F, -controller.radius, 0.0F);
          this.capsule.setBottom(this.bottom);
          this.capsule.setHeight(MathFunc.max(controller.height - 2.0F * controller.radius, 0.0F));
          this.capsule.setRadius(controller.radius);
          this.sphere.setCenter(Vec3.ZERO);
          this.sphere.setRadius(controller.radius);

          applyTransform(node);

          // The controller is drawn as two wireframes: a 10 by 10 sphere at the origin and a
          // capsule with 10 segments, both in the node's world transform.
          ShapeRenderer.renderShape(this.owner.renderer, false, false, null, new IShapeRepresentation[] { com.ixledex.shape.geometry.Sphere.of(this.sphere, 10, 10)

              .wired(), (new com.ixledex.shape.geometry.Capsule(this.capsule, 10))

              .wired() });

          popTransform();
        }
      }
    }

    /**
     * Draws one component with the same rules as the loop body in drawComponents. It returns right
     * after a CollisionShapeComponent, so the controller branch is reached only for other types.
     */
    private void drawComponent(GameObject node, ICollisionComponent component) {
      Color4 color = node.isActive() ? this.owner.activeColor : this.owner.inactiveColor;

      this.owner.renderState.color.set(color);

      if (component instanceof CollisionShapeComponent) {
        CollisionShapeComponent shapeComponent = (CollisionShapeComponent)component;
        CollisionObject collisionObject = shapeComponent.getCollisionObject();
        CollisionShape shape = shapeComponent.shape;

        Lights lights = this.owner.level.getRenderSettings().getLights();

        if (collisionObject != null) {
          this.owner.physicRenderer.drawCollisionObjectDebug(this.owner.renderer, collisionObject, this.owner.renderState, true, color.a,
              lights, true);

          return;
        }
        if (shape != null) {
          applyTransform(node);

          this.owner.physicRenderer.drawCollisionShapeDebug(this.owner.renderer, shape, null, this.owner.renderState, false, lights,
              !shapeComponent.sensor, true);

          popTransform();
        }

        return;
      }
      if (component instanceof CharacterControllerComponent) {
        CharacterControllerComponent controller = (CharacterControllerComponent)component;

        this.bottom.set(0.0F, -controller.radius, 0.0F);
        this.capsule.setBottom(this.bottom);
        this.capsule.setHeight(MathFunc.max(controller.height - 2.0F * controller.radius, 0.0F));
        this.capsule.setRadius(controller.radius);
        this.sphere.setCenter(Vec3.ZERO);
        this.sphere.setRadius(controller.radius);

        applyTransform(node);

        ShapeRenderer.renderShape(this.owner.renderer, false, false, null, new IShapeRepresentation[] { com.ixledex.shape.geometry.Sphere.of(this.sphere, 10, 10)

            .wired(), (new com.ixledex.shape.geometry.Capsule(this.capsule, 10))

            .wired() });

        popTransform();
      }
    }
  }
}
