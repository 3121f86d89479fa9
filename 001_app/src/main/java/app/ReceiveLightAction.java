/*
 * Applies one receive-light setting to a model's materials through Utils when run; the provider
 * argument is not used.
 */
package app;

import com.ixledex.model.Model;
import com.ixledex.model.util.Utils;

public final class ReceiveLightAction implements Action {
	private final Model model;
	private final boolean isOpaque;

	private ReceiveLightAction(Model object, boolean isOpaque) {
		this.model = object;
		this.isOpaque = isOpaque;
	}

	private void applyReceiveLight() {
		Utils.setMaterialsReceiveLight(model, isOpaque);
	}

	@Override
	public final void run(ContextAware g) {
		applyReceiveLight();
	}
}
