/*
 * Edits an enum field with a combo box listing every constant of the enum type. The stored
 * property holds the enum value itself. A user selection stores that value, and initField then
 * copies it into the live field, inside a beforeChange/afterChange bracket.
 */
package ixledex.editor.gl.level.component;

import com.ixledex.opengl.IGLApi;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Widget;

import java.util.Objects;

final class EnumField<T extends Enum<T>> implements FieldControl {

	private final Class<T> enumType;
	private final FieldBinding<T> binding;
	private ComboBox<T> comboBox;

	public EnumField(FieldBinding<T> binding, Class<T> enumType) {
		this.binding = binding;
		this.enumType = enumType;
	}

	@Override
	public final void initField() {
		T origin = binding.getRawValue();
		if(origin != null) {
			binding.setValue(origin);
		}
	}

	private void setEnumValue(T value) {
		T oldValue = binding.getValue();

		// Objects.equals tolerates a null selection or a null live value; re-selecting the current
		// constant changes nothing.
		boolean equals = Objects.equals(value, oldValue);
		if(!equals) {
			binding.beforeChange();

			binding.setRawValue(value);
			initField();

			binding.afterChange();
		}
	}

	@Override
	public final Widget createWidget() {
		comboBox = new ComboBox<>();
		comboBox.setElements(enumType.getEnumConstants());
		comboBox.addChangeListener(event -> {
			if(comboBox.isValueAdjusting()) {
				T value = comboBox.getSelectedElement();
				setEnumValue(value);
			}
		});

		onExternalSet();

		return comboBox;
	}


	@Override
	public final void onExternalSet() {
		T value = null;
		// When the property exists its stored value is shown, even if that value is null;
		// otherwise the live value is shown.
		if(binding.hasValue()) {
			value = binding.getRawValue();
		} else {
			value = binding.getValue();
		}

		comboBox.setSelectedElement(value);
	}


	@Override
	public final void destroy(IGLApi gl) {
	
	}
}
