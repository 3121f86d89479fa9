/*
 * Export tab for the jmf format: on auto-init it binds the wrapped ExportPanel, configures it with
 * a JmfWriter and sets its info text.
 */
package ixledex.tool.plugin.ui.component.model.export;

import app.Strings;

import com.ixledex.model.writer.bonzai.JmfWriter;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

@app.Lazy // initialised with its @Lazy ExportPanel, after it, since it configures it
@WidgetXml("/ixledex/tool/plugin/ui/component/model/export/jmf-panel.ui.xml")
class JmfPanel extends ExtPanel {
	
	@BindToName("jmfpanel-wrapper")
	private ExportPanel exportPanel;

	@BindAutoInit
	public final void widgetAutoInit() {
		bindTo(this);

		// Encryption, separate motions, LZMA and optimisation are offered; plain file compression
		// stays hidden.
		exportPanel.configure("jmf", new JmfWriter(), true, false, true, true, true);

		exportPanel.extraInfoLabel.setTextObject(Strings.jmfExportInfo);
	}

	@Override
	public ExportPanel getExportPanel() {
		return exportPanel;
	}

}
