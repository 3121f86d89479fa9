/*
 * Wraps one content widget in a panel that the user can resize by dragging handles. A vertical
 * strip changes the width, a horizontal strip changes the height, and a corner changes both, all
 * laid out with the content in a GridLayout. Each handle has its own ResizeHandle listener, which
 * turns mouse drags into setSize calls on the outer panel, signed by the handle's grid position.
 * On every update the handles move to the side given by the resize anchor, or by the location
 * anchor when there is none, and only the handles that the anchor and the resizable flags allow
 * are shown. The AppContext given to init supplies cursor changes.
 */
package ixledex.tool.plugin.ui.widget;

import app.AppContext;
import app.CursorController;

import ixledex.tool.plugin.ui.UiStyles;

import com.ixledex.font.Anchor;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseListener;
import com.ixledex.io.event.MouseMotionListener;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.layout.LinearLayout;
import com.ixledex.ui.widget.Button;
import com.ixledex.ui.widget.Orientation;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Widget;

public class PanelExtensible extends Panel {

	/**
	 * The fixed-width strip that changes the panel's width. It is controlled by resizableH.
	 */
	private final Button verticalHandle;
	/**
	 * The fixed-height strip that changes the panel's height. It is controlled by resizableV.
	 */
	private final Button horizontalHandle;
	private final Button cornerHandle;
	private final Panel contentPanel;
	private Anchor resizeAnchor = Anchor.TopLeft;
	private boolean resizableV = true;
	private boolean resizableH = true;
	/**
	 * Set by init and null until then. While it is null, ResizeHandle skips every cursor change.
	 */
	private AppContext host;

	public PanelExtensible () {
		setAccurateMouseOver(false);

		int handleSize = UI.scale(5);

		verticalHandle = createHandle();
		verticalHandle.setSize(handleSize, -1);
		// The handle stores this constraint object. update later writes gridX and gridY on it, and
		// mouseDragged uses those values as the sign of each size change.
		ResizeHandle resizeV = new ResizeHandle(verticalHandle.getConstraint(), true, false);
		verticalHandle.addMouseListener(resizeV);
		verticalHandle.addMouseMotionListener(resizeV);

		horizontalHandle = createHandle();
		horizontalHandle.setSize(-1, handleSize);
		ResizeHandle resizeH = new ResizeHandle(horizontalHandle.getConstraint(), false, true);
		horizontalHandle.addMouseListener(resizeH);
		horizontalHandle.addMouseMotionListener(resizeH);

		cornerHandle = createHandle();
		ResizeHandle resizeC = new ResizeHandle(cornerHandle.getConstraint(), true, true);
		cornerHandle.addMouseListener(resizeC);
		cornerHandle.addMouseMotionListener(resizeC);

		// Content
		contentPanel = new Panel();
		contentPanel.setInsets(0, 0, 0, 0);
		contentPanel.setLayout(new LinearLayout(Orientation.horizontal));
		// With fill and weight 1 on both axes, the content takes the space the fixed-thickness
		// handles leave.
		Constraint constraint = contentPanel.getConstraint();
		constraint.fillWidth = true;
		constraint.fillHeight = true;
		constraint.weightX = 1;
		constraint.weightY = 1;

		setLayout(new GridLayout());
		// super.add is used because this class overrides add to replace the content.
		super.add(horizontalHandle);
		super.add(cornerHandle);
		super.add(verticalHandle);
		super.add(contentPanel);
	}

	private static Button createHandle () {
		Button b;
		b = new Button();
		// With no style, only the insets, colours and fill set here shape the handle.
		b.setStyle(null);
		b.setInsets(0, 0, 0, 0);
		b.setBackgroundColor(UiStyles.translucentGray);
		b.setBackgroundOverColor(UiStyles.translucentLightGray);
		b.getConstraint().setFill(true, true);
		return b;
	}

	public final void init (AppContext host) {
		this.host = host;
	}

