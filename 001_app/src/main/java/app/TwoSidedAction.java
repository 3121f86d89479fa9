/*
 * Sets the two-sided flag on a model's materials through Utils when run, using the flag given at
 * construction; the provider is ignored.
 */
package app;

import com.ixledex.model.Model;
import com.ixledex.model.util.Utils;

public final class TwoSidedAction implements Action {
	private final Model model;
	private final boolean twoSided;

	private TwoSidedAction(Model object, boolean twoSided) {
		this.model = object;
		this.twoSided = twoSided;
	}

	private void applyTwoSided() {
		Utils.setMaterialsTwoSided(model, twoSided);
	}

	@Override
	public final void run(ContextAware g) {
		applyTwoSided();
	}
}
