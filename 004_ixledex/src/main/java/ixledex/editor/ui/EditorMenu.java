/*
 * Top editor menu whose items are bound by name from an XML layout. widgetAutoInit sets their
 * texts and wires File and History items to the editor's history object. It adds plugin load and
 * unload entries when plugins are enabled and sets the initial enabled states. registerListener
 * subscribes the menu to project changes, so Opened and Closed refresh the project items and
 * history changes refresh undo and redo. The getters expose the items so EditorLayout's shortcuts
 * can perform the same actions.
 */
package ixledex.editor.ui;

import app.AppContext;
import app.GitVersionManager;
import app.Strings;
import app.Bound;
import app.Lazy;
import app.PostConstruct;
import app.ScreenStack;

import ixledex.editor.EditorEventDispatcher;
import ixledex.editor.Project;
import ixledex.editor.BonzaiEditor;
import ixledex.editor.EditorText;

import com.ixledex.io.event.ActionEvent;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

/**
 * Bonzai Engine Editor top menu.
 */
@Lazy
@WidgetXml("/ixledex/editor/ui/editor-menu.ui.xml")
public class EditorMenu extends Menu implements EditorEventDispatcher.ProjectStateListener {
	@Bound private AppContext tool;
	@Bound private ixledex.editor.BonzaiEditor module;
	@Bound private ScreenStack screenManager;
	
	/**
	 * Field names in the annotations must match names in the XML; the indentation mirrors the menu
	 * nesting.
	 */
	@BindToName("editormenu-filemenu") private Menu filemenu;
		@BindToName("editormenu-open") private Menu open;
		@BindToName("editormenu-save") private Menu save;
		@BindToName("editormenu-close") private Menu close;
	@BindToName("editormenu-historymenu") private Menu historymenu;
		@BindToName("editormenu-undo") private Menu undo;
		@BindToName("editormenu-redo") private Menu redo;
	@BindToName("editormenu-plugins") private Menu plugins;
	@BindToName("editormenu-returnToPrevScreen") private Menu returnToPrevScreen;
	

	
	
	@PostConstruct private void registerListener() {
		// Subscribes to project state changes so onProjectStateChanged keeps the enabled states
		// current.
		module.getManipulators().addProjectListener(this);
	}
	
	@BindAutoInit public final void widgetAutoInit() {
		// Runs first, because every statement below dereferences the name-bound fields.
		bindTo(this);
		
		// Texts
		filemenu.setTextObject(Strings.file);
		open.setTextObject(EditorText.newProject);
		save.setTextObject(EditorText.saveProject);
		close.setTextObject(EditorText.closeProject);
		historymenu.setTextObject(EditorText.history);
		undo.setTextObject(EditorText.undo);
		redo.setTextObject(EditorText.redo);
		plugins.setTextObject(EditorText.plugins);
		returnToPrevScreen.setTextObject(EditorText.returnToPrevScreen);
		
		// Listeners
		open.addActionListener ( (ActionEvent e) -> {
			module.getHistory().openProject();
		});
		save.addActionListener ( (ActionEvent e) -> {
			module.getHistory().saveProject();
		});
		close.addActionListener ( (ActionEvent e) -> {
			module.getHistory().confirmCloseProject();
		});
		undo.addActionListener ( (ActionEvent e) -> {
			module.getHistory().undo();
		});
		redo.addActionListener ( (ActionEvent e) -> {
			module.getHistory().redo();
		});
		returnToPrevScreen.addActionListener ( (ActionEvent e) -> {
			screenManager.tryCloseTop();
		});
		
		// Plugins
		if (AppContext.pluginsEnabled) {
			// These entries exist only when plugins are enabled; they go into the plugins menu
			// followed by a separator.
			Menu loadPlugins = new Menu("Load plugins");
			Menu unloadPlugins = new Menu("Unload plugins");
			loadPlugins.addActionListener ( (ActionEvent e) -> {
				module.getActiveWorld().getPluginManager().attachAll();
			});
			unloadPlugins.addActionListener ( (ActionEvent e) -> {
				module.getActiveWorld().getPluginManager().detachAll();
			});
			plugins.add(loadPlugins);
			plugins.add(unloadPlugins);
			plugins.addSeparator();
		}
		// The editor replayed its states before the menu was built: the menus show the current one.
		updateProjectMenus();
		updateHistoryMenus();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onProjectStateChanged(EditorEventDispatcher.ProjectState change) {
		// Any other state change leaves the menus untouched.
		switch (change) {
		case HistoryCurrentVersion:
		case HistoryGraph:
			updateHistoryMenus();
			break;
			
		case Closed:
		case Opened:
			updateProjectMenus();
			break;
			
		default:
			break;
		}
	}
	
	private void updateProjectMenus() {
		// A project counts as open when a world model exists; history, save, close and plugins are
		// enabled only then.
		boolean projectOpened = module.getWorldModel() != null;
		historymenu.setEnabled(projectOpened);
		save.setEnabled(projectOpened);
		close.setEnabled(projectOpened);
		plugins.setEnabled(projectOpened);
	}

	private void updateHistoryMenus() {
		Project project = module.getActiveWorld();
		if (project != null) {
			GitVersionManager versionControl = project.getVersionManager();
			// Undo is enabled when a current version exists and redo when a current branch version
			// exists; with no project both are disabled.
			undo.setEnabled(versionControl.findCurrentVersion() != null);
			redo.setEnabled(versionControl.findCurrentBranchVersion() != null);
		} else {
			undo.setEnabled(false);
			redo.setEnabled(false);
		}
	}
	

	public AppContext getTool() {
		return tool;
	}
	public ixledex.editor.BonzaiEditor getModule() {
		return module;
	}
	public ScreenStack getScreenManager() {
		return screenManager;
	}
	public Menu getFilemenu() {
		return filemenu;
	}
	public Menu getOpen() {
		return open;
	}
	public Menu getSave() {
		return save;
	}
	public Menu getClose() {
		return close;
	}
	public Menu getHistorymenu() {
		return historymenu;
	}
	public Menu getUndo() {
		return undo;
	}
	public Menu getRedo() {
		return redo;
	}
	public Menu getPlugins() {
		return plugins;
	}
	public Menu getReturnToPrevScreen() {
		return returnToPrevScreen;
	}
	
}
