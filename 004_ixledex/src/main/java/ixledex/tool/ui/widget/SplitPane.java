/*
 * Lays out content widgets in a single row or column with a draggable separator between each
 * neighbouring pair, so content widget k sits at child index 2k and separator k at 2k+1. Sizes are
 * held as layout weights: add rescales existing weights so the new widget gets a share, and each
 * Separator keeps a ratio that splits, between its nearest resizable neighbours, the weight left
 * over by all other visible widgets. Dragging turns pixel movement into a ratio change. update
 * refreshes every separator before the children so separator visibility follows its neighbours,
 * and syncSeparators rebuilds ratios from weights changed elsewhere.
 */
package ixledex.tool.ui.widget;

import app.AppContext;
import app.CursorController;
import app.CursorController.CursorType;

import ixledex.tool.plugin.ui.UiStyles;

import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseListener;
import com.ixledex.io.event.MouseMotionListener;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Point;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.LinearLayout;
import com.ixledex.ui.widget.Button;
import com.ixledex.ui.widget.Orientation;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Widget;

/**
 * UI panel with resizable children, possibly after each other, divided by draggable separators.
 * <p>
 * At the moment only linear layout is supported, can be oriented vertically or horizontally.
 * See {@link #setOrientation(Orientation)}.
 */
public class SplitPane extends Panel {
	
	/**
	 * Source of the cursor controller; stays null until init is called, and while it is null the
	 * separators never change the cursor.
	 */
	private AppContext host;
	
	public SplitPane() {
		setLayout(new LinearLayout(Orientation.verticalDown));
	}
	
	public final void init(AppContext host) {
		this.host = host;
	}
	
	@Override
	public void update(UI dc, long deltaTime) {
		if(!isVisibleHerited())
			return;
		
		/* 
		 * In order to reflect changes in visibility of adjacent widgets, 
		 * set separator visibility before updating the children.
		 */
		int numWidgets = getNumWidgets();
		Separator w;
		// Odd child indices are always separators, because add inserts one before every content
		// widget after the first.
		for(int i=1; i<numWidgets; i+=2) {
			(w=(Separator)getWidget(i)).refresh();
			w.setVisible(w.adjacentVisible);
		}
		
		super.update(dc, deltaTime);
	}
	
	private Orientation getLayoutOrientation() {
		return ((LinearLayout)getLayout()).getOrientation();
	}
	
	public final void setOrientation(Orientation orientation) {
		((LinearLayout)getLayout()).setOrientation(orientation);
	}
	
	@Override
	public final boolean add(Widget w) {
		
		final int numWidgets = getNumWidgets();
		Widget last = null;
		if(numWidgets>0)
			last = getWidget(numWidgets - 1);
		
		Constraint constraint = w.getConstraint();
		// A weight starts at 1 along an axis the widget fills and at 0 otherwise; the new
		// separator's setRatio below replaces the layout-axis weight of resizable neighbours.
		constraint.weightX = (!constraint.fillWidth ? 0.0f : 1.0f);
		constraint.weightY = (!constraint.fillHeight ? 0.0f : 1.0f);
		/*
		 * Scale all widgets back by (div/(div+1)) to assign some space for the new added item.
		 */
		scaleWeights();
		
		Separator sep = null;
		if(last!=null) {
			// numWidgets is odd here (2k+1 children for k+1 content widgets), so the separator
			// gets index k at child 2k+1 and the new widget lands at 2k+2; with one widget
			// present, the separator is index 0 at child 1.
			int index = numWidgets / 2;
			
			sep = new Separator(index);
			super.add(sep);
		}
		boolean r = super.add(w);
		// The refresh must come after the widget is added so the next neighbour can be found;
		// re-applying the initial 0.5 ratio then splits the free weight evenly.
		if(sep!=null) {
			sep.refresh();
			sep.setRatio(sep.ratio);
		}
		return r;
	}
	
