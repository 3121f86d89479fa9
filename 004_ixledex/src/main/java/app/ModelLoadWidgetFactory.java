/*
 * Opens the viewer's import panel with no preset settings or preferences and attaches a
 * ModelLoadCallback. The loaded model is therefore delivered to the held AsyncModelProvider
 * instead of to the viewer.
 */
package app;

import ixledex.tool.ui.importer.ModelImportPanel;
import ixledex.viewer.ModelViewer;

import com.ixledex.ui.widget.Widget;

public final class ModelLoadWidgetFactory extends WidgetDialogAction {

	final AsyncModelProvider source;
	
	@Override
	protected final Widget buildWidget(ContextAware z) {
		AppContext viewerContext = ((ModelViewer) z).getApplication();
		
		ModelImportPanel importPanel = ((ModelViewer) z).getGui().getImportPanel();
		importPanel.getPanel().setVisible(true);
		
		importPanel.open(null, new ModelLoadCallback(this, viewerContext), null);
		return importPanel.getPanel();
	}
	
	public ModelLoadWidgetFactory(AsyncModelProvider source) {
		this.source = source;
	}
}
