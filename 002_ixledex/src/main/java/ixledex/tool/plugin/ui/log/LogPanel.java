/*
 * Panel loaded from an XML layout that joins appended text into one string and mirrors it in a
 * contents label, with buttons to clear it and to copy it to the clipboard. appends and clearLog
 * are synchronized so their updates of the text never interleave. The volatile field lets the
 * clipboard listener read the latest text without taking the lock.
 */
package ixledex.tool.plugin.ui.log;

import app.UiStrings;

import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.input.Clipboard;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

@WidgetXml("/ixledex/tool/plugin/ui/log/log-panel.ui.xml")
public class LogPanel extends Panel {

	/** Stacks all the log text appended to this panel;
	 * null when nothing has been appended. */
	private volatile String logText;
	
	@BindToName("logpanel-contents")
	private Label contentsLabel;
	@BindToName("logpanel-clear")
	private Label clearLabel;
	@BindToName("logpanel-clipboard")
	private Label clipboardLabel;
	
	

	@BindAutoInit
	public final void widgetAutoInit () {
		// Binds the named fields, which the lines below use right away.
		this.bindTo(this);
		this.logText = null;
		this.clearLabel.setTextObject(UiStrings.clear);
		this.clipboardLabel.setTextObject(UiStrings.copyClipboard);
		this.clearLabel.addActionListener((ActionEvent event) -> {
			this.clearLog();
		});
		this.clipboardLabel.addActionListener((ActionEvent event) -> {
			String logText;
			// Reads the field once into a local, so a clear that runs between the null check and
			// the copy cannot pass null.
			if((logText = this.logText) != null) Clipboard.set(logText);
		});
	}
	
	private synchronized void clearLog() {
		this.logText = null;
		this.contentsLabel.setTextObject(this.logText);
	}
	
	public final synchronized void appends(String stuff) {
		// Null is the empty state, so the first append takes the string as is instead of
		// concatenating it onto the text "null".
		if(this.logText == null) {
			this.logText = stuff;
		} else {
			this.logText += stuff;
		}
		this.contentsLabel.setTextObject(this.logText);
	}
	
	private void copyToClipboard() {
		String logText;
		if((logText = this.logText) != null) {
			Clipboard.set(logText);
		}
	}
}
