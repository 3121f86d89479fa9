/*
 * Owns the plugin's root UI. This is a panel read from a JSON layout, whose slot 0 holds the
 * current module's widget or a placeholder, along with a log panel and a log pusher bound by name.
 * It also appends items to the module's menu. init must run before render, keyPressed or the log
 * visibility methods, because they use the fields it fills. Each frame, render swaps slot 0 when
 * the module's widget changes, sizes the root to the viewport, then updates and draws the UI.
 */
package ixledex.tool.plugin.ui;

import app.AppContext;
import app.DefaultLoadable;
import app.LangChangedEvent;
import app.Module;
import app.ResourceWrapper;
import app.SetFlagAction;
import app.Strings;
import app.Subscribes;

import ixledex.tool.plugin.ui.log.LogPanel;
import ixledex.tool.plugin.ui.log.LogPush;

import com.ixledex.app.FullscreenMode;
import com.ixledex.camera.Viewport;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.KeyListener;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.scene.SceneView;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Widget;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.util.TimerSystem;

public final class PluginUi implements KeyListener, IDestroyable {
	private final AppContext hostApp;
	private final LangMenu langMenu;

	private Panel rootPanel;
	private Panel placeholderPanel;
	@BindToName("plugin-logs")
	private LogPanel logPanel;
	@BindToName("plugin-logpush")
	private LogPush logPush;
	private Menu aboutMenu;
	private Menu exitMenu;

	private PluginUi(AppContext hostApp, LangMenu langMenu) {
		this.hostApp = hostApp;
		this.langMenu = langMenu;
	}
	public final void init() {
		rootPanel = (Panel) WidgetLoader.readWidget(hostApp, "/ixledex/tool/plugin/ui/main.ui.json", true);
		// Fills the @BindToName fields, logPanel and logPush, from the loaded layout's widgets
		// that carry those names.
		rootPanel.bindTo(this);
		rootPanel.addKeyListener(this);
		placeholderPanel = new Panel();
		rootPanel.insert(placeholderPanel, 0);

		hostApp.postEvent(new DefaultLoadable());
		buildMenu();
		updateTexts();
	}
	public final void buildMenu() {
		final Menu root = hostApp.getModule().createMenu();

		root.addSeparator();
		// Copies the style of the menu's first label or menu item so the added items look like the
		// module's own items. The result is null when the menu has no such item.
		final String s = findItemStyle(root);

		langMenu.setStyle(s);
		root.add(langMenu);

		root.addSeparator();

		aboutMenu = new Menu();
		aboutMenu.setStyle(s);
		aboutMenu.addActionListener(event -> hostApp.getHud().showDialog(DialogAction.aboutDialog));
		root.add(aboutMenu);

		exitMenu = new Menu();
		exitMenu.setStyle(s);
		exitMenu.addActionListener(event -> {
			// Close any open popup first:
			hostApp.getUi().setPopup(null);
			if (hostApp.getNextModule() != null) hostApp.getActions().handleExit();
			else hostApp.getActions().handleExit();
		});
		root.add(exitMenu);

		updateTexts();
	}
	/**
	 * A widget has one parent: a nested module's menu took the language menu, so the menu of the
	 * module returned to gets it back in its place, before the separator, about and exit items.
	 */
	@Subscribes(eventType = ResourceWrapper.class)
	public final void restoreLangMenu() {
		final Menu root = hostApp.getModule().createMenu();
		// Inserts the language menu above the last three items, which are the separator, about and
		// exit items that buildMenu appended. For example, in an 8-item menu it goes to index 5.
		// The parent check leaves it alone when it is already in this menu.
		if (langMenu.getParent() != root) root.insert(langMenu, root.getNumItems() - 3);
	}
	private String findItemStyle(Menu menu) {
		Widget item;
		for (int i = 0; i < menu.getNumItems(); i++) {
			if ((item = menu.getItem(i)) instanceof Label || item instanceof Menu)
				return item.getStyle();
		}
		return null;
	}

