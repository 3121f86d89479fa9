/*
 * Opens the model import panel as a dialog widget. When the panel delivers reader settings, the
 * model is loaded in a task on the application's action queue and handed to the provider's model
 * handle. When the panel reports invalid input, that is forwarded to the same handle.
 */
package app;

import ixledex.tool.ui.importer.ModelImportPanel;

import com.ixledex.model.Model;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.threading.Task;
import com.ixledex.ui.widget.Widget;

public final class LoadEventHandler extends WidgetDialogAction {
    final AsyncModelProvider panelFactory;

    public LoadEventHandler(AsyncModelProvider panelFactory) {
        this.panelFactory = panelFactory;
    }

	@Override
	protected final Widget buildWidget(ContextAware source) {

        ShaderEditor edt  = (ShaderEditor) source;
        final AppContext application = edt.getApplication();

        ModelImportPanel panel = edt.getUi().getImporter();

        panel.getPanel().setVisible(true);
        // open gets null as its first and last arguments, and onValid receives the chosen settings
        // as an Object that is cast back to ModelReaderSettings.
        panel.open(null, new ValidCallback() {
            @Override
            public final void onInvalid() {
                panelFactory.getModelHandle().onInvalid();
            }

            @Override
            public final void onValid(Object itemData) {
                final ModelReaderSettings settings = (ModelReaderSettings) itemData;
                // The synchronous loadModelSync is wrapped in a Task and submitted to the
                // application's actions instead of being called inside the callback; the task
                // returns true once the handle has been notified.
                application.getActions().submit(new Task<Boolean>(task2 -> {
                    Model model = panelFactory.getAssetManager().loadModelSync(settings);
                    // The loaded model reaches the handle wrapped in an AsyncModel.
                    panelFactory.getModelHandle().onValid(new AsyncModel(model));
                    return true;
                }));
            }
        }, null);

        return panel.getPanel();
    }
}
