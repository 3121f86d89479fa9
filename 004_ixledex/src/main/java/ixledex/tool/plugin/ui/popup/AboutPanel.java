/*
 * Fills an about panel, loaded from its layout file, with a header, a link and a contact address,
 * and makes the link and the address clickable. widgetAutoInit binds the named labels and attaches
 * their listeners. init then supplies the texts and the AppContext that those listeners use when
 * clicked.
 */
package ixledex.tool.plugin.ui.popup;

import app.AppContext;
import app.CopyTextAction;
import app.CopyTextAndRecordAction;
import app.Strings;

import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

@WidgetXml("/ixledex/tool/plugin/ui/popup/about-panel.ui.xml")
public class AboutPanel extends Panel {
    private AppContext app;

    @BindToName("aboutdiag-labelheader") private Label headerLabel;
    @BindToName("aboutdiag-labelurl") private Label urlLabel;
    @BindToName("aboutdiag-buttonurl") private Label urlButton;
    @BindToName("aboutdiag-labelemail") private Label emailLabel;
    @BindToName("aboutdiag-buttonemail") private Label emailButton;

    public final void init (AppContext app, String header, String url, String email) {
        this.app = app;
        headerLabel.setText(header);
        urlButton.setText(url);
        emailButton.setText(email);
    }

    @BindAutoInit
    public final void widgetAutoInit () {
        bindTo(this);
        urlLabel.setTextObject(Strings.forMoreInfoVisit);
        emailLabel.setTextObject(Strings.contactUsAt);
        // The link is copied and recorded, while the address below is only copied; both read the
        // button text at click time, so they follow whatever init set.
        urlButton.addActionListener(event -> new CopyTextAndRecordAction(urlButton.getText()).copyTextAndRecord(app.getCurrentModule()));
        emailButton.addActionListener(event -> new CopyTextAction(emailButton.getText()).copyText(app.getCurrentModule()));
    }
}
