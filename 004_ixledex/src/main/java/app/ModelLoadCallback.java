/*
 * Receives the import panel's result for ModelLoadWidgetFactory. Confirmed settings start a
 * LoadModelTask on the current module, using the source's asset manager and an AsyncModelCallback
 * that reports back to the same source. A cancel goes straight to the source's model handle.
 */
package app;

import com.ixledex.model.reader.ModelReaderSettings;

final class ModelLoadCallback implements ValidCallback {
	private AppContext viewerContext;

	ModelLoadCallback(ModelLoadWidgetFactory factory, AppContext viewerContext) {
		this.factory = factory;
		this.viewerContext = viewerContext;
	}

	private void loadModel(ModelReaderSettings settings) {
		new LoadModelTask(settings,
				factory.source.getAssetManager(), new AsyncModelCallback(this)).run(viewerContext.getCurrentModule());
	}

	@Override
	public final void onCancel() {
		factory.source.getModelHandle().onCancel();
	}

	@Override
	public final void onValid(Object settings) {
		new LoadModelTask(
				(ModelReaderSettings) settings, factory.source.getAssetManager(),
				new AsyncModelCallback(this)).run(viewerContext.getCurrentModule());
	}
	
	/**
	 * AsyncModelCallback reads this field to reach the provider's model handle.
	 */
	final ModelLoadWidgetFactory factory;
}
