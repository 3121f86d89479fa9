/*
 * An integer editor made of a text field and a "+" label that opens a popup with a second text
 * field, both editing one shared mutable Int. Text typed in either field is parsed and sent
 * through applyValue, which writes into the Int, refreshes the display and notifies
 * ChangeEventListeners before and after the change. updateFields clears eventsEnabled while it
 * sets text itself, so those writes are not taken as user edits. setInt swaps in a different Int
 * and hides the popup.
 */
package ixledex.tool.ui.widget;

import ixledex.tool.plugin.ui.widget.ChangeEventListener;

import com.ixledex.font.Anchor;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.io.log.Log;
import com.ixledex.math.Int;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.layout.LinearLayout;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Orientation;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.util.Array;

public class IntField extends Panel {

	private final TextField inputField;
	private final Label incrementLabel;
	
	private final Panel popupPanel;
	private final Label popupLabel;
	private final TextField popupField;
	
	private boolean editable;
	
	/**
	 * False only while updateFields writes text, so change callbacks caused by that write are
	 * ignored.
	 */
	private volatile boolean eventsEnabled = true;
	private final Array<ChangeEventListener> changeEventListeners = new Array<>();
	
	/**
	 * Changed in place through set, so every other holder of the same Int object sees the edits.
	 */
	private Int value;
	
	public IntField() {
		
		final IntField context = this;
		ChangeListener changeListener = e -> {
			if (eventsEnabled) {
				// Without a value the fields are disabled and there is nothing to write into.
				if (context.value != null) {
					int prev = context.value.get();
					// Gets the current value, so when the text parses to the same number
					// applyValue finds them equal and does nothing.
					int parsed = context.inputField.getTextAsIntOrSet(prev);

					context.applyValue(new Int(parsed));
				}
			}
		};
		
		inputField = new TextField();
		inputField.addChangeListener(changeListener);
		Constraint c = inputField.getConstraint();
		c.fillWidth = true;
		c.fillHeight = true;
		c.weightX = 1f;
		inputField.setInsets(0, 0, 0, 0);
		
		incrementLabel = new Label();
		incrementLabel.setText("+");
		incrementLabel.setStyle("labelWithButton-default");
		// The label is 12 units wide after UI scaling.
		incrementLabel.setSize(UI.scale(12), -1);
		c = incrementLabel.getConstraint();
		c.fillWidth = true;
		c.fillHeight = true;
		incrementLabel.setInsets(0, 2, 0, 0);
		incrementLabel.addActionListener(e -> {
			int width = context.getViewportInternal().width;
			
			context.popupField.setText(Integer.toString(context.value.get()));
			// The popup takes this widget's current width, with a height of 0 passed to forceSize.
			context.popupPanel.forceSize(width, 0);
			context.popupPanel.setVisible(true);
		});
		
		add(inputField);
		add(incrementLabel);
		setLayout(new LinearLayout(Orientation.horizontal));
		
		// Init popup
		popupPanel = new Panel();
		popupLabel = new Label();
		popupField = new TextField();
		
		initPopup();
		updateFields();
	}
	
	private void initPopup() {
		final IntField context = this;
		
		popupLabel.setText("X");
		Constraint c = popupLabel.getConstraint();
		c.gridX = 0;
		c.gridY = 0;
		c.anchor = Anchor.Center;
		
		c = popupField.getConstraint();
		c.gridX = 1;
		c.gridY = 0;
		c.fillWidth = true;
		c.weightX = 1f;
		
		ChangeListener changeListener = e -> {
			int parsed = context.popupField.getTextAsIntOrSet(context.value.get());
			context.applyValue(new Int(parsed));
		};
		popupField.addChangeListener(changeListener);
		
		
		popupPanel.setStyle("panelWithBorder-default");
		popupPanel.setInsets(0, 0, 0, 0);
		popupPanel.setLocationAnchor(Anchor.TopRight);
		// Anchors the popup's TopRight point to the BotRight point of this widget.
		popupPanel.setLocationRef2(this);
		popupPanel.setLocationRefAnchor(Anchor.BotRight);
		
		popupPanel.setLayout(new GridLayout());
		popupPanel.add(popupLabel);
		popupPanel.add(popupField);
		popupPanel.setVisible(false);
		
		setPopup(popupPanel);
	}
	
	private void showPopup() {
		int w = getViewportInternal().width;
		
		popupField.setText(Integer.toString(value.get()));
		popupPanel.forceSize(w, 0);
		popupPanel.setVisible(true);
	}
	
	private void updateFields() {
		// Cleared before setText so the inputField change listener ignores this write, and set
		// again at the end.
		eventsEnabled = false;
		
		boolean notNull = value != null;
		if (notNull) {
			inputField.setText(Integer.toString(value.get()));
		} else {
			inputField.setText(null);
		}
		
		inputField.setEnabled(notNull);
		incrementLabel.setEnabled(notNull);
		
		eventsEnabled = true;
	}
	
	private void commitInput() {
		if (value != null) {
			
			int prev = value.get();
			int parsed = inputField.getTextAsIntOrSet(prev);
			
			applyValue(new Int(parsed));
		}
	}
	
	private void applyValue(Int v) {
		// Compares with equals: if the value is 5 and the text typed is "5", no event fires.
		if (!value.equals(v)) {
			// Fires while value still holds the old number.
			if (eventsEnabled) fireBeforeChange();
			
			// Copies the new number into the existing Int instead of replacing the reference.
			value.set(v);
			updateFields();
			
			if (eventsEnabled) {
				fireChange();
				fireAfterChange();
			}
		}
	}
	
	public final void setInt(Int v) {
		// Compares by reference, so passing the same Int again refreshes nothing, even if its
		// number was changed elsewhere.
		if (value != v) {
			value = v;

			updateFields();
			popupPanel.setVisible(false);
		}
	}
	
	public final Int getInt() {
		return value;
	}
	
	private void hidePopup() {
		updateFields();
		
		popupPanel.setVisible(false);
	}
	
	public final boolean isValueAdjusting() {
		// True while either the main field or the popup field is mid-edit.
		return inputField.isValueAdjusting() || popupField.isValueAdjusting();
	}
	
	public final void setEditable(boolean editable) {
		this.editable = editable;
		
		inputField.setEditable(editable);
		popupField.setEditable(editable);
	}
	
	public final boolean isEditable() {
		return editable;
	}
	
	public final void setDelayEvents(boolean delayEvents) {
		inputField.setDelayEvents(delayEvents);
	}
	
	public final boolean isDelayEvents() {
		return inputField.isDelayEvents();
	}

	@Override
	public final boolean addChangeListener(ChangeListener l) {
		return super.addChangeListener(l);
	}

	@Override
	public boolean removeChangeListener(ChangeListener l) {
		return super.removeChangeListener(l);
	}
	
	public void addChangeEventListener(ChangeEventListener l) {
		changeEventListeners.add(l);
	}
	
	public boolean removeChangeEventListener(ChangeEventListener l) {
		return changeEventListeners.remove(l);
	}
	
	private void fireBeforeChange() {
		// Each listener is guarded on its own, so one that throws is logged and the rest still
		// run.
		for (ChangeEventListener l : changeEventListeners)
			try {
				l.beforeChange();
			} catch (Throwable t) {
				Log.printStack(t);
			}
	}
	
	private void fireAfterChange() {
		for (ChangeEventListener l : changeEventListeners)
			try {
				l.afterChange();
			} catch (Throwable t) {
				Log.printStack(t);
			}
	}
}
