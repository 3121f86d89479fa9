/*
 * Keeps a stack of screens and lays out the top one in a single grid panel. Requests wait in
 * pendingScreens and take effect only in update, which pushes new screens, unwinds to screens
 * already on the stack and skips the current top. When the top changes or markDirty was called,
 * the panel is rebuilt. The rebuilt panel holds the dialog host's widget plus the top screen's
 * widget, or the top goes to the UI dialog layer if it is a DialogScreen. Screens taken off the
 * stack are destroyed through context.runInGL.
 */
package app;

import com.ixledex.ui.UI;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Widget;
import com.ixledex.util.Array;

import lombok.AccessLevel;
import lombok.Getter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ScreenStack {
	@Getter
	private final SceneApp context;
	private final LoadingScreen dialogHost;
	@Getter(AccessLevel.PRIVATE)
	private final Panel panel= new Panel();

	/**
	 * Screens refreshed on each update; rebuildPanel replaces this with a list holding at most the
	 * top screen.
	 */
	private Array<Screen> activeScreens= new Array<>();
	private final Array<Screen> screenStack= new Array<>();
	/**
	 * Swapped for a fresh list before processing, so screens queued during a pass wait for the
	 * next one.
	 */
	private List<Screen> pendingScreens= new Array<>();
	/**
	 * Top screen as of the last rebuild; update compares the current top against it to detect a
	 * change.
	 */
	private Screen currentScreen= null;

	private boolean layoutDirty;

	@Startup private void initLayout() {
		panel.setLayout(new GridLayout());
		panel.setInsets(0, 0, 0, 0);
	}

	@Trigger(type= NoOpTrigger.class) public final void markDirty() {
		layoutDirty= true;
	}

	private void enqueue(Screen s) {
		pendingScreens.add(s);
	}

	private Screen peekTop() {
		return screenStack.peek();
	}

	/**
	 * The top screen first gets to handle back itself. If it declines and is not the only screen,
	 * it is popped; with one screen left, an unhandled back returns false.
	 */
	private boolean popIfFinished() {
		Screen top= screenStack.peek();
		boolean handled= top.onBack();
		if(!handled && screenStack.size()>1) {
			pop(top);
			handled= true;
		}
		return handled;
	}

	public final void pop(Screen screen) {
		// Only the top may be popped. Popping the last screen asks the editor to exit instead, so
		// the stack is never emptied here.
		if(screen!=screenStack.peek()) throw new IllegalArgumentException("Screen is not current");
		if(screenStack.size()==1) {
			context.getEditorActions().exit();
			return;
		}
		destroyScreen(screenStack.pop());
		if(!screenStack.isEmpty()) {
			screenStack.peek();
		}
	}

	private void popUntil(Screen screen) {
		if(!screenStack.contains(screen)) throw new IllegalArgumentException("Screen does not exist");
		// Destroys every screen above the target, leaving the target on top; a target not on the
		// stack throws instead.
		while(screenStack.peek()!=screen) {
			destroyScreen(screenStack.pop());
		}
		if(!screenStack.isEmpty()) {
			screenStack.peek();
		}
	}

	private void destroyScreen(Screen screen) {
		// Destruction is handed to runInGL because destroy needs the GL api.
		context.runInGL(gl -> {
			screen.destroy(gl);
		});
	}

	private void flushPending() {
		if(pendingScreens.isEmpty()) return;
		List<Screen> all= pendingScreens;
		pendingScreens= new ArrayList<>();
		for(Screen screen: all) {
			// Example: with stack [A, B] and queue [B, A, C], B is already on top and is skipped.
			// A unwinds the stack to [A] and destroys B, and C is then pushed, giving [A, C].
			if(!screenStack.isEmpty() && screenStack.peek()==screen) {
				continue;
			} else if(screenStack.contains(screen)) {
				popUntil(screen);
			} else {
				if(!screenStack.isEmpty()) {
					screenStack.peek();
				}
				screenStack.push(screen);
			}
		}
	}

	private void rebuildPanel() {
		UI ui= context.getUi();
		Widget oldPopup= ui.getPopup();
		if(oldPopup!=null) {
			oldPopup.setVisible(false);
			ui.setPopup(null);
		}
		// Any popup and all open dialogs are closed before the layout is rebuilt.
		ui.closeAllDialogs();

		Array<Screen> newActive= new Array<>();
		Array<Widget> mainWidgets= new Array<>();

		// The dialog host's widget is always a panel child.
		mainWidgets.add(dialogHost.getWidget());

		int topIndex= screenStack.size()-1;
		if(topIndex>=0) {
			Screen top= screenStack.get(topIndex);
			newActive.add(top);

			Widget widget= top.getWidget();
			// A DialogScreen's widget is added to the UI dialog layer, not to the panel.
			if(top instanceof DialogScreen) {
				if(widget!=null) ui.addDialog(widget);
			} else if(widget!=null) {
				mainWidgets.add(widget);
			}
		}

		// Reverses [host, top] into [top, host], so the top screen's widget is added to the panel
		// first.
		Collections.reverse(mainWidgets);

		activeScreens= newActive;
		panel.removeAll();
		for(Widget w: mainWidgets) {
			// Each child takes full weight and fills both axes of the grid.
			w.getConstraint().setWeight(1, 1).setFill(true, true);
			panel.add(w);
		}
	}

	private void update() {
		// Applies the queue in the same way as flushPending, inline.
		if(!pendingScreens.isEmpty()) {
			List<Screen> all= pendingScreens;
			pendingScreens= new ArrayList<>();

			for(Screen screen: all) {
				if(!screenStack.isEmpty() && screenStack.peek()==screen) {
					continue;
				} else if(screenStack.contains(screen)) {
					popUntil(screen);
				} else {
					if(!screenStack.isEmpty()) {
						screenStack.peek();
					}
					screenStack.push(screen);
				}
			}
		}

		Screen top= screenStack.peek();
		// Rebuilds only when the top changed or a rebuild was marked, then clears the flag.
		if(top!=currentScreen || layoutDirty) {
			currentScreen= top;
			rebuildPanel();
			layoutDirty= false;
		}

		boolean mainVisible= false;
		for(Screen screen: activeScreens) {
			// Visibility is read from the top screen's widget. activeScreens holds at most the
			// screen that was on top at the last rebuild, which is the current top.
			boolean visible= top.hasWidget();
			screen.onRefresh();
			if(visible) screen.getWidget().setVisible(visible);
			// mainVisible turns true when a screen has no widget, and then the dialog host's
			// widget is made visible.
			mainVisible|= !visible;
		}

		// Otherwise dialogHost.show is called only while its widget is already visible.
		if(mainVisible) {
			dialogHost.getWidget().setVisible(true);
		} else if(dialogHost.getWidget().isVisible()) {
			dialogHost.show();
		}
	}

	private ScreenStack(SceneApp context, LoadingScreen dialogHost) {
		this.context= context;
		this.dialogHost= dialogHost;
	}
}
