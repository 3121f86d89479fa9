/*
 * Panel loaded from an XML layout that shows a header, a link and a mail address, with the link
 * and the address as clickable labels. widgetAutoInit binds the named fields and wires the
 * listeners. init must then be called to set the owner and the texts, because both listeners read
 * the owner's platform and the button's current text when clicked.
 */
package ixledex.tool.plugin.ui.popup;

import app.App;
import app.MailOpener;
import app.UiStrings;
import app.UrlOpener;

import com.ixledex.io.event.ActionEvent;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

@WidgetXml("/ixledex/tool/plugin/ui/popup/about-panel.ui.xml")
public class AboutPanel extends Panel {
	
	private App owner;
	
	@BindToName("aboutdiag-labelheader")
	private Label headerLabel;
	@BindToName("aboutdiag-labelurl")
	private Label urlLabel;
	@BindToName("aboutdiag-buttonurl")
	private Label urlButton;
	@BindToName("aboutdiag-labelemail")
	private Label emailLabel;
	@BindToName("aboutdiag-buttonemail")
	private Label emailButton;

	public final void init(App owner, String header, String url, String email) {
		this.owner = owner;
		this.headerLabel.setText(header);
		this.urlButton.setText(url);
		this.emailButton.setText(email);
	}
	
	@BindAutoInit
	public final void widgetAutoInit () {
		this.bindTo(this);
		this.urlLabel.setTextObject(UiStrings.forMoreInfoVisit);
		this.emailLabel.setTextObject(UiStrings.contactUsAt);
		this.urlButton.addActionListener((ActionEvent event) -> {
			// The address is read from the button at click time, so it is whatever init last set.
			new UrlOpener(this.urlButton.getText()).open(this.owner.getPlatform());
		});
		this.emailButton.addActionListener((ActionEvent event) -> {
			new MailOpener(this.emailButton.getText()).open(this.owner.getPlatform());
		});
	}
}
