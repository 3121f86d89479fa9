/*
 * Collects log text appended by callers into one label, with controls to clear it and to copy the
 * current contents to the clipboard. Appending and clearing are synchronized so that no
 * concatenation is lost. The field is volatile so the copy action can read it without the lock.
 */
package ixledex.tool.plugin.ui.log;

import app.Strings;

import com.ixledex.io.input.Clipboard;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

@WidgetXml("/ixledex/tool/plugin/ui/log/log-panel.ui.xml")
public class LogPanel extends Panel {
    private volatile String text;
    @BindToName("logpanel-contents") private Label contentsLabel;
    @BindToName("logpanel-clear") private Label clearLabel;
    @BindToName("logpanel-clipboard") private Label clipboardLabel;

    @BindAutoInit
    public final void widgetAutoInit () {
        bindTo(this);
        text = null;
        clearLabel.setTextObject(Strings.clear);
        clipboardLabel.setTextObject(Strings.copyClipboard);
        clearLabel.addActionListener(event -> clearText());
        clipboardLabel.addActionListener(event -> copyToClipboard());
    }

    private synchronized void clearText () {
        text = null;
        contentsLabel.setTextObject(text);
    }

    public final synchronized void appends (String s) {
        if (text == null) text = s; else text += s;
        contentsLabel.setTextObject(text);
    }

    private void copyToClipboard () {
        // Read once into a local so the null check and the clipboard call see the same value, even
        // if another thread clears or appends in the meantime.
        String current = text;
        if (current != null) Clipboard.set(current);
    }
}
