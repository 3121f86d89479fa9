/*
 * Edits a float field annotated with Range through a slider bounded by the annotation's min and
 * max. Like FloatField, initField copies the stored Float into the live field. A slider drag
 * stores the new value and re-applies it inside a beforeChange/afterChange bracket. onExternalSet
 * shows the stored value, 0 when that value is null, or the live value when no property exists.
 */
package ixledex.editor.gl.level.component;

import com.ixledex.gamekit.annotation.Range;
import com.ixledex.opengl.IGLApi;
import com.ixledex.ui.widget.Slider2;
import com.ixledex.ui.widget.Widget;

final class RangedFloatField implements FieldControl {
	
	private final FieldBinding<Float> binding;
	private final Range range;
	private Slider2 slider;

	public RangedFloatField(FieldBinding<Float> binding, Range range) {
		this.binding = binding;
		this.range = range;
	}
	
	@Override
	public final void initField() {
		Float origin = binding.getRawValue();
		if(origin != null) {
			binding.setValue(origin);
		}
	}

	private void applyValue(float value) {
		float prevValue = binding.getValue();
		// Exact float comparison: a drag back to the current value, such as 0.5 to 0.5, records no
		// change.
		if(value != prevValue) {
			binding.beforeChange();

			binding.setRawValue(value);
			initField();

			binding.afterChange();
		}
	}

	@Override
	public final Widget createWidget() {
		slider = new Slider2();
		slider.setMinValue(range.min());
		slider.setMaxValue(range.max());

		slider.addChangeListener(event -> {
			if(slider.isValueAdjusting()) {
				float fieldValue = slider.getValue();
				applyValue(fieldValue);
			}
		});

		onExternalSet();

		return slider;
	}


	@Override
	public final void onExternalSet() {
		float value = 0;
		if(binding.hasValue()) {
			Float origin = binding.getRawValue();
			if(origin != null) {
				value = origin.floatValue();
			}
		} else {
			value = binding.getValue();
		}

		slider.setValue(value);
	}

	@Override
	public final void destroy(IGLApi gl) {

	}
}
