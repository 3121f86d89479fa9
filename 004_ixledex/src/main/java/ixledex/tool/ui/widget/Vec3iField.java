/*
 * Shows a shared integer 3-vector as three inline text fields plus a "+" button that opens a popup
 * grid with labelled X, Y and Z fields and a reset button. Edits from either set of fields are
 * read back into a new Vec3i and passed to applyVector. applyVector writes them into the caller's
 * vector object in place and notifies listeners before and after the write. updateFields pushes
 * the vector into the inline fields while the updating flag is cleared, so its own text changes
 * are not read back as user edits. A null vector clears and disables the inline fields and the "+"
 * button.
 */
package ixledex.tool.ui.widget;

import app.Strings;

import ixledex.tool.plugin.ui.widget.ChangeListener2;

import com.ixledex.font.Anchor;
import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.io.log.Log;
import com.ixledex.math.Vec3i;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.layout.LinearLayout;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Orientation;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.util.Array;

/** Advanced widget to edit an integer vector of 3 elements. The entries are simple Integer text fields.
 * The current vector is a reference not a copy.
 */
public class Vec3iField extends Panel{
	private final TextField xField;
	private final TextField yField;
	private final TextField zField;

	private final Label addButton;
	
	private final Panel popupPanel;
	private final Label xLabel, yLabel, zLabel;
	private final TextField popupXField, popupYField, popupZField;
	private final Label resetButton;

	/**
	 * Held by reference: applyVector mutates this object with set, so the caller's instance sees
	 * every edit. May be null.
	 */
	private Vec3i vector;
	/**
	 * Value restored by the reset button; while it is null, setResetValue hides the button.
	 */
	private Vec3i resetValue;
	private boolean editable;

	/**
	 * Notified before and after each applied change, separately from the panel's own
	 * ChangeListener set.
	 */
	private final Array<ChangeListener2> changeEventListeners;
	
	/**
	 * True while user edits should be applied and events fired; updateFields clears it for the
	 * duration of its own setText calls.
	 */
	private volatile boolean updating;
	
