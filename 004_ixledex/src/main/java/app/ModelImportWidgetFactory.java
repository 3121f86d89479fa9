/*
 * Shows the viewer's import panel, prefilled with the held reader settings and the viewer's import
 * preferences. On confirm, a ModelLoadCommand built from the chosen settings loads the model into
 * that viewer. The context passed in must be a ModelViewer.
 */
package app;

import ixledex.tool.ui.importer.ModelImportPanel;
import ixledex.viewer.ModelViewer;

import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.ui.widget.Widget;

public final class ModelImportWidgetFactory extends WidgetDialogAction {

	private final ModelReaderSettings settings;
	
	@Override
	protected final Widget buildWidget(ContextAware z) {
		ModelViewer viewer = (ModelViewer) z;
		
		ModelImportPanel importPanel = viewer.getGui().getImportPanel();
		importPanel.getPanel().setVisible(true);
		
		importPanel.open(settings, (settings) -> new ModelLoadCommand(settings).loadModel(viewer), viewer.getOptions().getImportPreferences());
		return importPanel.getPanel();
	}
	
	public ModelImportWidgetFactory(ModelReaderSettings settings) {
		this.settings = settings;
	}
	
}