	@Override
	public void update (UI ui, long sinceMillis) {
		// The same ±1 is both the handle's grid position and the factor applied to drag deltas.
		// With gridX 1, a drag of dx=+10 adds 10 to the width; with -1, it subtracts 10.
		final int gridX = isGrowLeft() ? 1 : -1;
		final int gridY = isGrowUp() ? 1 : -1;

		final boolean showVertical = showsVerticalHandle();
		final boolean showHorizontal = showsHorizontalHandle();

		// When resizableH is false, this step is skipped, so the handle keeps the hidden state
		// that updateHandleVisibility gave it.
		if (resizableH) {
			verticalHandle.setVisible(showVertical);
			Constraint constraint = verticalHandle.getConstraint();
			constraint.gridX = gridX;
			constraint.weightY = 1;
		}

		if (resizableV) {
			horizontalHandle.setVisible(showHorizontal);
			Constraint constraint = horizontalHandle.getConstraint();
			constraint.gridY = gridY;
			constraint.weightX = 1;
		}

		if (resizableV && resizableH) {
			// The corner shows only when both strips are shown for the current anchor.
			cornerHandle.setVisible(showVertical && showHorizontal);
			Constraint constraint = cornerHandle.getConstraint();
			constraint.gridX = gridX;
			constraint.gridY = gridY;
		}

		super.update(ui, sinceMillis);
	}

	/**
	 * Grows left when the resize anchor is not left-aligned, for example TopRight or Center.
	 */
	private boolean isGrowLeft () {
		// With no resize anchor the panel's location anchor decides the direction;
		// showsVerticalHandle and showsHorizontalHandle then show their handles.
		return resizeAnchor != null ? !resizeAnchor.isLeftAlign() : !getLocationAnchor().isRightAlign();
	}

	/**
	 * Grows up when the resize anchor is not bottom-aligned. Without an anchor, it grows up when
	 * the location anchor is not top-aligned.
	 */
	private boolean isGrowUp () {
		return resizeAnchor != null ? !resizeAnchor.isBotAlign() : !getLocationAnchor().isTopAlign();
	}

	/**
	 * Whether the vertical handle, which resizes the width, is shown for the current resize anchor.
	 */
	private boolean showsVerticalHandle () {
		// With no resize anchor, both strips are candidates, and their growth side comes from the
		// location anchor.
		if (resizeAnchor == null) return true;
		switch (resizeAnchor) {
		case TopLeft:
		case TopRight:
		case Left:
		case Center:
		case Right:
		case BotLeft:
		case BotRight:
			return true;
		default: // TopCenter, BotCenter
			return false;
		}
	}

	/**
	 * Whether the horizontal handle, which resizes the height, is shown for the current resize anchor.
	 */
	private boolean showsHorizontalHandle () {
		if (resizeAnchor == null) return true;
		switch (resizeAnchor) {
		case TopLeft:
		case TopRight:
		case Center:
		case BotLeft:
		case BotRight:
		case TopCenter:
		case BotCenter:
			return true;
		default: // Left, Right
			return false;
		}
	}

	@Override
	public final boolean add (Widget widget) {
		// Always replaces the current content and always returns true.
		setContent(widget);
		return true;
	}

	public final void setContent (Widget widget) {
		// Removing everything first keeps at most one content widget. A null widget just leaves
		// the panel empty.
		contentPanel.removeAll();
		if (widget != null) contentPanel.add(widget);
	}

	public final Widget getContent () {
		// The content is the first child of the content panel.
		return contentPanel.getWidget(0);
	}

	/**
	 * Visibility set here lasts until the next update, which narrows it by anchor for whichever
	 * flags are still enabled.
	 */
	private void updateHandleVisibility () {
		verticalHandle.setVisible(resizableH);
		horizontalHandle.setVisible(resizableV);
		cornerHandle.setVisible(resizableV && resizableH);
	}

	public final void setResizableV (boolean resizableV) {
		this.resizableV = resizableV;
		updateHandleVisibility();
	}

	public final void setResizableH (boolean resizableH) {
		this.resizableH = resizableH;
		updateHandleVisibility();
	}