	public Vec3iField () {
		changeEventListeners = new Array<ChangeListener2> ();

		updating = true;
		
		xField = new TextField();
		yField = new TextField();
		zField = new TextField();
		popupPanel = new Panel();

		// Shared by all three inline fields. Each component falls back to the current vector
		// value. For example, vector (1,2,3) with the x field reading 5 yields (5,2,3), and
		// applyVector ignores the event if the result equals the vector.
		ChangeListener fieldListener = event -> {
			if(updating && vector != null) {
				int xValue = vector.x;
				int yValue = vector.y;
				int zValue = vector.z;

				xValue = xField.getTextAsIntOrSet(xValue);
				yValue = yField.getTextAsIntOrSet(yValue);
				zValue = zField.getTextAsIntOrSet(zValue);

				applyVector(new Vec3i(xValue, yValue, zValue));
			}
		};

		xField.addChangeListener(fieldListener);
		Constraint con = xField.getConstraint();
		con.fillWidth = true;
		con.fillHeight = true;
		con.weightX = 1;
		xField.setInsets(0, 0, 0, 0);

		yField.addChangeListener(fieldListener);
		con = yField.getConstraint();
		con.fillWidth = true;
		con.fillHeight = true;
		con.weightX = 1;
		yField.setInsets(0, 0, 0, 0);

		zField.addChangeListener(fieldListener);
		con = zField.getConstraint();
		con.fillWidth = true;
		con.fillHeight = true;
		con.weightX = 1;
		zField.setInsets(0, 0, 0, 0);

		addButton = new Label();
		addButton.setText("+");
		addButton.setStyle("labelWithButton-default");
		addButton.setSize(UI.scale(12), -1);
		con = addButton.getConstraint();
		con.fillWidth = true;
		con.fillHeight = true;
		addButton.setInsets(0, 2, 0, 0);
		// Copies the vector into the popup fields, sizes the popup to this widget's viewport width
		// (height passed as 0), then shows it, placed by the anchors set further down.
		addButton.addActionListener((ActionEvent ev) -> {
			int width = getViewportInternal().width;
			updatePopupFields();
			popupPanel.forceSize(width, 0);

			popupPanel.setVisible(true);
		});
		
		add(xField);
		add(yField);
		add(zField);
		add(addButton);

		setLayout(new LinearLayout(Orientation.horizontal));
		

		xLabel = new Label();
		yLabel = new Label();
		zLabel = new Label();
		popupXField = new TextField();
		popupYField = new TextField();
		popupZField = new TextField();
		resetButton = new Label();

		// Popup grid: labels sit in column 0 and fields in column 1, stretching horizontally. The
		// rows are at gridY 0, -1 and -2, and the reset button at -3 spans both columns.
		xLabel.setText("X");
		con = xLabel.getConstraint();
		con.gridX = 0;
		con.gridY = 0;
		con.anchor = Anchor.Center;
		con = popupXField.getConstraint();
		con.gridX = 1;
		con.gridY = 0;
		con.fillWidth = true;
		con.weightX = 1;

		yLabel.setText("Y");
		con = yLabel.getConstraint();
		con.gridX = 0;
		con.gridY = -1;
		con.anchor = Anchor.Center;
		con = popupYField.getConstraint();
		con.gridX = 1;
		con.gridY = -1;
		con.fillWidth = true;
		con.weightX = 1;

		zLabel.setText("Z");
		con = zLabel.getConstraint();
		con.gridX = 0;
		con.gridY = -2;
		con.anchor = Anchor.Center;
		con = popupZField.getConstraint();
		con.gridX = 1;
		con.gridY = -2;
		con.fillWidth = true;
		con.weightX = 1;

		resetButton.setStyle("labelWithButton-default");
		// resetValue is still null here, so this hides the reset button until a value is set.
		setResetValue(resetValue);
		resetButton.setTextObject(Strings.reset);
		con = resetButton.getConstraint();
		con.gridX = 0;
		con.gridY = -3;
		con.gridWidth = 2;
		con.anchor = Anchor.Center;
		
		// Popup edits are applied only while some field reports isValueAdjusting, using the same
		// per-component fallback read as the inline listener.
		ChangeListener popupFieldListener = event -> {
			if(isValueAdjusting()) {
				int xValue = vector.x;
				int yValue = vector.y;
				int zValue = vector.z;

				xValue = popupXField.getTextAsIntOrSet(xValue);
				yValue = popupYField.getTextAsIntOrSet(yValue);
				zValue = popupZField.getTextAsIntOrSet(zValue);

				applyVector(new Vec3i(xValue, yValue, zValue));
			}
		};
		
		popupXField.addChangeListener(popupFieldListener);
		popupYField.addChangeListener(popupFieldListener);
		popupZField.addChangeListener(popupFieldListener);
		
		// Writes the reset value into the vector, then refreshes the popup fields, which
		// updateFields does not touch.
		resetButton.addActionListener((ActionEvent ev) -> {
			applyVector(resetValue);
			updatePopupFields();
		});
		
		popupPanel.setStyle("panelWithBorder-default");
		popupPanel.setInsets(0, 0, 0, 0);
		popupPanel.setLocationAnchor(Anchor.TopLeft);
		// Anchors the popup's top-left corner to this widget's bottom-left corner.
		popupPanel.setLocationRef2(this);
		popupPanel.setLocationRefAnchor(Anchor.BotLeft);
		popupPanel.setLayout(new GridLayout());
		
		popupPanel.add(xLabel);
		popupPanel.add(popupXField);
		popupPanel.add(yLabel);
		popupPanel.add(popupYField);
		popupPanel.add(zLabel);
		popupPanel.add(popupZField);
		popupPanel.add(resetButton);

		popupPanel.setVisible(false);
		setPopup(popupPanel);

		// The vector is still null, so this leaves the inline fields empty and disabled.
		updateFields();
	}

