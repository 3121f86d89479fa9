/*
 * Holds a single model-export panel, which is loaded only when a DefaultLoadable event arrives,
 * and routes export requests into it. Because panel is assigned only in initPanel, that event must
 * come before exportModel or getPanel is used. exportModel wraps the caller's listener so that
 * each export also clears the panel's messageBox.
 */
package ixledex.tool.plugin.ui.component.model.export;

import app.AppContext;
import app.DefaultLoadable;
import app.Subscribes;

import ixledex.tool.plugin.ui.WidgetLoader;

import com.ixledex.model.Model;
import com.ixledex.model.reader.ModelReaderSettings;

/** Holder pro ModelExportPanel. */
public final class ModelExportPanelHolder {
	
	private final AppContext tool;
	private ModelExportPanel panel;

	@Subscribes(eventType = DefaultLoadable.class)
	public final void initPanel() {
		panel = WidgetLoader.loadWidgetByClass(tool, ModelExportPanel.class, false);
	}
	
	/** Inicializuje panel pro zadany model. Listener volany pri exportu. */
	public final void exportModel(Model model, ModelExportPanel.ExportListener listener) {
		panel.init(model, new ModelExportPanel.ExportListener() {
			
			@Override
			public void onExport(ModelReaderSettings settings) {
				// A null listener is allowed; the export then only clears messageBox.
				if (listener != null) {
					listener.onExport(settings);
				}
				// This runs after the caller's listener has returned, so that listener still sees
				// the panel's messageBox.
				panel.messageBox = null;
			}
		});
	}
	
	private ModelExportPanelHolder(AppContext tool) {
		this.tool = tool;
	}

	public final ModelExportPanel getPanel() {
		return panel;
	}
	
}
