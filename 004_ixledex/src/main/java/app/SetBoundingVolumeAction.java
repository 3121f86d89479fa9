/*
 * Shows or hides the bounding-volume drawing of a model and, when recursive, of every model that
 * Utils.listModels returns for it.
 */
package app;

import com.ixledex.model.Model;
import com.ixledex.model.util.Utils;

import java.util.HashSet;
import java.util.Iterator;

public final class SetBoundingVolumeAction implements Action {
  private final Model model;
  private final boolean visible;
  private final boolean recursive;
  @Override
  public void run(ContextAware owner) {
    this.applyDrawBoundingVolume();
  }

  public void applyDrawBoundingVolume() {
    this.model.setDrawBoundingVolume(this.visible);
    if (this.recursive) {
      // The models come back as a set, so each one is updated once even if reached more than once.
      HashSet children = Utils.listModels(this.model);
      Iterator iterator = children.iterator();
      while (iterator.hasNext()) {
        Model child = (Model)iterator.next();
        child.setDrawBoundingVolume(this.visible);
      }
    }
  }

  public SetBoundingVolumeAction(Model model, boolean visible, boolean recursive) {
    this.model = model;
    this.visible = visible;
    this.recursive = recursive;
  }
}
