/*
 * Builds the editor's root panel, a grid holding the screen stack's panel and the top menu
 * anchored top-left, and maps keyboard shortcuts onto that menu's items. createLayout runs on the
 * DefaultLoadable event and assigns editorMenu and panel; keyPressed reads editorMenu, so it
 * relies on that having happened. Shortcuts go through ui.performAction on the menu items, so they
 * trigger the same listeners as clicking them. keyPressed returns true only when it consumed the
 * key.
 */
package ixledex.editor.ui;

import app.AppContext;
import app.DefaultLoadable;
import app.ProjectPanels;
import app.Subscribes;
import app.ScreenStack;

import ixledex.editor.EditorSettings;
import ixledex.editor.BonzaiEditor;
import ixledex.tool.plugin.ui.WidgetLoader;

import com.ixledex.font.Anchor;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.KeyListener;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.widget.Panel;

public final class EditorLayout implements KeyListener {
	private final AppContext tool;
	private final ixledex.editor.BonzaiEditor module;
	private final ProjectPanels workspace;
	private final ScreenStack screenManager;
	
	private Panel panel;
	private EditorMenu editorMenu;

	
	@Subscribes(eventType = DefaultLoadable.class) public final void createLayout() {
		// Loads the menu widget for this module; the anchors pin it to the panel's top-left
		// corner.
		editorMenu = WidgetLoader.loadWidget(module, EditorMenu.class, true);
		editorMenu.setLocationAnchor(Anchor.TopLeft);
		editorMenu.setLocationRefAnchor(Anchor.TopLeft);
		
		// Weight 1,1 with fill on both axes lets the screen area take all remaining space.
		screenManager.getPanel().getConstraint().
			setWeight(1f,1f).setFill(true,true);
		
		panel = new Panel();
		panel.setInsets(0, 0, 0, 0);
		panel.setLayout(new GridLayout());
		panel.addKeyListener(this);
		panel.add(screenManager.getPanel());
		panel.add(editorMenu);
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean keyPressed(KeyEvent e) {
		UI ui = tool.getUi();
		boolean ctrl = e.isControlDown();
		boolean shift = e.isShiftDown();
		// ctrlOnly excludes Shift, so Ctrl+Shift+S is not treated as Save and returns false.
		boolean ctrlOnly = ctrl && !shift;
		boolean ctrlShift = ctrl && shift;

		switch (e.getKeyCode()) {
		case 79: // O
			if (! ctrlOnly) {
				return false;
			}
			ui.performAction(editorMenu.getOpen(), e, null);
			break;

		case 83: // S
			if (! ctrlOnly) {
				return false;
			}
			ui.performAction(editorMenu.getSave(), e, null);
			break;

		case 87: // W
			if (! ctrlOnly) {
				return false;
			}
			ui.performAction(editorMenu.getClose(), e, null);
			break;

		case 70: // F
			// Toggling axes needs Ctrl alone, plugins enabled and a loaded world model; otherwise
			// the key is passed on.
			if (!ctrlOnly  ||  !AppContext.pluginsEnabled) {
				return false;
			}
			EditorSettings settings = module.getWorldModel();
			if (settings == null) {
				return false;
			}
			settings.setAxesVisible(!settings.isAxesVisible());
			break;

		case 90: // Z
			// With a secondary selection active, the key counts as consumed even when neither Ctrl
			// nor Ctrl+Shift was held and no action ran.
			if (workspace.isSecondarySelectionActive()) {
				if (ctrlOnly) {
					ui.performAction(editorMenu.getUndo(), e, null);
				} else if (ctrlShift) {
					ui.performAction(editorMenu.getRedo(), e, null);
				}
			} else {
				return false;
			}
			break;

		default: 
			return false;
		}

		return true;
	}
	


	private AppContext getTool() {
		return tool;
	}
	private ixledex.editor.BonzaiEditor getModule() {
		return module;
	}
	private ProjectPanels getWorkspace() {
		return workspace;
	}
	private ScreenStack getScreenManager() {
		return screenManager;
	}
	public final Panel getPanel() {
		return panel;
	}
	public final EditorMenu getEditorMenu() {
		return editorMenu;
	}

	/**
	 * All four collaborators are assigned once here and never replaced.
	 */
	private EditorLayout(AppContext tool, ixledex.editor.BonzaiEditor module, ProjectPanels workspace, ScreenStack screenManager) {
		this.tool = tool;
		this.module = module;
		this.workspace = workspace;
		this.screenManager = screenManager;
	}

}
