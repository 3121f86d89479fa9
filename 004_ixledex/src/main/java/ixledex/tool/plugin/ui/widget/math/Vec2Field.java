/*
 * Edits a bound Vec2 through two text fields and a popup holding two numeric inputs and a reset
 * label; the widgets come from a UI JSON layout and are injected by name. widgetAutoInit binds the
 * named fields, wires the listeners and fills the text from the vector. Text edits, slider drags
 * and reset all go through applyVector, which writes into the bound Vec2, refreshes the text with
 * events disabled and notifies the beforeChange, change and afterChange listeners. While no vector
 * is bound, the fields and the popup button are disabled.
 */
package ixledex.tool.plugin.ui.widget.math;

import app.Strings;

import ixledex.tool.plugin.ui.widget.NumericField;
import ixledex.tool.plugin.ui.widget.ChangeListener2;

import com.ixledex.io.event.ChangeListener;
import com.ixledex.io.log.Log;
import com.ixledex.math.Vec2;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

/** Field for a 2D vector. Has a popup for editing the vector components. */
@WidgetXml(value = "/ixledex/tool/plugin/ui/widget/math/vec2-field.ui.json")
public class Vec2Field extends Panel
{
	// UI

	@BindToName("x")
	private TextField xField;

	@BindToName("y")
	private TextField yField;

	@BindToName("button")
	private Label popupButton;

	// POPUP

	@BindToName("popupPanel")
	private Panel popupPanel;

	@BindToName("_x")
	private NumericField xSlider;

	@BindToName("_y")
	private NumericField ySlider;

	@BindToName("_reset")
	private Label resetLabel;

	// FIELDS

	private Vec2 resetValue;
	private boolean editable;

	/**
	 * Cleared by updateFields while it writes text, so the field listener skips those programmatic
	 * edits.
	 */
	private volatile boolean eventsEnabled = true;
	private final Array<ChangeListener2> changeEventListeners = new Array<ChangeListener2>();

	// VALUE

	private Vec2 vector;

	// CONSTRUCTOR

	@BindAutoInit
	public final void widgetAutoInit()
	{
		// UI
		bindTo(this);
		// Parses both texts, each falling back to the current component, so an unparsable x keeps
		// vector.x; nothing happens while no vector is bound.
		ChangeListener fieldChangeListener = event ->
		{
			if (eventsEnabled && vector != null)
			{
				float valueX = xField.getTextAsFloatOrSet(vector.x);
				float valueY = yField.getTextAsFloatOrSet(vector.y);
				applyVector(new Vec2(valueX, valueY));
			}
		};
		xField.addChangeListener(fieldChangeListener);
		yField.addChangeListener(fieldChangeListener);
		popupButton.setSize(UI.scale(12), -1);
		popupButton.addActionListener(event ->
		{
			int popupWidth = getViewportInternal().width;
			updateSliders();
			popupPanel.forceSize(popupWidth, 0);
			popupPanel.setVisible(true);
		});

		// POPUP
		popupPanel.setLocationRef2(this);
		// Listeners are attached only after bindTo has filled the injected fields, and
		// updateFields then shows the initial state.
		addListeners();
		updateFields();
	}

	private void addListeners()
	{
		resetLabel.setTextObject(Strings.reset);
		// Syncs the reset label's visibility with the current resetValue; a null value hides the
		// label.
		setResetValue(resetValue);

		ChangeListener sliderChangeListener = event ->
		{
			// Acts only while one of this widget's inputs reports adjusting. Both components are
			// read together, so dragging x also resends the current y.
			if (this.isValueAdjusting())
			{
				float valueX = xSlider.getNumeric();
				float valueY = ySlider.getNumeric();
				applyVector(new Vec2(valueX, valueY));
			}
		};
		xSlider.addChangeListener(sliderChangeListener);
		ySlider.addChangeListener(sliderChangeListener);

		resetLabel.addActionListener(event ->
		{
			// Reachable only while resetValue is non-null, since a null value hides the label;
			// after applying it, the sliders are moved to match.
			applyVector(resetValue);
			updateSliders();
		});
	}

	/** Called when the popup is being opened. */
	private void showPopup()
	{
		int popupWidth = getViewportInternal().width;
		updateSliders();
		popupPanel.forceSize(popupWidth, 0);
		popupPanel.setVisible(true);
	}