	/**
	 * Multiplies the layout-axis weight of every existing content widget by div/(div+1), where div
	 * is the current content count. Example: two widgets at 0.5 become 1/3 each when a third is
	 * added, and the third's separator then splits 1 - 1/3 = 2/3 between widget two and the
	 * newcomer, so the total stays 1.
	 */
	private void scaleWeights() {
		final int numWidgets = getNumWidgets();
		
		final int div;
		if((div = (numWidgets+1)/2) == 0)
			return;
		
		final boolean vertical = getLayoutOrientation().isVertical();
		
		final float fact = (float)div / (float)(div+1);
		
		Widget w;
		Constraint constraint;
		for(int i=0; i<numWidgets; i+=2) {
			if((w = getWidget(i)) == null)
				continue;
			
			constraint = w.getConstraint();
			if(vertical)
				constraint.weightY *= fact;
			else
				constraint.weightX *= fact;
		}
	}
	
	/**
	 * Returns the constraint of the nearest visible content widget on one side of the separator
	 * that fills along the layout axis (fillHeight when vertical, fillWidth when horizontal),
	 * skipping widgets that don't. nextPrev true searches forward from child 2*index+2 and false
	 * searches backward from 2*index; the result is null if no such widget exists.
	 */
	private Constraint findSeparatorConstraint(final int index, final boolean nextPrev) {
		final boolean vertical = getLayoutOrientation().isVertical(); 
		
		final int numWidgets = getNumWidgets();
		
		Widget w; 
		Constraint con;
		int i;
		if(nextPrev) {
			i=(index<<1)+1+1; //first next widget 
			for(; i<numWidgets; i+=2) {
				if((w=getWidget(i))!=null && w.isVisible()) {
					con = w.getConstraint();
					if((!vertical || con.fillHeight) && (vertical || con.fillWidth))
						return con;
				}
			}
		}
		else {
			i=(index<<1)+1-1; //first prev widget
			for(; i>=0; i-=2) {
				if((w=getWidget(i))!=null && w.isVisible()) {
					con = w.getConstraint();
					if((!vertical || con.fillHeight) && (vertical || con.fillWidth))
						return con;
				}
			}
		}
		return null;
	}
	
	/**
	 * Recomputes each ratio from the current weights, for use after weights were set from outside;
	 * for example, a previous weightY of 0.25 and a next weightY of 0.75 give a ratio of 0.25.
	 */
	public final void syncSeparators() {
		final boolean vertical = getLayoutOrientation().isVertical();
		
		final int numWidgets = getNumWidgets();
		
		Separator sep;
		Constraint cons, consN;
		for(int i=1; i<numWidgets; i+=2) {
			sep = (Separator)getWidget(i);
			cons = findSeparatorConstraint(sep.index, false);
			consN = findSeparatorConstraint(sep.index, true);
			// When a side is missing, the ratio is pinned so the neighbour that exists owns the
			// split.
			if(cons==null || consN==null) {
				if(cons!=null)
					sep.ratio = 1f; //previous widget takes all space
				else if(consN!=null)
					sep.ratio = 0f;
				else
					sep.ratio = 0.5f;
				continue;
			}
			
			if(vertical)
				sep.ratio = MathFunc.clamp(cons.weightY / (cons.weightY + consN.weightY), 0.0f, 1.0f);
			else
				sep.ratio = MathFunc.clamp(cons.weightX / (cons.weightX + consN.weightX), 0.0f, 1.0f);
		}
	}
	
	/**
	 * Thin button between two content widgets that stores the split ratio and turns drags along
	 * the layout axis into new weights for its nearest resizable neighbours.
	 */
	private class Separator extends Button implements MouseListener, MouseMotionListener {
		
		/**
		 * Position among the separators; the immediate neighbours are content children 2*index and
		 * 2*(index+1).
		 */
		private final int index;
		/**
		 * Pointer position that drag distance is measured from; it moves only after a ratio change
		 * is applied.
		 */
		private final Point dragStart = new Point();
		private boolean dragging = false;
		/**
		 * Share of the free weight given to the previous neighbour, from 0 to 1; the next
		 * neighbour gets the rest.
		 */
		private float ratio;
		
