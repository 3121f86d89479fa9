/*
 * Export tab for the jma format: on auto-init it binds the wrapped ExportPanel, configures it with
 * a JmaWriter and sets its info text.
 */
package ixledex.tool.plugin.ui.component.model.export;

import app.Strings;

import com.ixledex.model.writer.bonzai.JmaWriter;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

@app.Lazy // initialised with its @Lazy ExportPanel, after it, since it configures it
@WidgetXml("/ixledex/tool/plugin/ui/component/model/export/jma-panel.ui.xml")
class JmaPanel extends ExtPanel {
	
	@BindToName("jmapanel-wrapper")
	private ExportPanel exportPanel;

	@BindAutoInit
	public final void widgetAutoInit() {
		bindTo(this);

		// Encryption, file compression, separate motions and optimisation are offered; LZMA stays
		// hidden.
		exportPanel.configure("jma", new JmaWriter(), true, true, true, false, true);

		exportPanel.extraInfoLabel.setTextObject(Strings.jmaExportInfo);
	}

	@Override
	public ExportPanel getExportPanel() {
		return exportPanel;
	}

}