	/**
	 * Requires a bound vector, because it reads vector.x and vector.y directly.
	 */
	private void updateSliders()
	{
		xSlider.setNumeric(vector.x);
		ySlider.setNumeric(vector.y);
	}

	/** Shows the current vector in the text fields, with events disabled. */
	private void updateFields()
	{
		eventsEnabled = false;
		// A null vector clears both texts and disables the fields and the popup button, which also
		// keeps the popup from being opened.
		boolean hasValue = (vector != null);
		if (hasValue)
		{
			xField.setText(Float.toString(vector.x));
			yField.setText(Float.toString(vector.y));
		}
		else
		{
			xField.setText(null);
			yField.setText(null);
		}
		xField.setEnabled(hasValue);
		yField.setEnabled(hasValue);
		popupButton.setEnabled(hasValue);
		// Set back to true on exit, whatever its value was on entry.
		eventsEnabled = true;
	}

	/** Called when value changed by the user. */
	private void applyTextFields()
	{
		if (vector != null)
		{
			float valueX = xField.getTextAsFloatOrSet(vector.x);
			float valueY = yField.getTextAsFloatOrSet(vector.y);
			applyVector(new Vec2(valueX, valueY));
		}
	}

	private void applyVector(Vec2 newVector)
	{
		// Equal values change nothing and fire no events. Otherwise the steps run in this order:
		// beforeChange, mutate, refresh the text, then change and afterChange. vector must be
		// non-null here.
		if (!vector.equals(newVector))
		{
			if (eventsEnabled) fireBeforeChange();
			// Writes into the bound object, so any caller holding that Vec2 sees the new
			// components.
			vector.set(newVector);
			updateFields();
			if (eventsEnabled)
			{
				fireChange();
				fireAfterChange();
			}
		}
	}

	// SETTERS

	/** Binds this widget to the given vector. */
	public final void setVector(Vec2 vector)
	{
		// Compared by identity, so passing the same instance again after changing it elsewhere
		// does not refresh; onExternalSet does that.
		if (this.vector != vector)
		{
			this.vector = vector;
			onExternalSet();
		}
	}

	public final void setResetValue(Vec2 resetValue)
	{
		this.resetValue = resetValue;
		resetLabel.setVisible(resetValue != null);
	}

	// WIDGET

	public final void onExternalSet()
	{
		updateFields();
		// While the popup is closed the sliders are skipped, because opening it refreshes them.
		// With no bound vector the popup is closed, as its button is disabled.
		if (vector == null) popupPanel.setVisible(false);
		else if (popupPanel.isVisible()) updateSliders();
	}

	public final boolean isValueAdjusting()
	{
		return (xField.isValueAdjusting() || yField.isValueAdjusting() || xSlider.isValueAdjusting() || ySlider.isValueAdjusting());
	}

	public final void setEditable(boolean editable)
	{
		this.editable = editable;
		xField.setEditable(editable);
		yField.setEditable(editable);
		xSlider.setEditable(editable);
		ySlider.setEditable(editable);
	}

	public final void setDelayEvents(boolean delayEvents)
	{
		xField.setDelayEvents(delayEvents);
		yField.setDelayEvents(delayEvents);
	}

	/**
	 * Reads only x, relying on setDelayEvents giving both fields the same setting.
	 */
	public final boolean isDelayEvents()
	{
		return xField.isDelayEvents();
	}

	// EVENTS

	@Override
	public final boolean addChangeListener(ChangeListener listener)
	{
		return super.addChangeListener(listener);
	}

	@Override
	public boolean removeChangeListener(ChangeListener listener)
	{
		return super.removeChangeListener(listener);
	}

	public void addChangeEventListener(ChangeListener2 listener)
	{
		changeEventListeners.add(listener);
	}

	public boolean removeChangeEventListener(ChangeListener2 listener)
	{
		return changeEventListeners.remove(listener);
	}

	/**
	 * Each listener is guarded, so one that throws is logged and the remaining listeners are still
	 * called.
	 */
	private void fireBeforeChange()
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

	private void fireAfterChange()
	{
		for (final ChangeListener2 listener : changeEventListeners)
			try
			{
				listener.afterChange();
			} catch (Throwable t)
			{
				Log.printStack(t);
			}
	}

	// GETTERS

	public Vec2 getResetValue()
	{
		return resetValue;
	}

	public boolean isEditable()
	{
		return editable;
	}

	/**
	 * Returns the bound instance itself, the same object that applyVector changes.
	 */
	public Vec2 getVector()
	{
		return vector;
	}
}
