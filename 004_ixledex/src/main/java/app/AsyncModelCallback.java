/*
 * Forwards the outcome of a model load to the model handle of the owning callback's factory
 * source. A loaded Model is wrapped in an AsyncModel, and a cancel is passed on as is.
 */
package app;

import com.ixledex.model.Model;
import com.ixledex.model.asset.AsyncModel;

final class AsyncModelCallback implements ValidCallback {
	AsyncModelCallback(ModelLoadCallback modelLoadCallback) {
		this.owner = modelLoadCallback;
	}

	private void notifyModelLoaded(Model operation) {
		owner.factory.source.getModelHandle().onValid(new AsyncModel(operation));
	}

	@Override
	public final void onCancel() {
		owner.factory.source.getModelHandle().onCancel();
	}

	@Override
	public final void onValid(Object result) {
		notifyModelLoaded((Model) result);
	}
	
	private ModelLoadCallback owner;
}
