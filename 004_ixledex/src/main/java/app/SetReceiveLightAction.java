/*
 * Sets whether the model's materials receive light, leaving the walk over the materials to Utils.
 * run ignores its owner.
 */
package app;

import com.ixledex.model.Model;
import com.ixledex.model.util.Utils;

public final class SetReceiveLightAction implements Action {
  private final Model model;
  private final boolean receiveLight;
  @Override
  public void run(ContextAware owner) {
    this.apply();
  }

  public void apply() {
    Utils.setMaterialsReceiveLight(this.model, this.receiveLight);
  }

  public SetReceiveLightAction(Model model, boolean receiveLight) {
    this.model = model;
    this.receiveLight = receiveLight;
  }
}
