/*
 * A collapsible panel built from an XML layout. It has a title bar with a label, a toggle button
 * and a pin button, above a PanelExtensible that holds the resizable content. widgetAutoInit calls
 * bindTo(this), then wires the label and toggle to setMinimized and marks the panel initialized,
 * so later add calls go to the content. Minimizing hides the content and the pin button and sets
 * the panel's vertical weight and fill to 0 and false, saving the old values so maximizing can
 * restore them. Listeners hear about a change at once, or at the next visibleHeritedFlush event if
 * the panel isn't rendering at the time. When unpinned, update runs a countdown while the mouse is
 * outside and minimizes the panel when it runs out.
 */
package ixledex.tool.plugin.ui.widget;

import app.AppContext;

import com.ixledex.font.Anchor;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.log.Log;
import com.ixledex.math.Size;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.widget.CheckButton;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.MenuPopup;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Widget;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

@WidgetXml("/ixledex/tool/plugin/ui/widget/toogle-panel.ui.xml")
public class PanelToogle extends Panel {

	private static final int AUTO_MINIMIZE_DELAY = 3500; // Milliseconds before auto-minimizing once the mouse is out

	// @on
	@BindToName("toogle-barButton")  private CheckButton     barToggleButton;
	/**
	 * Selected means pinned, and a pinned panel never auto-minimizes (see isAutoMinimize).
	 */
	@BindToName("toogle-barPine")    private CheckButton     pinButton;
	@BindToName("toogle-barLabel")   private Label           barLabel;
	@BindToName("toogle-bar")        private Panel           titleBar;
	@BindToName("toogle-contentsSP") private PanelExtensible contentsPanel;
	private boolean opaque = true;
	private boolean minimized;
	private boolean initialized;
	private boolean autoMaximize;
	/**
	 * The vertical fill and weight are saved when minimizing and restored by updateLayout when
	 * maximizing.
	 */
	private boolean savedFillHeight;
	/**
	 * Makes the first updateLayout take the constraint's starting weightY as the value to restore.
	 */
	private boolean firstUpdate;
	private float savedWeightY;
	/**
	 * Set when a minimize change happens while the panel is not rendering, and cleared once the
	 * listeners run.
	 */
	private boolean pendingNotify;
	/**
	 * 0 means the countdown is idle. Otherwise it holds the milliseconds left before
	 * auto-minimize.
	 */
	private long autoMinimizeTimer;
	private final Array<PanelListener> minimizeListeners = new Array();
	// @off

	@BindAutoInit
	public final void widgetAutoInit () {
		initialized = true;
		bindTo(this);
		// Clicking the label flips the toggle, whose change listener calls setMinimized, so both
		// routes pass through one listener.
		barLabel.addActionListener(event -> barToggleButton.setSelected(!barToggleButton.isSelected()));
		barToggleButton.addChangeListener(event -> setMinimized(!barToggleButton.isSelected()));
		// Starts pinned, so there is no countdown until setAutoMinimize(true) or the user unpins.
		pinButton.setSelected(true);
		savedFillHeight = false;
		firstUpdate = true;
		// On this first call, minimized is false, so fillHeight is set to the false stored just
		// above.
		updateLayout();
		applyStyle();
	}

	private void applyStyle () {
		if (opaque) {
			titleBar.setStyle("panelWithBackground-opaque1");
			this.setStyle("panelWithBackground-opaque3");
		} else {
			titleBar.setStyle("panelWithBackground-alpha1");
			this.setStyle("panelWithBackground-alpha3");
		}
	}

	public final void init (AppContext host) {
		contentsPanel.init(host);
	}

	@Override
	public void update (UI ui, long sinceMillis) {
		// A panel hidden by itself or an ancestor skips both the countdown and super.update.
		if (!isVisibleHerited()) return;

		// Auto-minimize logic
		boolean control = minimized || pinButton.isSelected() || ui.isUnderPopupOrDialog(this) || ui.getTooltip() != null;
		// There is no countdown while the panel is minimized or pinned, while it is under a popup
		// or dialog, or while a tooltip shows.
		if (!control) {
			boolean minimize = isMouseOver() || getViewport().isIn(ui.getMouseX(), ui.getMouseY());
			if (minimize) {
				autoMinimizeTimer = 0;
			} else if (autoMinimizeTimer <= 0l) {
				autoMinimizeTimer = AUTO_MINIMIZE_DELAY;
			} else {
				autoMinimizeTimer -= sinceMillis;
				if (autoMinimizeTimer <= 0l) setMinimized(true);
			}
		}

		super.update(ui, sinceMillis);
	}

	/**
	 * Runs the same countdown as update, written with early returns.
	 */
	private void updateAutoMinimize (UI ui, long sinceMillis) {
		// Auto-minimize logic
		boolean control = minimized || pinButton.isSelected() || ui.isUnderPopupOrDialog(this) || ui.getTooltip() != null;
		if (control) return;

		boolean minimize = isMouseOver() || getViewport().isIn(ui.getMouseX(), ui.getMouseY());
		if (minimize) {
			autoMinimizeTimer = 0;
			return;
		}

		if (autoMinimizeTimer <= 0l) {
			autoMinimizeTimer = AUTO_MINIMIZE_DELAY;
			return;
		}

		autoMinimizeTimer -= sinceMillis;
		if (autoMinimizeTimer <= 0l) setMinimized(true);
	}

