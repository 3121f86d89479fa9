package ixledex.tool.plugin.ui.component.model.export;

import com.ixledex.model.writer.stl.StlWriter;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

@app.Lazy // initialised with its @Lazy ExportPanel, after it, since it configures it
@WidgetXml("/ixledex/tool/plugin/ui/component/model/export/stl-panel.ui.xml")
class StlPanel extends ExtPanel {

	@BindToName("stlpanel-wrapper")
	private ExportPanel exportPanel;

	@BindAutoInit
	public final void widgetAutoInit() {
		// Binding first fills exportPanel from "stlpanel-wrapper". Without it, the configure call
		// below would find the field null.
		bindTo(this);

		// stl: geometry only; no encryption, compression, motions or LZMA, optimization options only.
		exportPanel.configure("stl", new StlWriter(), false, false, false, false, true);
	}

	@Override
	public ExportPanel getExportPanel() {
		return exportPanel;
	}

}
