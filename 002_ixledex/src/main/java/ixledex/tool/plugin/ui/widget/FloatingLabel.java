/*
 * A label that hides itself when its text is null or empty. While its parent is hovered or
 * pressed, each update moves it to the mouse pointer through PopupLayout, with the insets
 * offsetting it from the cursor.
 */
package ixledex.tool.plugin.ui.widget;

import com.ixledex.camera.Viewport;
import com.ixledex.font.Anchor;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.Insets;
import com.ixledex.ui.layout.PopupLayout;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Widget;

public class FloatingLabel extends Label{

	private Insets textAnchorInsets = new Insets(0,5,0,15);

	@Override
	public void update( final UI ui,final long nanoSecond ) {

		this.setVisible(this.getText() != null && this.getText().length() > 0);

		// This returns before positioning and before the base update whenever the label or,
		// through the inherited check, an ancestor is hidden.
		if(!this.isVisibleHerited()) {
			return;
		}

		final Widget parent;
		if( ( parent = this.getParent() ) != null && parent.isMouseOverOrDown() ) {

			// Mouse coordinates are converted into the parent viewport's space by subtracting its
			// origin. For example, a mouse at (300,200) over a viewport at (100,50) pops the label
			// at (200,150).
			final Viewport viewport = this.getParent().getViewportInternal();
			PopupLayout.popAtPoint(this,
					ui.getMouseX() - viewport.x,
					ui.getMouseY() - viewport.y,
					Anchor.TopLeft,
					this.textAnchorInsets,
					viewport);
		}

		super.update(ui,nanoSecond);
	}

	public Insets getTextAnchorInsets(  ) {
		return this.textAnchorInsets;
	}

	public void setTextAnchorInsets( final Insets textAnchorInsets ) {
		this.textAnchorInsets = textAnchorInsets;
	}
}
