/*
 * Edits an RGBA color through four text fields, a swatch button and a "+" label, plus a hidden
 * popup with four sliders and a lock check box. Clicking the swatch or the label opens the popup,
 * which first loads each slider from its field. Dragging a slider writes its percent back into the
 * field text, and with the lock on it also copies that percent to the other two color channels.
 * Any field edit reaches the abstract onValueSet while eventsEnabled is true, and the subclass
 * supplies onColorSet, which the constructor calls last. fireAfterChange notifies ChangeListener2
 * listeners, then repaints the swatch and resyncs the sliders through updateColor.
 */
package ixledex.tool.plugin.ui.widget.math;

import app.Strings;

import ixledex.tool.plugin.ui.widget.ChangeListener2;

import com.ixledex.font.Anchor;
import com.ixledex.io.event.ActionListener;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.io.log.Log;
import com.ixledex.math.Color4;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.LinearLayout;
import com.ixledex.ui.widget.Button;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Orientation;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Slider2;
import com.ixledex.ui.widget.TextField;
import com.ixledex.util.Array;

/** Fields for color input, with a popup of sliders for the color channels. */
abstract class ColorField extends Panel
{

	// UI

	final TextField redField;
	final TextField greenField;
	final TextField blueField;
	final TextField alphaField;
	final Button    colorButton;
	final Label     popupButton;

	// POPUP

	private final Panel   popupPanel;
	private final Slider2 redSlider;
	private final Slider2 greenSlider;
	private final Slider2 blueSlider;
	private final Slider2 alphaSlider;

	// FIELDS

	private boolean editable;

	/**
	 * Package-visible gate read by the shared field listener; while it is false, field text
	 * changes do not reach onValueSet.
	 */
	volatile boolean eventsEnabled = true;
	/**
	 * Receives beforeChange and afterChange notices, kept apart from the plain ChangeListener set
	 * handled by the superclass.
	 */
	private final Array<ChangeListener2> changeEventListeners = new Array<ChangeListener2>();

	// CONSTRUCTOR

	public ColorField()
	{
		// One listener instance is shared by all four fields, so an edit to any channel takes the
		// same path to onValueSet.
		ChangeListener fieldChangeListener = event ->
		{
			if (eventsEnabled) onValueSet();
		};

		// Each field gets weight 1 and fills its cell, so the four channels split the spare row
		// width evenly.
		redField = new TextField();
		redField.addChangeListener(fieldChangeListener);
		Constraint redFieldConstr = redField.getConstraint();
		redFieldConstr.fillWidth = true;
		redFieldConstr.fillHeight = true;
		redFieldConstr.weightX = 1f;
		redField.setInsets(0, 0, 0, 0);

		greenField = new TextField();
		greenField.addChangeListener(fieldChangeListener);
		Constraint greenFieldConstr = greenField.getConstraint();
		greenFieldConstr.fillWidth = true;
		greenFieldConstr.fillHeight = true;
		greenFieldConstr.weightX = 1f;
		greenField.setInsets(0, 0, 0, 0);

		blueField = new TextField();
		blueField.addChangeListener(fieldChangeListener);
		Constraint blueFieldConstr = blueField.getConstraint();
		blueFieldConstr.fillWidth = true;
		blueFieldConstr.fillHeight = true;
		blueFieldConstr.weightX = 1f;
		blueField.setInsets(0, 0, 0, 0);

		alphaField = new TextField();
		alphaField.addChangeListener(fieldChangeListener);
		Constraint alphaFieldConstr = alphaField.getConstraint();
		alphaFieldConstr.fillWidth = true;
		alphaFieldConstr.fillHeight = true;
		alphaFieldConstr.weightX = 1f;
		alphaField.setInsets(0, 0, 0, 0);

		colorButton = new Button();
		// Unstyled button used as the color swatch: updateColor paints its background, and its
		// width is fixed at UI.scale(28).
		colorButton.setStyle(null);
		colorButton.setSize(UI.scale(28), -1);
		Constraint colorButtonConstr = colorButton.getConstraint();
		colorButtonConstr.fillWidth = true;
		colorButtonConstr.fillHeight = true;
		colorButton.setInsets(0, 2, 0, 2);

		popupButton = new Label();
		popupButton.setText("+");
		popupButton.setStyle("labelWithButton-default");
		popupButton.setSize(UI.scale(12), -1);
		Constraint popupButtonConstr = popupButton.getConstraint();
		popupButtonConstr.fillWidth = true;
		popupButtonConstr.fillHeight = true;
		popupButton.setInsets(0, 2, 0, 0);
		// The swatch and the label share one action listener, so clicking either one opens the
		// popup through updatePopup.
		ActionListener buttonListener = event -> updatePopup();
		colorButton.addActionListener(buttonListener);
		popupButton.addActionListener(buttonListener);

		add(redField);
		add(greenField);
		add(blueField);
		add(alphaField);
		add(colorButton);
		add(popupButton);

		setLayout(new LinearLayout(Orientation.horizontal));

		// POPUP

		popupPanel = new Panel();
		redSlider = new Slider2();
		greenSlider = new Slider2();
		blueSlider = new Slider2();
		alphaSlider = new Slider2();
		// The sliders must exist before createPopup wires their listeners, and onColorSet runs
		// only after every widget is built, so the subclass hook runs inside this constructor.
		createPopup();

		// INIT

		onColorSet();
	}

