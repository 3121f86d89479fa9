/*
 * Lets the user tick any subset of a set of strings in an OK/Cancel message box and hands the
 * ticked ones to a callback. widgetAutoInit binds the widget fields from the XML layout. init then
 * fills the panel with one check box per choice, and onChoose passes either the result or a cancel
 * to the callback.
 */
package ixledex.editor.ui.dialog;

import app.Translatable;
import app.ValidCallback;

import ixledex.editor.EditorText;
import ixledex.tool.plugin.ui.Hud;
import ixledex.tool.plugin.ui.popup.MessageBox;

import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

import java.util.HashSet;
import java.util.Set;

@WidgetXml("/ixledex/editor/ui/selectreference-dialog.ui.xml")
public class SelectReferenceDialog extends Hud.MessageBoxContent
{
	@BindToName("selectreference-label")
	private Label label;
	@BindToName("selectreference-all")
	private Label selectAllLabel;
	@BindToName("selectreference-none")
	private Label selectNoneLabel;
	@BindToName("selectreference-panel")
	private Panel panel;
	private ValidCallback<Set<String>> callback;

	public void init (Translatable text, Set<String> choices, ValidCallback<Set<String>> callback)
	{
		this.callback = callback;

		label.setTextObject(text);

		// Removing earlier boxes lets the dialog be reused for a new set of choices.
		panel.removeAll();

		int idx=0;
		for (String choice : choices)
		{
			CheckBox cb = new CheckBox(new Label());
			cb.setText(choice);
			// Three choices get gridY 0, -1 and -2, in the set's iteration order.
			cb.getConstraint().gridY = -idx;
			idx++;
			panel.add(cb);
		}
	}

	@Override
	public MessageBox.Buttons getMessageType ()
	{
		return MessageBox.Buttons.OkCancel;
	}

	@Override
	public void init (MessageBox messageBox)
	{
	}

	@Override
	public boolean onChoose (MessageBox.Buttons messageType, MessageBox.Choice choice)
	{
		// Any choice other than Yes or No throws; both handled cases return true.
		switch (choice)
		{
			case Yes:
				return finish(true);
			case No:
				return finish(false);

			default:
				throw new IllegalStateException();
		}
	}

	private boolean finish (boolean ok)
	{
		if (ok)
		{
			// The casts assume the panel holds only the check boxes added by init. The result
			// keeps each ticked box's text, so an empty set means nothing was ticked.
			Set<String> result = new HashSet<String>();
			for (int i=0 ; i<panel.getNumWidgets() ; i++)
			{
				CheckBox cb = (CheckBox)panel.getWidget(i);
				if (cb.isSelected())
				{
					result.add(cb.getText());
				}
			}
			callback.onValid(result);
		}
		else
		{
			callback.onCancel();
		}
		return true;
	}

	@BindAutoInit
	public final void widgetAutoInit ()
	{
		bindTo(this);

		selectAllLabel.setTextObject(EditorText.selectAll);
		selectNoneLabel.setTextObject(EditorText.unselectAll);

		selectAllLabel.addActionListener(event ->
		{
			for (int i=0 ; i<panel.getNumWidgets() ; i++)
			{
				CheckBox cb = (CheckBox)panel.getWidget(i);
				cb.setSelected(true);
			}
		});

		selectNoneLabel.addActionListener(event ->
		{
			for (int i=0 ; i<panel.getNumWidgets() ; i++)
			{
				CheckBox cb = (CheckBox)panel.getWidget(i);
				cb.setSelected(false);
			}
		});
	}
}
