/*
 * Sets up a wrapped ExportPanel for OBJ output when the widget is auto-initialised, giving it the
 * "obj" name, an ObjWriter, a fixed row of flags and an info text.
 */
package ixledex.tool.plugin.ui.component.model.export;

import app.Strings;

import com.ixledex.model.writer.obj.ObjWriter;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

@app.Lazy // initialised with its @Lazy ExportPanel, after it, since it configures it
@WidgetXml("/ixledex/tool/plugin/ui/component/model/export/obj-panel.ui.xml")
class ObjPanel extends ExtPanel {

	@BindToName("objpanel-wrapper")
	private ExportPanel			exportPanel;

	@BindAutoInit
	public final void widgetAutoInit() {
		// Binding comes first, because configure and extraInfoLabel both act on the bound
		// exportPanel.
		bindTo(this);
		exportPanel.configure("obj", new ObjWriter(), false, false, false, false, true);
		exportPanel.extraInfoLabel.setTextObject(Strings.objExportInfo);
	}

	@Override
	public ExportPanel getExportPanel() {
		return exportPanel;
	}

}