	/** Popup panel with sliders. */
	private void createPopup()
	{
		// The lock check box is local to the popup; the slider listeners capture it and read its
		// state on each drag.
		CheckBox lockCheckBox = new CheckBox();
		lockCheckBox.setAdditionalWidget(new Label());
		lockCheckBox.setTextObject(Strings.lock);

		// Each slider spans 0 to 255, but every read and write in this class goes through its
		// percent, not its value.
		redSlider.setMaxValue(255);
		Constraint redSliderConstraint = redSlider.getConstraint();
		redSliderConstraint.fillWidth = true;
		redSliderConstraint.weightX = 1f;

		greenSlider.setMaxValue(255);
		Constraint greenSliderConstraint = greenSlider.getConstraint();
		greenSliderConstraint.fillWidth = true;
		greenSliderConstraint.weightX = 1f;

		blueSlider.setMaxValue(255);
		Constraint blueSliderConstraint = blueSlider.getConstraint();
		blueSliderConstraint.fillWidth = true;
		blueSliderConstraint.weightX = 1f;

		alphaSlider.setMaxValue(255);
		Constraint alphaSliderConstraint = alphaSlider.getConstraint();
		alphaSliderConstraint.fillWidth = true;
		alphaSliderConstraint.weightX = 1f;

		// Acts only while the slider reports it is adjusting. With the lock on, red's percent is
		// copied to green and blue, both slider and text; for example, dragging red to 0.25 sets
		// all three RGB fields to "0.25".
		redSlider.addChangeListener(event ->
		{
			if (redSlider.isValueAdjusting())
			{
				float percent = redSlider.getPercent();
				redField.setText(Float.toString(percent));
				if (lockCheckBox.isSelected())
				{
					greenSlider.setPercent(percent);
					blueSlider.setPercent(percent);
					greenField.setText(Float.toString(percent));
					blueField.setText(Float.toString(percent));
				}
			}
		});
		greenSlider.addChangeListener(event ->
		{
			if (greenSlider.isValueAdjusting())
			{
				float percent = greenSlider.getPercent();
				greenField.setText(Float.toString(percent));
				if (lockCheckBox.isSelected())
				{
					redSlider.setPercent(percent);
					blueSlider.setPercent(percent);
					redField.setText(Float.toString(percent));
					blueField.setText(Float.toString(percent));
				}
			}
		});
		blueSlider.addChangeListener(event ->
		{
			if (blueSlider.isValueAdjusting())
			{
				float percent = blueSlider.getPercent();
				blueField.setText(Float.toString(percent));
				if (lockCheckBox.isSelected())
				{
					redSlider.setPercent(percent);
					greenSlider.setPercent(percent);
					redField.setText(Float.toString(percent));
					greenField.setText(Float.toString(percent));
				}
			}
		});
		// Alpha has no lock branch, so a drag here updates only alphaField.
		alphaSlider.addChangeListener(event ->
		{
			if (alphaSlider.isValueAdjusting())
			{
				float percent = alphaSlider.getPercent();
				alphaField.setText(Float.toString(percent));
			}
		});

		popupPanel.setStyle("panelWithBorder-default");
		popupPanel.setInsets(0, 0, 0, 0);
		// The popup hangs below this panel: its top-left corner is anchored to this panel's
		// bottom-left corner.
		popupPanel.setLocationAnchor(Anchor.TopLeft);
		popupPanel.setLocationRef2(this);
		popupPanel.setLocationRefAnchor(Anchor.BotLeft);
		popupPanel.setLayout(new LinearLayout(Orientation.verticalDown));
		popupPanel.add(redSlider);
		popupPanel.add(greenSlider);
		popupPanel.add(blueSlider);
		popupPanel.add(alphaSlider);
		popupPanel.add(lockCheckBox);
		// The popup starts hidden, and only updatePopup makes it visible.
		popupPanel.setVisible(false);

		setPopup(popupPanel);
	}

