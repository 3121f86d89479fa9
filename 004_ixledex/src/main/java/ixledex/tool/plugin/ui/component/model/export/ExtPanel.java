package ixledex.tool.plugin.ui.component.model.export;

import com.ixledex.ui.widget.Panel;

/**
 * A tab of the model export dialog: one format, its option form and its extension (the tab's
 * title).
 */
abstract class ExtPanel extends Panel {

	public abstract ExportPanel getExportPanel();

	/**
	 * The extension the format panel configured its form with.
	 */
	public String getExtension() {
		// This value is set only once the subclass has configured its ExportPanel, as StlPanel's
		// widgetAutoInit does.
		return getExportPanel().getExtensionLC();
	}
}
