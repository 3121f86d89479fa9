/*
 * Dialog content with one tab per export format, where each tab wraps an ExportPanel configured by
 * its format panel. init(Model, ExportListener) stores the model and links every ExportPanel back
 * here. init(MessageBox) stores the box whose OK state updateOkButton keeps in line with the
 * selected tab's panel. Yes runs the export on a worker task behind a wait dialog, and every
 * outcome, like No, ends in listener.onExport.
 */
package ixledex.tool.plugin.ui.component.model.export;

import app.Bound;
import app.AppContext;
import app.Strings;
import app.Lazy;
import app.ValidCallback;

import ixledex.tool.plugin.ui.Hud;
import ixledex.tool.plugin.ui.loading.dialog.WaitDialog;
import ixledex.tool.plugin.ui.popup.MessageBox;

import com.ixledex.model.Model;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.threading.Task;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.ScrollPane;
import com.ixledex.ui.widget.TabPanel;
import com.ixledex.ui.widget.Widget;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

import java.io.File;

/**
 * On save, this dialog writes the model with the selected tab's writer and passes the settings to read the written stream back to the
 * listener.
 *
 */
@Lazy
@WidgetXml("/ixledex/tool/plugin/ui/component/model/export/model-export.ui.xml")
public class ModelExportPanel extends Hud.MessageBoxContent {
	
	@Bound
	private AppContext engine;
	
	private Model model;
	
	private ExportListener listener;
	
	/**
	 * Null until init(MessageBox) is called; before that, updateOkButton only computes validity
	 * and changes nothing.
	 */
	MessageBox messageBox;
	
	/* ui */
	
	@BindToName("modelexport-tabs")
	private TabPanel tabs;
	
	@BindToName("modelexport-jmf")
	private JmfPanel jmfPanel;
	
	@BindToName("modelexport-jma")
	private JmaPanel jmaPanel;
	
	@BindToName("modelexport-obj")
	private ObjPanel objPanel;
	
	@BindToName("modelexport-ds3")
	private Ds3Panel ds3Panel;
	
	@BindToName("modelexport-stl")
	private StlPanel stlPanel;

	ModelExportPanel() {
	}

	@BindAutoInit
	public final void widgetAutoInit() {
		bindTo(this);

		// Titles are set by index, so they assume the layout lists the tabs in the order jmf, jma,
		// obj, ds3, stl.
		tabs.setTabTitle(0, jmfPanel.getExtension());
		tabs.setTabTitle(1, jmaPanel.getExtension());
		tabs.setTabTitle(2, objPanel.getExtension());
		tabs.setTabTitle(3, ds3Panel.getExtension());
		tabs.setTabTitle(4, stlPanel.getExtension());
	}

	public void init(Model model, ExportListener listener) {
		this.model = model;
		this.listener = listener;

		// Must run before any output file is chosen, because ExportPanel calls back into this
		// object to refresh OK.
		for (ExtPanel extPanel : Array.of(new ExtPanel[] { jmfPanel, jmaPanel, objPanel, ds3Panel, stlPanel })) {
			ExportPanel exportPanel = extPanel.getExportPanel();
			exportPanel.setModelExporter(this);
		}
		
		updateOkButton();
	}

	@Override
	public MessageBox.Buttons getMessageType() {
		return MessageBox.Buttons.OkCancel;
	}
	
	@Override
	public void init(MessageBox messageBox) {
		this.messageBox = messageBox;
		updateOkButton();
	}

	@Override
	public boolean onChoose(MessageBox.Buttons type, MessageBox.Choice choice) {
		switch (choice) {
			case Yes:
				exportAsync();
			break;

			case No: {
				// No reports a cancelled export to the listener as null.
				listener.onExport(null);
			}
			break;

			default:
				throw new IllegalStateException();
		}

		return true;
	}
	
	final void chooseFile(ValidCallback<File> callback, Object message) {
		engine.getHud().chooseFile(callback, message);
	}
	
	final void updateOkButton() {
		boolean isValid = getActiveExportPanel().isValid();

		if (messageBox != null) {
			messageBox.setValid(isValid);
			messageBox.setOkYesText(Strings.save.getText());
		}
	}

	private ExportPanel getActiveExportPanel() {
		Widget selectedTab = tabs.getTabSelected();
		// Walks the expected tab layout: a ScrollPane's contents, or a plain Panel's first child,
		// must be a Panel whose first child is the ExportPanel. Any other layout fails with a
		// ClassCastException.
		Widget contents = selectedTab instanceof ScrollPane ? ((ScrollPane) selectedTab).getContents() : ((Panel) selectedTab).getWidget(0);

		return (ExportPanel) ((Panel) contents).getWidget(0);
	}

	private void exportAsync() {
		// Runs on worker2, while the export itself runs through WaitDialog.run and returns its
		// result here. A null result shows the failure message, and the listener then receives
		// null as well.
		Task task = new Task(runningTask -> {
			ModelReaderSettings result = WaitDialog.run(engine, null, Strings.waitExport, () -> {
				return getActiveExportPanel().export(model);
			});

			Strings info = (result != null) ? Strings.exportOk : Strings.exportFail;
			engine.getHud().showMessage(info);

			listener.onExport(result);

			return Boolean.TRUE;
		});

		engine.getWorker2().queue(task);
	}
	
	/**
	 * Receives the settings to read the exported model back, or null when the user chose No or the
	 * export failed.
	 */
	public interface ExportListener {
		
		void onExport(ModelReaderSettings settings);
	}
	
}
