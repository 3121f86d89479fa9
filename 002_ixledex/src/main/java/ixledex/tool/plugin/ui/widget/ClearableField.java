/*
 * A panel, laid out from a JSON resource, that pairs a text field with a clear label: the label is
 * shown only while the field holds text, and activating it empties the field.
 */
package ixledex.tool.plugin.ui.widget;

import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

@WidgetXml("/ixledex/tool/plugin/ui/widget/clearable-field.ui.json")
public class ClearableField extends Panel {

	@BindToName("clearablefield-field")
	private TextField		field;
	@BindToName("clearablefield-clear")
	private Label			clear;
	@BindToName("clearablefield-clearTip")
	private Label	clearTip;

	@BindAutoInit
	public final void widgetAutoInit() {
		// This has to run before the listeners below are registered, because they dereference the
		// bound field and clear widgets.
		bindTo(this);

		field.addChangeListener(e ->clear.setVisible( !field.getText().isEmpty() ));
		clear.addActionListener(e -> field.setText(null));

	}

	public TextField getField(  ) {
		return field;
	}

	public Label getClear(  ) {
		return clear;
	}

	public Label getClearTip(  ) {
		return clearTip;
	}
}