	/** Called when the popup is being opened. */
	private void updatePopup()
	{
		// The popup is made as wide as this panel's internal viewport.
		int popupWidth = getViewportInternal().width;

		// Each field is read as a float with 1f as the fallback, so an empty or unparsable field
		// opens its slider at 1.
		redSlider.setPercent(redField.getTextAsFloatOrSet(1f));
		greenSlider.setPercent(greenField.getTextAsFloatOrSet(1f));
		blueSlider.setPercent(blueField.getTextAsFloatOrSet(1f));
		alphaSlider.setPercent(alphaField.getTextAsFloatOrSet(1f));

		// The alpha slider appears only when the alpha field is both visible and enabled, so
		// setAlphaVisible(false) also hides it here.
		alphaSlider.setVisible(alphaField.isVisible() && alphaField.isEnabled());

		popupPanel.forceSize(popupWidth, 0);
		popupPanel.setVisible(true);
	}

	// SETTERS

	/** Set alpha channel visible */
	public void setAlphaVisible(boolean value)
	{
		// Hides only the field; the alpha slider follows the next time the popup opens through
		// updatePopup.
		alphaField.setVisible(value);
	}

	// METHODS

	protected abstract void onColorSet();

	/**
	 * Hook called by the shared field listener for any channel text change while eventsEnabled is
	 * true.
	 */
	protected abstract void onValueSet();

	/**
	 * Rebuilds the swatch color from the four field texts, each falling back to 1f, then moves the
	 * sliders to the same values. For example, fields 1, 0.5, 0 and an empty alpha paint Color4(1,
	 * 0.5, 0, 1).
	 */
	final void updateColor()
	{
		float red = redField.getTextAsFloatOrSet(1f);
		float green = greenField.getTextAsFloatOrSet(1f);
		float blue = blueField.getTextAsFloatOrSet(1f);
		float alpha = alphaField.getTextAsFloatOrSet(1f);
		colorButton.setBackgroundColor(new Color4(red, green, blue, alpha));

		redSlider.setPercent(red);
		greenSlider.setPercent(green);
		blueSlider.setPercent(blue);
		alphaSlider.setPercent(alpha);
	}

	// WIDGET

	public final void onExternalSet()
	{
		// An external refresh is passed straight to the subclass hook.
		onColorSet();
	}

	public final boolean isValueAdjusting()
	{
		// True while any of the four text fields or four sliders reports an adjustment in
		// progress.
		return (redField.isValueAdjusting() || greenField.isValueAdjusting() || blueField.isValueAdjusting()
				|| alphaField.isValueAdjusting() || redSlider.isValueAdjusting() || greenSlider.isValueAdjusting()
				|| blueSlider.isValueAdjusting() || alphaSlider.isValueAdjusting());
	}

	/**
	 * Stores the flag and applies it to all eight inputs; the lock check box and the two buttons
	 * are left as they are.
	 */
	public final void setEditable(boolean editable)
	{
		this.editable = editable;
		redField.setEditable(editable);
		greenField.setEditable(editable);
		blueField.setEditable(editable);
		alphaField.setEditable(editable);
		redSlider.setEditable(editable);
		greenSlider.setEditable(editable);
		blueSlider.setEditable(editable);
		alphaSlider.setEditable(editable);
	}

	public final boolean isEditable()
	{
		return editable;
	}

	public final void setDelayEvents(boolean delayEvents)
	{
		redField.setDelayEvents(delayEvents);
		greenField.setDelayEvents(delayEvents);
		blueField.setDelayEvents(delayEvents);
		alphaField.setDelayEvents(delayEvents);
	}

	public final boolean isDelayEvents()
	{
		// Only red is read, which relies on setDelayEvents giving all four fields the same
		// setting.
		return redField.isDelayEvents();
	}

	// EVENTS

	@Override
	public final boolean addChangeListener(ChangeListener listener)
	{
		// Overridden only to be final; the behavior is the superclass's.
		return super.addChangeListener(listener);
	}

	@Override
	public final boolean removeChangeListener(ChangeListener listener)
	{
		return super.removeChangeListener(listener);
	}

	public final void addChangeEventListener(ChangeListener2 listener)
	{
		changeEventListeners.add(listener);
	}

	public final boolean removeChangeEventListener(ChangeListener2 listener)
	{
		return changeEventListeners.remove(listener);
	}

	/**
	 * Each listener runs in its own try, so a throwing listener is logged and the remaining
	 * listeners are still called.
	 */
	final void fireBeforeChange()
	{
		for (final ChangeListener2 listener : changeEventListeners)
			try
			{
				listener.beforeChange();
			} catch (Throwable t)
			{
				Log.printStack(t);
			}
	}

	final void fireAfterChange()
	{
		for (final ChangeListener2 listener : changeEventListeners)
			try
			{
				listener.afterChange();
			} catch (Throwable t)
			{
				Log.printStack(t);
			}

		// After all listeners have run, the swatch and sliders are resynced from the field texts.
		updateColor();
	}
}
