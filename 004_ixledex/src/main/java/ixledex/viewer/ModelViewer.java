/*
 * Ties a model-viewing module into the host application: it supplies the root widget, menu and
 * name, and draws the render panel's scene view. Its collaborators are fixed at construction and
 * read through getters. The current model and the loaded flag are the only mutable state, and both
 * are changed through setters. Each subscribed event handler builds a one-shot command or factory
 * and passes this module to it, so that object works on the module through the public getters and
 * setters.
 */
package ixledex.viewer;

import app.AppContext;
import app.GlApiHolder;
import app.EmptyModule;
import app.AsyncModelProvider;
import app.TextureProvider;
import app.Subscribes;
import app.Description;
import app.Module;
import app.ModuleInfo;
import app.ModelLoadWidgetFactory;
import app.ViewerHudFactory;
import app.ViewerController;
import app.ViewerSceneRenderer;
import app.ModelViewController;
import app.ModelSaveCommand;

import ixledex.viewer.ui.ViewerPanel;

import com.ixledex.font.IFont;
import com.ixledex.model.Model;
import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.SceneView;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.Widget;

/**
 * Load and view models with a menu.
 */
@ModuleInfo(requiredFiles = "ixledex.viewer.ModelViewer", info = @Description(
				title       = "Bonzai Engine Viewer - studio.example - Alex Sample\n\nPowered by Bonzai Engine: studio.example\nand third parties:\n LWJGL lwjgl.org\n nifty-gui nifty-gui.lessvoid.com",
				description = "http://studio.example/?viewer",
				icon        = "contact@studio.example"),

				dependencies = { UiText.class })
public class ModelViewer implements Module {

	// NAME is the value getName reports to the host.
	private static String NAME         = "Viewer";
	private static String TITLE        = "Bonzai Engine Viewer";
	private static String TITLE_FORMAT = "%s - Bonzai Engine Viewer";
	private static String ABOUT_TEXT   = "Bonzai Engine Viewer - studio.example - Alex Sample";

	private final AppContext          context;
	private final ViewerSceneRenderer sceneHolder;
	private final ViewerPanel                gui;

	private final ViewerController    plugin;
	private final ModelViewController   menu;
	private final ModelTreeActions settingsState;

	private final ViewerSettings options;

	private Model model;
	// Volatile, so a value written through setLoaded on one thread is seen by isLoaded on another
	// without locking.
	private volatile boolean loaded;

	@Override
	public final boolean isEnabled(){
		// The enabled state is whatever the controller's closeOpenPanel returns, so every call to
		// isEnabled also makes that call.
		return plugin.closeOpenPanel();
	}

	// This module does no drawing of its own in the render pass. The engine's UI pass draws the
	// render panel's scene view (ViewerSceneRenderer through Overlay3D); the stand-in's UI draws no
	// widget, so that scene view is rendered from here once the panel is built.
	@Override
	public final void render(
		IGLApi context, SceneView views) {
		// The null check skips drawing until the panel has a render panel. The context used here
		// is the GL API parameter, which hides the module's AppContext field of the same name.
		if (gui.getRenderPanel() != null) gui.getRenderPanel().getSceneView().render(context);
	}

	@Override
	public final Widget createWidget(){
		return gui.getRoot();
	}

	@Override
	public final Menu createMenu() {
		return gui.getMenu();
	}

	@Override
	public final String getName(){
		return NAME;
	}

	public final IFont getDefaultFont(){
		// Looks up the font under the key "default" through the UI theme's getFontIfLoaded.
		return context.getUi().getTheme().getFontIfLoaded("default");
	}

	@Subscribes(eventType=EmptyModule.class)
	public void onEmptyModule(){

		// A fresh save command is made for each event and given this module, so nothing carries
		// over between events.
		new ModelSaveCommand().saveLibrary(this);
	}

	@Subscribes(eventType=TextureProvider.class)
	public void onOpenModel(TextureProvider e){

		// A new HUD factory is built around the event payload for each event and run against this
		// module.
		new ViewerHudFactory(e).run(this);
	}


	@Subscribes(eventType=AsyncModelProvider.class)
	public void onModelLoadEvent(AsyncModelProvider e){

		// A new load-widget factory is built for each event. It works on this module, which is how
		// setModel and setLoaded can be reached from the handler.
		new ModelLoadWidgetFactory(e).run(this);
	}

	// Registered for GlApiHolder events, and releases the GUI resources with the given GL API.
	@Subscribes(eventType=GlApiHolder.class)
	public void dispose(IGLApi api){

		gui.destroy(api);
	}

	// ------------------------------------------------------------------------

	@Override
	public final AppContext getApplication(){
		return context;
	}

	public final ViewerSceneRenderer getSceneHolder(){
		return sceneHolder;
	}

	public final ViewerPanel getGui(){
		return gui;
	}

	public final ViewerController getPlugin(){
		return plugin;
	}

	private ModelViewController getMenu(){
		return menu;
	}

	private ModelTreeActions getSettingsState(){
		return settingsState;
	}

	public final ViewerSettings getOptions() {
		return options;
	}

	public final Model getModel() {
		return model;
	}

	public final boolean isLoaded() {
		return loaded;
	}

	private ModelViewer(final AppContext context,
						final ViewerSceneRenderer sceneHolder,
						final ViewerPanel gui,
						final ViewerController plugin,
						final ModelViewController menu,
						final ModelTreeActions settingsState,
						final ViewerSettings options) {
		this.context       = context;
		this.sceneHolder   = sceneHolder;
		this.gui           = gui;
		this.plugin        = plugin;
		this.menu          = menu;
		this.settingsState = settingsState;
		this.options       = options;
	}

	public final void setModel(Model model) {
		// The model field is a plain field, while loaded is volatile.
		this.model = model;
	}

	public final void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

}