	/**
	 * Repeats the constructor's popup setup: grid placement, reset button, field and button
	 * listeners, and anchoring, then registers the panel, hidden, as this widget's popup. Each
	 * call adds one more listener to each popup field and to the reset button.
	 */
	private void buildPopup() {
		xLabel.setText("X");
		Constraint con = xLabel.getConstraint();
		con.gridX = 0;
		con.gridY = 0;
		con.anchor = Anchor.Center;
		con = popupXField.getConstraint();
		con.gridX = 1;
		con.gridY = 0;
		con.fillWidth = true;
		con.weightX = 1;

		yLabel.setText("Y");
		con = yLabel.getConstraint();
		con.gridX = 0;
		con.gridY = -1;
		con.anchor = Anchor.Center;
		con = popupYField.getConstraint();
		con.gridX = 1;
		con.gridY = -1;
		con.fillWidth = true;
		con.weightX = 1;

		zLabel.setText("Z");
		con = zLabel.getConstraint();
		con.gridX = 0;
		con.gridY = -2;
		con.anchor = Anchor.Center;
		con = popupZField.getConstraint();
		con.gridX = 1;
		con.gridY = -2;
		con.fillWidth = true;
		con.weightX = 1;

		resetButton.setStyle("labelWithButton-default");
		setResetValue(resetValue);
		resetButton.setTextObject(Strings.reset);
		con = resetButton.getConstraint();
		con.gridX = 0;
		con.gridY = -3;
		con.gridWidth = 2;
		con.anchor = Anchor.Center;

		ChangeListener popupFieldListener = event -> {
			if(isValueAdjusting()) {
				int xValue = vector.x;
				int yValue = vector.y;
				int zValue = vector.z;

				xValue = popupXField.getTextAsIntOrSet(xValue);
				yValue = popupYField.getTextAsIntOrSet(yValue);
				zValue = popupZField.getTextAsIntOrSet(zValue);

				applyVector(new Vec3i(xValue, yValue, zValue));
			}
		};

		popupXField.addChangeListener(popupFieldListener);
		popupYField.addChangeListener(popupFieldListener);
		popupZField.addChangeListener(popupFieldListener);

		resetButton.addActionListener((ActionEvent ev) -> {
			applyVector(resetValue);
			updatePopupFields();
		});

		popupPanel.setStyle("panelWithBorder-default");
		popupPanel.setInsets(0, 0, 0, 0);
		popupPanel.setLocationAnchor(Anchor.TopLeft);
		popupPanel.setLocationRef2(this);
		popupPanel.setLocationRefAnchor(Anchor.BotLeft);
		popupPanel.setLayout(new GridLayout());

		popupPanel.add(xLabel);
		popupPanel.add(popupXField);
		popupPanel.add(yLabel);
		popupPanel.add(popupYField);
		popupPanel.add(zLabel);
		popupPanel.add(popupZField);
		popupPanel.add(resetButton);

		popupPanel.setVisible(false);
		setPopup(popupPanel);
	}
	
	/**
	 * Same steps as the "+" button action: copy the vector into the popup fields, force the popup
	 * to this widget's viewport width, then show it. Needs a non-null vector.
	 */
	private void showPopup() {
		int width = getViewportInternal ().width;
		
		updatePopupFields();
		popupPanel.forceSize(width, 0);
		
		popupPanel.setVisible(true);
	}
	
	/**
	 * Needs a non-null vector; writes each component as a decimal string.
	 */
	private void updatePopupFields() {
		popupXField.setText(Integer.toString(vector.x));
		popupYField.setText(Integer.toString(vector.y));
		popupZField.setText(Integer.toString(vector.z));
	}

	private void updateFields () {
		updating = false;	//To disable value changed events.
		
		// A null vector means there is nothing to edit: the fields get null text and, together
		// with the "+" button, are disabled.
		boolean modusVal = vector != null;

		if (modusVal) {
			xField.setText(Integer.toString(vector.x));
			yField.setText(Integer.toString(vector.y));
			zField.setText(Integer.toString(vector.z));
		} else {
			xField.setText(null);
			yField.setText(null);
			zField.setText(null);
		}

		xField.setEnabled(modusVal);
		yField.setEnabled(modusVal);
		zField.setEnabled(modusVal);
		addButton.setEnabled(modusVal);

		// Restored unconditionally, so a call made while updating was already false leaves it
		// true.
		updating = true;
	}

	/**
	 * Same read-back as the inline field listener but without the updating check; a null vector
	 * makes it a no-op.
	 */
	private void readFields () {
		if (vector != null) {
			int xValue = vector.x;
			int yValue = vector.y;
			int zValue = vector.z;

			xValue = xField.getTextAsIntOrSet(xValue);
			yValue = yField.getTextAsIntOrSet(yValue);
			zValue = zField.getTextAsIntOrSet(zValue);

			applyVector(new Vec3i(xValue, yValue, zValue));
		}
	}