	@Subscribes(eventType = LangChangedEvent.class)
	public final void updateTexts() {
		// Language events can arrive before init has loaded the panel, so nothing is updated until
		// then.
		if (rootPanel == null) return;

		final Module mod;
		if ((mod = hostApp.getNextModule()) != null) {
			exitMenu.setTextObject(Strings.returnTo.format(new Object[]{mod.getName()}));
		} else {
			exitMenu.setTextObject(Strings.exit);
		}

		aboutMenu.setTextObject(Strings.aboutSign);
	}
	@Override
	public final void destroy(IGLApi g) {

	}
	public final void appendLog(String s) {
		try {
			// A failure in the log widget is printed here and not thrown into the caller.
			logPanel.appends(s);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	public final void queueLog(String text) {
		try {
			logPush.queue(text);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	public final void setLogVisible(boolean visible) {
		logPanel.setVisible(visible);
	}
	public final boolean isLogVisible() {
		return logPanel.isVisible();
	}
	public final void render(IGLApi g, SceneView v) {
		UI ui = hostApp.getUi();
		TimerSystem timer = hostApp.getTimer();
		final Viewport vp = v.getViewport();
		PluginUi plugin = this;
		{
			// Show the module's widget filling the root panel, or the placeholder if there is none.
			final Module mod = hostApp.getModule();
			final Widget w = mod == null ? null : mod.createWidget();
			final Panel p = plugin.rootPanel;
			Widget c;
			// Slot 0 is compared by identity, so the module's widget is swapped in only when it
			// differs from what is there. A null widget or no module restores the placeholder.
			if ((c = p.getWidget(0)) != w) {
				p.remove(c);
				c = plugin.placeholderPanel;
				if (w != null) {
					c = w;
					// Fill flags and weight 1 in both directions let the module widget take all
					// the free space in the root panel.
					final Constraint constraint = c.getConstraint();
					constraint.fillWidth = true;
					constraint.fillHeight = true;
					constraint.weightX = 1F;
					constraint.weightY = 1F;
				}
				p.insert(c, 0);
			}
		}
		{
			final Widget mrw = this.rootPanel;
			// Forcing the root to the viewport size each frame makes it follow window resizes.
			mrw.forceSize(vp.width, vp.height);
			ui.setContents(mrw);
		}
		ui.update(g.getSceneTarget(), vp, timer.getTimePassedMillis());
		ui.render(g, vp);
	}
	private void syncContents() {
		{
			// Show the module's widget filling the root panel, or the placeholder if there is none.
			final Module mod = hostApp.getModule();
			final Widget w = mod == null ? null : mod.createWidget();
			final Panel p = rootPanel;
			Widget c;
			if ((c = p.getWidget(0)) != w) {
				p.remove(c);
				c = placeholderPanel;
				if (w != null) {
					c = w;
					final Constraint constraint = c.getConstraint();
					constraint.fillWidth = true;
					constraint.fillHeight = true;
					constraint.weightX = 1F;
					constraint.weightY = 1F;
				}
				p.insert(c, 0);
			}
		}
	}

	@Override
	public final boolean keyPressed(KeyEvent e) {
		final UI ui = hostApp.getUi();
		boolean handled = false;
		final boolean ctrl = e.isControlDown();
		final boolean shift = e.isShiftDown();
		switch (e.getKeyCode()) {
		// Escape counts as handled only when the actions report that they consumed a back press.
		case 27: // Escape
			handled = hostApp.getActions().consumeBackPress();
			break;
		case 112: // F1
			if (!ctrl && !shift) {
				ui.performAction(aboutMenu, e, null);
				handled = true;
			}
			break;
		case 119: // F8
			if (!ctrl && !shift && AppContext.devMode) {
				// In dev mode, F8 reloads: init reads the layout again and rebuilds the menu
				// items.
				init();
				updateTexts();
				handled = true;
			}
			break;
		case 122: { // F11
		    // F11 toggles fullscreen whatever the state of Ctrl or Shift, and writes the changed
		    // mode back to the application.
		    final FullscreenMode mode = hostApp.getApplication2().getFullscreenMode();
			mode.setFullscreen(!mode.isFullscreen());
		    hostApp.getApplication2().setFullscreenMode(mode);
		    handled = true;
			} break;
		case 123: // F12
			if (!ctrl && !shift) {
				// F12 flips the log panel's visibility by applying SetFlagAction to the current
				// module, not by setting the panel directly.
				new SetFlagAction(!logPanel.isVisible()).applyFlag(hostApp.getModule());
				handled = true;
			}
			break;
		}
		return handled;
	}

}