	private void updateLayout () {
		Constraint constraint = this.getConstraint();
		if (firstUpdate) {
			firstUpdate = false;
			savedWeightY = constraint.weightY;
		}
		// A minimize saves the live values first: weightY 1 with fill true is stored, then set to
		// 0 and false. A later maximize restores 1 and true.
		savedFillHeight = minimized ? constraint.fillHeight : savedFillHeight;
		savedWeightY = minimized ? constraint.weightY : savedWeightY;

		constraint.weightY = minimized ? 0.0f : savedWeightY;
		constraint.fillHeight = minimized ? false : savedFillHeight;

		barToggleButton.setSelected(!minimized);
		pinButton.setVisible(!minimized);
		contentsPanel.setVisible(!minimized);

		dispatchNotifyEvent(NotifyEvent.resizeSync);
	}

	/** Delivers a pending minimize notification once the panel is visible. */
	@Override
	protected void notifyEvent (UI ui, NotifyEvent event) {
		super.notifyEvent(ui, event);
		// Nothing is delivered while the panel is hidden through an ancestor.
		if (isVisibleHerited() == false) return;
		if (pendingNotify && event == NotifyEvent.visibleHeritedFlush) notifyMinimizeListeners(minimized);
	}

	@Override
	public void onMouseEntered (UI ui, MouseEvent event) {
		super.onMouseEntered(ui, event);
		// Entering the panel stops any countdown. With autoMaximize on, it also reopens the panel.
		autoMinimizeTimer = 0;
		if (autoMaximize) setMinimized(false);
	}

	public final void setTitle (Object title) {
		// An exact String goes to setText, and any other object goes to setTextObject.
		if (title.getClass() == String.class) {
			barLabel.setText((String)title);
		} else {
			barLabel.setTextObject(title);
		}
	}

	public final String getTitle () {
		return barLabel.getText();
	}

	public final void setMinimized (boolean minimized) {
		// A call that doesn't change the state does nothing, so listeners hear only real changes.
		if (this.minimized != minimized) {
			this.minimized = minimized;
			updateLayout();
			notifyMinimizeListeners(minimized);
		}
	}

	public final void setMaximizedSize (Size size) {
		int width = size.width, height = size.height;
		// The maximized size is the contents panel size. Minimizing only hides that panel, so the
		// size survives.
		contentsPanel.setSize(width, height);
	}

	private void setContentSize (int width, int height) {
		contentsPanel.setSize(width, height);
	}

	public final void setMaximizedHeight (int val) {
		contentsPanel.setSize(-1, val);
	}

	public final void setMaximizedWidth (int val) {
		contentsPanel.setSize(val, -1);
	}

	private int getContentWidth () {
		return contentsPanel.getWidth();
	}

	private int getContentHeight () {
		return contentsPanel.getHeight();
	}

	/**
	 * Reads the stored size of the contents panel, not its on-screen size.
	 */
	public final Size getMaximizedSize () {
		Widget fullView = contentsPanel;
		return new Size(fullView.getWidth(), fullView.getHeight());
	}

	public void addMinimizeListener (PanelListener listener) {
		minimizeListeners.add(listener);
	}

	public final void removeMinimizeListener (PanelListener listener) {
		minimizeListeners.remove(listener);
	}

	private void notifyMinimizeListeners (boolean minimized) {
		// Deferred notifications keep no value. notifyEvent later passes the current minimized
		// state, so only the latest state is reported.
		if (!isRenderingAndEnabled()) {
			pendingNotify = true;
			return;
		}
		pendingNotify = false;
		for (PanelListener listener : minimizeListeners) {
			// Each listener is isolated: a throw is logged and the remaining listeners still run.
			try {
				listener.onMinimizeChanged(minimized);
			} catch (Throwable t) {
				Log.printStack(t);
			}
		}
	}

	public final void setContent (Widget widget) {
		contentsPanel.setContent(widget);
	}

	public final Widget getContent () {
		return contentsPanel.getContent();
	}

	/**
	 * Before initialization the widget is added to this panel, afterwards it becomes the content.
	 */
	@Override
	public final boolean add (Widget widget) {
		// Until widgetAutoInit sets initialized, children go into this panel itself. After that,
		// add replaces the content.
		if (!initialized) return super.add(widget);
		setContent(widget);
		return true;
	}

	public final boolean isAutoMinimize () {
		// The pin button's state is inverted: auto-minimize is on while the panel is unpinned.
		return !pinButton.isSelected();
	}

	public final void setAutoMinimize (boolean autoMinimize) {
		pinButton.setSelected(!autoMinimize);
	}

	public final boolean isAutoMaximize () {
		return autoMaximize;
	}

	public final void setAutoMaximize (boolean autoMaximize) {
		this.autoMaximize = autoMaximize;
	}

	public final void setResizableV (boolean allowed) {
		contentsPanel.setResizableV(allowed);
	}

	public final void setResizableH (boolean allowed) {
		contentsPanel.setResizableH(allowed);
	}

	public final void setResizeAnchor (Anchor anchor) {
		contentsPanel.setResizeAnchor(anchor);
	}

	/**
	 * Sets the popup menu of the title bar.
	 */
	public final void setTitleMenuPopup (MenuPopup analyzerPopup) {
		titleBar.setMenuPopup(analyzerPopup);
	}

	public final void setOpaque (boolean opaque) {
		// The style is applied again only when the value actually changes.
		if (this.opaque != opaque) {
			this.opaque = opaque;
			applyStyle();
		}
	}

	public boolean isOpaque () {
		return opaque;
	}

	public boolean isMinimized () {
		return minimized;
	}
}
