/*
 * Sets whether the model's materials are drawn two-sided, through Utils. run ignores its owner, so
 * any context works.
 */
package app;

import com.ixledex.model.Model;
import com.ixledex.model.util.Utils;

public final class SetTwoSidedAction implements Action {
  private final Model model;
  private final boolean twoSided;
  @Override
  public void run(ContextAware owner) {
    this.apply();
  }

  public void apply() {
    Utils.setMaterialsTwoSided(this.model, this.twoSided);
  }

  public SetTwoSidedAction(Model model, boolean twoSided) {
    this.model = model;
    this.twoSided = twoSided;
  }
}
