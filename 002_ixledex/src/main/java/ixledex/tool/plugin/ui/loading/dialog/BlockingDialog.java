/*
 * Full-screen panel with a grid layout and a translucent background style that hosts one inner
 * contents panel with a vertical layout. add and setLayout are redirected to that inner panel, so
 * callers build the dialog as if it were the contents.
 */
package ixledex.tool.plugin.ui.loading.dialog;

import com.ixledex.font.Anchor;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.layout.ILayout;
import com.ixledex.ui.layout.LinearLayout;
import com.ixledex.ui.widget.Orientation;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Widget;

/** A mini panel that covers the entire interface and holds
 * its widgets in an inner contents panel. */
public class BlockingDialog extends Panel {

	private final Panel contents;
	
	public BlockingDialog() {
		this.contents = new Panel();
		this.contents.setStyle("panelWithBackground-default");
		this.contents.setLayout(new LinearLayout(Orientation.verticalDown));
		
		Constraint c;
		(c = this.contents.getConstraint()).weightX = 1f;
		c.weightY = 1f;
		c.anchor = Anchor.Center;

		this.setStyle("panelWithBackground-alpha3");
		this.setInsets(0, 0, 0, 0);
		// super is required here and below because this class's setLayout and add forward to
		// contents, which would otherwise set the outer grid on contents and add contents to
		// itself.
		super.setLayout(new GridLayout());
		
		super.add(this.contents);
	}
	
	@Override
	public final boolean add(Widget widget) {
		return this.contents.add(widget);
	}

	@Override
	public final void setLayout(ILayout layout) {
		this.contents.setLayout(layout);
	}
	
	public Panel getContents() {
		return this.contents;
	}
}
