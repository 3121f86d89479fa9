/*
 * Builds one row of a component panel's grid for a bound field: a name label in column 0 and the
 * field control's widget in column 1, which fills its cell and takes the horizontal weight. The
 * widget is created in the constructor, so refresh can call onExternalSet on it right away. A
 * non-empty type string becomes a bordered tooltip on the label.
 */
package ixledex.editor.gl.level.component;

import com.ixledex.font.Anchor;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.MenuPopup;
import com.ixledex.ui.widget.Widget;

final class FieldRow {
	public final FieldBinding<?> binding;
	public final Widget widget;
	public final Label label;
	
	private MenuPopup popup;
	
	public FieldRow(FieldBinding<?> binding, int rowIndex) {
		this.binding = binding;
		FieldDescriptor descriptor = binding.getDescriptor();

		label = new Label();
		label.setText(descriptor.name);

		Constraint labelConstraint = label.getConstraint();
		labelConstraint.gridY = rowIndex;
		labelConstraint.anchor = Anchor.Left;

		if (descriptor.type != null && descriptor.type.length() > 0) {
			Label tooltip = new Label();
			tooltip.setText(descriptor.type);
			tooltip.setStyle("labelWithBorder-default");
			label.setTooltip(tooltip);
		}

		widget = binding.getField().createWidget();
		Constraint constraint = widget.getConstraint();
		constraint.gridX = 1;
		constraint.gridY = rowIndex;
		constraint.fillWidth = true;
		constraint.fillHeight = true;
		constraint.weightX = 1;
	}

	public final void refresh() {
		// First init the field control to one value
		binding.getField().initField();
		
		// Then send external refresh call
		binding.getField().onExternalSet();

		updateVisibility();
	}
	
	public final void updateVisibility() {
		// The label's own popup is captured once, so it can be put back after being cleared.
		if(popup == null) {
			popup = label.getMenuPopup();
		}
		
		boolean enabled = true;
		// A node with a prototype and a single stored value is drawn disabled, with the italic
		// font and the label's popup shown; otherwise the default font is used and there is no
		// popup.
		if(!binding.isMultiValue() && binding.owner.getPrototype() != null) {
			enabled = false;
		}
		
		label.setFontName(enabled ? "default" : "defaultI");
		label.setMenuPopup(enabled ? null : popup);
	}

	private String getLabelText() {
		return binding.getDescriptor().getName();
	}
}
