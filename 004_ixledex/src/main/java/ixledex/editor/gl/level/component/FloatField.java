/*
 * Edits a float field through a text field. The stored property holds a Float. A user edit stores
 * the parsed value, and initField copies it into the live field inside a beforeChange/afterChange
 * bracket.
 */
package ixledex.editor.gl.level.component;

import com.ixledex.opengl.IGLApi;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.Widget;

/**
 * A {@code FieldControl} implementation for float variables.
 */
final class FloatField implements FieldControl {

	private final FieldBinding<Float> binding;
	private TextField textField;

	public FloatField(FieldBinding<Float> binding) {
		this.binding = binding;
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
		if(value != prevValue) {
			binding.beforeChange();

			binding.setRawValue(value);
			initField();

			binding.afterChange();
		}
	}

	@Override
	public final Widget createWidget() {
		textField = new TextField();
		textField.addChangeListener(event -> {
			if(textField.isValueAdjusting()) {
				float oldValue = binding.getValue();
				// The current live value is passed to getTextAsFloatOrSet as its fallback; when
				// that fallback comes back it equals the live value, so applyValue changes
				// nothing.
				float fieldValue = textField.getTextAsFloatOrSet(oldValue);
				applyValue(fieldValue);
			}
		});

		onExternalSet();

		return textField;
	}


	@Override
	public final void onExternalSet() {
		float value = 0;
		// A property that exists but holds null is shown as 0. With no property the live value is
		// shown, so 2.5f displays as 2.5.
		if(binding.hasValue()) {
			Float origin = binding.getRawValue();
			if(origin != null) {
				value = origin.floatValue();
			}
		} else {
			value = binding.getValue();
		}

		textField.setText(Float.toString(value));
	}

	@Override
	public final void destroy(IGLApi gl) {

	}
}
