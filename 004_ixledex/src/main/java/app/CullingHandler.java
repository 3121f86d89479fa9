/*
 * Runs visibility for a node tree on each call. It updates the frustum from the scene view, culls
 * or un-culls the tree, and hands the clipping manager's planes to the render options.
 */
package app;

import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.scene.SceneView;
import com.ixledex.scene.clipping.ClippingManager;
import com.ixledex.scene.visibility.Visibility;
import com.ixledex.visibility.ICullable;

public final class CullingHandler implements IDestroyable {
  private final Visibility visibility = new Visibility();
  private boolean enabled = true;
  private final ClippingManager clippingManager = new ClippingManager();

  public void cull(SceneView sceneView, ICullable nodeTree, RenderOptions renderOptions) {
    // The frustum is refreshed even when culling is off, so re-enabling it works from the current
    // view.
    this.visibility.getFrustum().update(sceneView.getView());
    boolean isEnabled = this.enabled;
    if (isEnabled) {
      this.visibility.cull(nodeTree);
    } else {
      // With culling off, the whole tree is marked as not culled, so every node stays drawable.
      nodeTree.setCulled(false);
    }
    // Clip planes are computed and set whatever the enabled flag is.
    renderOptions.setClipPlanes(this.clippingManager.clip(nodeTree));
  }

  public Visibility getVisibility() {
    return this.visibility;
  }

  private boolean isEnabled() {
    return this.enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public ClippingManager getClippingManager() {
    return this.clippingManager;
  }

  @Override
  public void destroy(IGLApi iGLApi) {
  }

}