	/**
	 * Needs a non-null vector. Order matters: beforeChange listeners see the old values, then the
	 * vector is overwritten in place and the inline fields are rewritten. Only then do the panel
	 * change event and afterChange listeners run. Equal values cause no write and no events.
	 */
	private void applyVector(Vec3i newValue) {
		if(!vector.equals(newValue)) {
			if(updating) {
				notifyBeforeChange();
			}

			vector.set(newValue);
			updateFields();

			if(updating) {
				fireChange();
				notifyAfterChange();
			}
		}
	}

	/** Sets the vector in terms of a reference rather than a copy. */
	public final void setVector (Vec3i vec) {
		// Compares references, not values, so passing the same object again does nothing even if
		// its contents changed meanwhile; refreshFields covers that case.
		if (vector != vec) {
			vector = vec;
			updateFields();

			// An open popup is closed when the vector becomes null, otherwise refilled from the
			// new vector.
			if(popupPanel.isVisible()) {
				if(vector == null) {
					popupPanel.setVisible(false);
				} else {
					updatePopupFields();
				}
			}
		}
	}

	public final Vec3i getVector () {
		return vector;
	}

	private void setResetValue(Vec3i value) {
		resetValue = value;
		resetButton.setVisible(value != null);
	}
	
	public final Vec3i getResetValue() {
		return resetValue;
	}
	
	/** Updates the content of the input fields. This is automatically done if this field gets the vector reference via
	 * {@link #setVector(Vec3i)}. But if the external vector is changed then this may be called to update this input
	 * field 's content. */
	private void refreshFields() {
		updateFields();
		
		// Popup fields are rewritten only while the popup is visible, since showing it refills
		// them anyway.
		if(popupPanel.isVisible()) {
			updatePopupFields();
		}
	}

    /** Returns true if one of the text fields has the input focus and still some user changes aren't applied. */
    public final boolean isValueAdjusting() {
	    return  xField.isValueAdjusting() || yField.isValueAdjusting() || zField.isValueAdjusting() ||
			    popupXField.isValueAdjusting() || popupYField.isValueAdjusting() ||
			    popupZField.isValueAdjusting();
    }
	
	public final void setEditable(boolean value) {
		// Applies to all six text fields; the "+" button's enabled state is left to updateFields.
		editable = value;

		xField.setEditable(value);
		yField.setEditable(value);
		zField.setEditable(value);
		
		popupXField.setEditable(value);
		popupYField.setEditable(value);
		popupZField.setEditable(value);
	}
	
	public final boolean isEditable() {
		return editable;
	}

	/**
	 * Applies to the three inline fields only; the popup fields keep their own setting.
	 */
	public final void setDelayEvents(boolean value) {
		xField.setDelayEvents(value);
		yField.setDelayEvents(value);
		zField.setDelayEvents(value);
	}

	/**
	 * Reports the x field's setting, which matches the other inline fields as long as they are
	 * changed only through setDelayEvents.
	 */
	public final boolean isDelayEvents() {
		//TODO do we have to check all?
		return xField.isDelayEvents();
	}

	@Override
	public final  boolean addChangeListener (ChangeListener listener) {
		return super.addChangeListener(listener);
	}

	@Override
	public boolean removeChangeListener(ChangeListener listener) {
		return super.removeChangeListener(listener);
	}

	public void addChangeEventListener(ChangeListener2 listener) {
		changeEventListeners.add(listener);
	}

	public boolean removeChangeEventListener(ChangeListener2 listener) {
		return changeEventListeners.remove(listener);
	}

	/**
	 * A throwing listener is logged and skipped so the rest are still notified; notifyAfterChange
	 * does the same.
	 */
	private void notifyBeforeChange() {
		for(ChangeListener2 lis : changeEventListeners) {
			try {
				lis.beforeChange ();
			} catch(Throwable t) {
				Log.printStack(t);
			}
		}
	}
	private void notifyAfterChange() {
		for(ChangeListener2 lis : changeEventListeners) {
			try {
				lis.afterChange ();
			} catch(Throwable t) {
				Log.printStack(t);
			}
		}
	}
}
