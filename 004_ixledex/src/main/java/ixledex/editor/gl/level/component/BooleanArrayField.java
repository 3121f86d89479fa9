/*
 * Edits a boolean array field as a row of checkboxes, keeping the component's live array and the
 * stored property array in step. When a stored array is present it wins: initField copies it into
 * the live array, and onExternalSet builds one checkbox per element from it. A user toggle writes
 * the live element, then stores a matching array inside a beforeChange/afterChange bracket.
 * createWidget must run before onExternalSet, because the rebuild needs the panel.
 */
package ixledex.editor.gl.level.component;

import com.ixledex.opengl.IGLApi;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Widget;

final class BooleanArrayField implements FieldControl {
	private final FieldBinding<boolean[]> binding;
	private Panel panel;

	public BooleanArrayField(FieldBinding<boolean[]> binding) {
		this.binding = binding;
	}
	
	@Override
	public final void initField() {
		boolean[] value = binding.getValue();

		boolean[] original = binding.getRawValue();
		if(original != null) {
			// Copies original.length elements, so the live array must be at least as long as the
			// stored one.
			System.arraycopy(original, 0, value, 0, original.length);
		}
	}

	private void setElement(int index, boolean selected) {
		boolean[] array = binding.getValue();
		boolean prevSelected = array[index];
		if(selected != prevSelected) {
			binding.beforeChange();

			array[index] = selected;

			boolean[] copy = binding.getRawValue();
			if(!binding.isMultiValue() && copy != null && copy.length == array.length) {
				System.arraycopy(array, 0, copy, 0, array.length);
			} else {
				copy = array.clone();
			}

			binding.setRawValue(copy);
			binding.notifyChanged();

			binding.afterChange();
		}
	}

	@Override
	public final Widget createWidget() {
		panel = new Panel();
		panel.setInsets(0, 0, 0, 0);
		panel.setLayout(new GridLayout());

		onExternalSet();

		return panel;
	}

	@Override
	public final void onExternalSet() {
		boolean[] original = binding.getRawValue();
		if(original == null) {
			original = binding.getValue();
		}
		
		// The panel is rebuilt from scratch on every external set, so the checkbox count follows
		// the current array length.
		panel.removeAll();
		
		final String[] names = {"X", "Y", "Z", "W"};
		for (int i = 0; i < original.length; i++) {
			final int index = i;
			CheckBox checkbox = new CheckBox(new Label());
			checkbox.setInsets(0, 0, 0, 12);
			// Arrays of four or fewer elements get axis letters, so a length of 3 gives X, Y, Z; a
			// length of 6 gives the labels 0 to 5.
			if (original.length <= 4) {
				checkbox.setText(names[index]);
			} else {
				checkbox.setText(Integer.toString(index));
			}
			checkbox.setSelected(original[index]);
			// Each checkbox takes the next grid column, so all elements sit on one row.
			checkbox.getConstraint().gridX = index;
			checkbox.addChangeListener(event -> {
				// Only adjusting change events write back; other change events are ignored.
				if(checkbox.isValueAdjusting()) {
					boolean selected = checkbox.isSelected();
					int i1 = index;
					boolean[] array = binding.getValue();
					boolean prevSelected = array[i1];
					if(selected != prevSelected) {
						binding.beforeChange();

						array[i1] = selected;

						boolean[] copy = binding.getRawValue();
						// The stored array is reused only when it holds a single value and has the
						// same length. Otherwise a clone gives the stored property its own array,
						// separate from the live one.
						if(!binding.isMultiValue() && copy != null && copy.length == array.length) {
							System.arraycopy(array, 0, copy, 0, array.length);
						} else {
							copy = array.clone();
						}

						binding.setRawValue(copy);
						binding.notifyChanged();

						binding.afterChange();
					}
				}
			});
			panel.add(checkbox);
		}
	}


	@Override
	public final void destroy(IGLApi gl) {
	
	}
}