		private Constraint prevConstraint;
		private Constraint nextConstraint;
		private boolean vertical;
		/**
		 * When an adjacent constraint is missing or does not fill in the layout direction.
		 */
		private boolean unresizable;
		/**
		 * When both adjacent widgets are visible and can be resized by this separator.
		 */
		boolean adjacentVisible;
		private final SplitPane pane = SplitPane.this;
		
		Separator(int index) {
			this.index = index;
			
			//start with equal size
			this.ratio = 0.5f;
			
			final int inSize = UI.scale(5);
			setSize(inSize, inSize);
			setStyle(null);
			setInsets(0, 0, 0, 0);
			setBackgroundColor(UiStyles.translucentGray);
			setBackgroundOverColor(UiStyles.translucentLightGray);
			
			Constraint con = getConstraint();
			con.fillWidth = true;
			con.fillHeight = true;
			
			addMouseListener(this);
			addMouseMotionListener(this);
		}
		
		final void refresh() {
			//update constraints and check if sizes will be adjusted after dragging this separator
			vertical = getLayoutOrientation().isVertical();
			prevConstraint = findSeparatorConstraint(index, false);
			nextConstraint = findSeparatorConstraint(index, true);
			unresizable = prevConstraint==null ||
					(vertical &&  !prevConstraint.fillHeight) || (!vertical &&  !prevConstraint.fillWidth) ||
					nextConstraint==null ||
					(vertical &&  !nextConstraint.fillHeight) || (!vertical &&  !nextConstraint.fillWidth);
			
			final Widget prevW = pane.getWidget(index<<1);
			final Widget nextW = pane.getWidget((index+1)<<1);
			// Visibility is judged on the immediate neighbours, not on the nearest filling ones
			// found above, and at least one of them must itself fill along the layout axis.
			adjacentVisible = prevW!=null && prevW.isVisible() && nextW!=null && nextW.isVisible() && 
					(!unresizable);
			if(adjacentVisible) {
				final Constraint prevC = prevW.getConstraint();
				final Constraint nextC = nextW.getConstraint();
				adjacentVisible &= (vertical && prevC.fillHeight) || (!vertical && prevC.fillWidth) || 
						(vertical && nextC.fillHeight) || (!vertical && nextC.fillWidth);
			}
		}
		
		@Override
		public void mouseEntered(MouseEvent event) {
			updateCursor();
		}
		
		@Override
		public void mouseExited(MouseEvent event) {
			// Leaving the bar ends any drag in progress.
			dragging = false;
			
			if(pane.host!=null)
				applyCursor(null);
		}
		
		@Override
		public boolean mousePressed(MouseEvent event) {
			if(event.getButton()==1) {
				dragStart.set(event.getX(), event.getY());
				dragging = true;
			}
			else
				return false;
			
			updateCursor();
			return true;
		}
		
		@Override
		public boolean mouseReleased(MouseEvent event) {
			if(dragging) {
				dragging = false;
				
				return true;
			}
			return false;
		}
		
		@Override
		public boolean mouseClicked(MouseEvent event) {
			return false;
		}
		
		@Override
		public boolean mouseMoved(MouseEvent event) {
			updateCursor();
			return false;
		}
		
		@Override
		public boolean mouseDragged(MouseEvent event) {
			if(dragging) {
				final int distance;
				if(vertical)
					distance = event.getY() - dragStart.y;
				else
					distance = event.getX() - dragStart.x;
				if(distance==0)
					return false;
				
				final SplitPane sp = pane;
				
				final Orientation ortn = pane.getLayoutOrientation();
				// The pointer delta is negated for verticalDown and horizontalLeft and kept as is
				// for every other orientation.
				final int dir = (ortn==Orientation.verticalDown || ortn==Orientation.horizontalLeft) ? -1 : 1;
				
				float size;
				// size is the pixel span that the neighbours' shared weight stands for: free
				// weight times the extent beyond the layout minimum. Example: a free weight of
				// 0.5, a height of 400 and a minimum of 200 give 100 px, so a 10 px drag moves the
				// ratio by 0.1 before clamping.
				final float weight = computeFreeWeight();
				if(vertical)
					size = weight * (pane.getHeightOnScreen() - pane.getMinHeightLayout());
				else
					size = weight * (sp.getWidthOnScreen() - pane.getMinWidthLayout());
				
				final float ratio = MathFunc.clamp(this.ratio + (dir * distance) / size, 0.0f, 1.0f);
				if(ratio!=this.ratio) {
					// The anchor moves only when the ratio was applied; for an unresizable
					// separator it stays put, so the distance keeps accumulating from the press
					// point.
					if(setRatio(ratio)) {
						dragStart.set(event.getX(), event.getY());
					}
				}
				return true;
			}
			return false;
		}
		
