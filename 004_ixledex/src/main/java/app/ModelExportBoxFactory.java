/*
 * Builds the export message box for a ModelViewer. It marks the viewer as loaded and opens the
 * export panel for the held model. When the panel returns settings, it clears the current model
 * and loads a new one from those settings. The loaded flag is reset in both cases.
 */
package app;

import ixledex.tool.plugin.ui.Hud;
import ixledex.tool.plugin.ui.component.model.export.ModelExportPanelHolder;
import ixledex.viewer.ModelViewer;

import com.ixledex.model.Model;

public final class ModelExportBoxFactory extends MessageBoxAction {

	private final Model model;
	
	@Override
	protected final Hud.MessageBoxContent buildMessageBox(ContextAware z) {
		ModelViewer viewer = (ModelViewer) z;
		
		ModelExportPanelHolder panel = viewer.getGui().getExportPanel();
		viewer.setLoaded(true);
		
		panel.exportModel(model, (settings) -> {
			if (settings != null) {
				viewer.setModel((Model) null);
				new ModelLoadCommand(settings).loadModel(viewer);
			}
			
			viewer.setLoaded(false);
		});
		
		return panel.getPanel();
	}
	
	public ModelExportBoxFactory(Model model) {
		this.model = model;
	}
	
}
