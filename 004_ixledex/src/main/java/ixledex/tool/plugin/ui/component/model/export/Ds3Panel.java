/*
 * Export tab for the 3ds format: on auto-init it binds the wrapped ExportPanel, configures it with
 * a Ds3Writer and sets its info text.
 */
package ixledex.tool.plugin.ui.component.model.export;

import app.Strings;

import com.ixledex.model.writer.ds3.Ds3Writer;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

@app.Lazy // initialised with its @Lazy ExportPanel, after it, since it configures it
@WidgetXml("/ixledex/tool/plugin/ui/component/model/export/ds3-panel.ui.xml")
class Ds3Panel extends ExtPanel {
	
	@BindToName("ds3panel-wrapper")
	private ExportPanel exportPanel;

	@BindAutoInit
	public final void widgetAutoInit() {
		bindTo(this);

		// For 3ds only optimisation is offered; encryption, file compression, separate motions and
		// LZMA stay hidden.
		exportPanel.configure("3ds", new Ds3Writer(), false, false, false, false, true);

		exportPanel.extraInfoLabel.setTextObject(Strings.ds3ExportInfo);
	}

	@Override
	public ExportPanel getExportPanel() {
		return exportPanel;
	}

}