	/**
	 * Holds per-handle drag state. The first button-1 drag event only records the start position,
	 * and later events apply the change since the previous event. A release or an exit ends the
	 * drag.
	 */
	final class ResizeHandle implements MouseListener, MouseMotionListener {

		private final Constraint constraint;
		private final boolean allowX, allowY;
		private boolean dragging, changed;
		private int lastX, lastY;
		private PanelExtensible panel = PanelExtensible.this;

		ResizeHandle (Constraint constraint, boolean allowX, boolean allowY) {
			this.constraint = constraint;
			this.allowX = allowX;
			this.allowY = allowY;
		}

		private void reset () {
			dragging = false;
			changed = false;
		}

		@Override
		public final void mouseEntered (MouseEvent event) {
			updateCursor();
		}

		@Override
		public final boolean mouseMoved (MouseEvent event) {
			updateCursor();
			return false;
		}

		@Override
		public final boolean mouseReleased (MouseEvent event) {
			reset();
			return false;
		}

		@Override
		public final void mouseExited (MouseEvent event) {
			reset();
			if (panel.host != null) panel.host.getCursorController().resetCursor();
		}

		@Override
		public final boolean mouseDragged (MouseEvent event) {
			// Only button 1 resizes. Other buttons leave the drag state untouched.
			if (event.getButton() != 1) return false;
			if (!dragging) {
				// If the handle allows neither axis, dragging stays false, so every event goes
				// back through this start branch and nothing is resized.
				dragging = allowX || allowY;
				changed = false;
				lastX = event.getX();
				lastY = event.getY();
				updateCursor();
				return false;
			}
			int x = event.getX();
			int y = event.getY();
			int dx = x - lastX;
			int dy = y - lastY;
			lastX = x;
			lastY = y;
			// An axis counts only if it moved and the handle allows it.
			boolean useX = dx != 0 && allowX;
			boolean useY = dy != 0 && allowY;
			// Returns whether any earlier event in this drag changed the size.
			if (!useX && !useY) return changed;
			Widget panel = this.panel;
			panel.getConstraint();
			int newWidth = panel.getWidth();
			int newHeight = panel.getHeight();
			if (useX) {
				// A stored width of 0 is replaced by the on-screen width before the delta is
				// added. For example, on-screen 300 with dx 8 and gridX -1 gives 292.
				if (newWidth == 0) newWidth = panel.getWidthOnScreen();
				newWidth += dx * constraint.gridX;
			}
			if (useY) {
				if (newHeight == 0) newHeight = panel.getHeightOnScreen();
				newHeight += dy * constraint.gridY;
			}
			// An axis not in use passes its stored value through unchanged.
			panel.setSize(newWidth, newHeight);

			changed |= useX || useY;
			return changed;
		}

		private void updateCursor () {
			if (panel.host == null) return;
			CursorController m = panel.host.getCursorController();
			CursorController.CursorType cursor = null;

			// SE is chosen when left and bot differ. A TopLeft anchor gives left true and bot
			// false, so it gets SE; a BotLeft anchor gives both true, so it gets SW.
			if (allowX && allowY) { // Corner
				PanelExtensible extPanel = panel;
				boolean left = !extPanel.isGrowLeft();
				boolean bot = !extPanel.isGrowUp();
				if ((!left && bot) || (left && !bot)) {
					cursor = CursorController.CursorType.SE_RESIZE_CURSOR;
				} else {
					cursor = CursorController.CursorType.SW_RESIZE_CURSOR;
				}
			} else if (allowX) {
				cursor = CursorController.CursorType.E_RESIZE_CURSOR;
			} else if (allowY) {
				cursor = CursorController.CursorType.S_RESIZE_CURSOR;
			}

			if (cursor != null) m.setCursor(cursor);
		}
	}

	public Anchor getResizeAnchor () {
		return resizeAnchor;
	}

	public void setResizeAnchor (Anchor resizeAnchor) {
		this.resizeAnchor = resizeAnchor;
	}

	public boolean isResizableV () {
		return resizableV;
	}

	public boolean isResizableH () {
		return resizableH;
	}
}
