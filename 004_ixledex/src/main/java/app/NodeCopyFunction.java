/*
 * Per-node function for Trees.map that turns each source node into a target node. Linked nodes are
 * matched to an existing child with the same prototype. Other nodes are the given target root or a
 * fresh named node, replaced from their prototype when a level controller exists. Each result then
 * receives the source's non-default local transform, any active override and its components.
 */
package app;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.gl.level.LevelModeController;
import ixledex.editor.gl.level.component.ComponentFieldUtil;

import com.ixledex.math.Transform;
import com.ixledex.util.Trees;

final class NodeCopyFunction
    implements Trees.ITreeFunction<SceneNode, SceneNode> {
  private Trees.Traversal<SceneNode, SceneNode> traversal;

  private SceneNode sourceRoot;

  private SceneNode targetRoot;

  private LevelModeController levelController;

  private BonzaiEditor editor;

  NodeCopyFunction(SceneNode source, SceneNode target,
      LevelModeController levelController, BonzaiEditor editor) {
    this.sourceRoot = source;
    this.targetRoot = target;
    this.levelController = levelController;
    this.editor = editor;
  }


  /**
   * Needs a traversal set before apply runs, because linked nodes look up their parent through it.
   */
  public void setContext(Trees.Traversal<SceneNode, SceneNode> traversal) {
    this.traversal = traversal;
  }

  public SceneNode apply(SceneNode template) {
    SceneNode node;

    if (template.isLinked()) {
      SceneNode parentTemplate = this.traversal.getParent();

      SceneNode parent = null;

      // The first child with the same prototype is reused; finding none throws
      // IllegalStateException.
      for (SceneNode child2 : parentTemplate.getChildArray()) {
        if (!SceneNode.haveSamePrototype(child2, template))
          continue;
        parent = child2;
        break;
      }
      if (parent == null)
        throw new IllegalStateException();
      node = parent;
    } else {
      if (template == this.sourceRoot) {
        node = this.targetRoot;
      } else {
        node = new SceneNode();
        node.setName2(template.getName2());
      }

      SceneNode prototype = template.getPrototype();
      if (prototype != null && this.levelController != null)
        this.levelController.getLevel().replaceNode(node, prototype);
    }

    // The transform is copied only when it differs from the default, so default nodes keep
    // whatever the target already has.
    if (!template.hasDefaultTransform()) {
      Transform transform = new Transform();

      template.copyLocalTransform(transform);

      node.setLocalTransform(transform);
    }

    if (!template.inheritsActive())
      node.setActiveOverride(Boolean.valueOf(template.isActive()));

    for (ComponentDescriptor descriptor : template.getDescriptors()) {
      // A descriptor with a parent only overwrites its explicitly set properties on the node's
      // existing descriptor of the same class, so that descriptor is expected to exist. Others are
      // copied whole and applied as new components.
      if (descriptor.hasParent()) {
        ComponentDescriptor copy = node.findDescriptorByType(descriptor.getComponentClass());

        for (String propertyName : descriptor.getPropertyNames()) {
          if (descriptor.isUnset(propertyName))
            continue;
          copy.setProperty(propertyName, descriptor.getProperty(propertyName));
        }
        continue;
      }
      ComponentDescriptor copy = descriptor.copy();

      ComponentFieldUtil.applyComponent(this.editor, node, copy);
    }

    return node;
  }
}
