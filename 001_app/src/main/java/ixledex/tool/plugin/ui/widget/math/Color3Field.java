package ixledex.tool.plugin.ui.widget.math;

import com.ixledex.math.Color3;

/** Fields for a Color3 input: the color fields without the alpha channel. */
public class Color3Field extends ColorField
{

	// FIELDS

	/** Edits write into this instance, so the object passed to setColor is changed in place. */
	private Color3 color;

	// CONSTRUCTOR

	public Color3Field()
	{
		// A Color3 has no alpha channel, so its field is hidden.
		setAlphaVisible(false);
	}

	// SETTERS

	public final void setColor(Color3 color)
	{
		// The reference is kept, not copied, and the fields are refilled at once; null clears
		// them.
		this.color = color;
		onColorSet();
	}

	public final Color3 getColor()
	{
		return color;
	}

	// METHODS

	/**
	 * Writes the color into the fields with events off, so the writes are not read back as user
	 * edits. A null color clears the fields.
	 */
	@Override
	protected void onColorSet()
	{
		eventsEnabled = false;
		if (color != null)
		{
			redField.setText(Float.toString(color.r));
			greenField.setText(Float.toString(color.g));
			blueField.setText(Float.toString(color.b));
		} else
		{
			redField.setText(null);
			greenField.setText(null);
			blueField.setText(null);
		}
		// The hidden alpha field always shows 1, whatever the color.
		alphaField.setText(Float.toString(1f));
		eventsEnabled = true;
		updateColor();
	}

	/**
	 * A field whose text does not parse keeps the current channel value.
	 */
	@Override
	protected void onValueSet()
	{
		// With no color there is nothing to write into, so the edit is dropped without any event.
		if (color == null) return;
		fireBeforeChange();
		// Channels are written straight into the shared color, between the before and after
		// events.
		color.r = redField.getTextAsFloatOrSet(color.r);
		color.g = greenField.getTextAsFloatOrSet(color.g);
		color.b = blueField.getTextAsFloatOrSet(color.b);
		fireChange();
		fireAfterChange();
	}
}
