package ixledex.tool.plugin.ui.widget.math;

import com.ixledex.math.Color4;

/** Fields for a Color4 input: the color fields with the alpha channel. */
public class Color4Field extends ColorField
{

	// FIELDS

	/** Edits write into this instance, so the object passed to setColor is changed in place. */
	private Color4 color;

	// SETTERS

	public final void setColor(Color4 color)
	{
		this.color = color;
		onColorSet();
	}

	public final Color4 getColor()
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
			alphaField.setText(Float.toString(color.a));
		} else
		{
			redField.setText(null);
			greenField.setText(null);
			blueField.setText(null);
			alphaField.setText(null);
		}
		// Events come back on before updateColor, so nothing that runs from there onward is muted.
		eventsEnabled = true;
		updateColor();
	}

	/**
	 * A field whose text does not parse keeps the current channel value.
	 */
	@Override
	protected void onValueSet()
	{
		// With no color set, field edits are dropped and no event fires.
		if (color == null) return;
		// Listeners are told before any channel is written, so they still see the old values.
		// fireChange and fireAfterChange come after all four writes.
		fireBeforeChange();
		color.r = redField.getTextAsFloatOrSet(color.r);
		color.g = greenField.getTextAsFloatOrSet(color.g);
		color.b = blueField.getTextAsFloatOrSet(color.b);
		color.a = alphaField.getTextAsFloatOrSet(color.a);
		fireChange();
		fireAfterChange();
	}
}