		/**
		 * Returns 1 minus the layout-axis weights of every visible content widget other than the
		 * two neighbours, which is the share those neighbours may split; for example, three
		 * widgets at 1/3 around separator 1 leave 2/3.
		 */
		private float computeFreeWeight() {
			final SplitPane sp = pane;
			
			final int numWidgets = sp.getNumWidgets();
			
			float weight = 1f;
			
			Widget widget;
			Constraint con;
			for(int i=0; i<numWidgets; i+=2) {
				if((widget = sp.getWidget(i))!=null && widget.isVisible() && 
					(con=widget.getConstraint()) != prevConstraint && con != nextConstraint) {
					if(vertical)
						weight -= con.weightY;
					else
						weight -= con.weightX;
				}
			}
			return weight;
		}
		
		final boolean setRatio(final float ratio) {
			final SplitPane sp = pane;
			
			// Without a valid pair the stored ratio is left unchanged, and the neighbours that
			// exist get plain weights: 1 on the cross axis, and 1 or 0 on the layout axis
			// depending on their fill flag.
			if(unresizable) {
				if(prevConstraint!=null) {
					if(vertical) {
						prevConstraint.weightX = 1f;
						prevConstraint.weightY = prevConstraint.fillHeight ? 1f : 0f; //fill vertically
					}
					else {
						prevConstraint.weightX = prevConstraint.fillWidth ? 1f : 0f; //fill horizontally
						prevConstraint.weightY = 1f;
					}
				}
				if(nextConstraint!=null) {
					if(vertical) {
						nextConstraint.weightX = 1f;
						nextConstraint.weightY = nextConstraint.fillHeight ? 1f : 0f; //fill vertically
					}
					else {
						nextConstraint.weightX = nextConstraint.fillWidth ? 1f : 0f; //fill horizontally
						nextConstraint.weightY = 1f;
					}
				}
			}
			else {
				this.ratio = ratio;
				
				// The free weight depends only on other widgets, so the two neighbours always sum
				// to it.
				final float weight = computeFreeWeight();
				
				if(vertical) {
					prevConstraint.weightX = 1f;
					nextConstraint.weightX = 1f;
					prevConstraint.weightY = weight * this.ratio;
					nextConstraint.weightY = weight * (1f - this.ratio);
				}
				else {
					prevConstraint.weightX = weight * this.ratio;
					nextConstraint.weightX = weight * (1f - this.ratio);
					prevConstraint.weightY = 1f;
					nextConstraint.weightY = 1f;
				}
			}
			
			// Dispatched in both branches, after the weights are written.
			sp.dispatchNotifyEvent(NotifyEvent.resizeSync);
			
			return !unresizable;
		}
		
		private void updateCursor() {
			final CursorType cursorType;
			
			if(pane.getLayoutOrientation().isVertical())
				cursorType = CursorController.CursorType.S_RESIZE_CURSOR;
			else
				cursorType = CursorController.CursorType.E_RESIZE_CURSOR;
			
			applyCursor(cursorType);
		}
		
		/**
		 * A null type restores the default cursor.
		 */
		private void applyCursor(CursorType typ) {
			if(pane.host == null)
				return;
			
			final CursorController cursorController = pane.host.getCursorController();
			if(typ != null)
				cursorController.setCursor(typ);
			else
				cursorController.resetCursor();
		}
	}
}
