/*
 * Wires a scene-backed editor application together. The constructor builds the UI, the tool host,
 * a private worker and the module manager. start then queues one load task on the engine's shared
 * worker; the task reads the themes, installs the UI listener, enters the first module,
 * initializes the plug-in UI and settings, resumes editor actions and finally calls the launch
 * callback. Listeners and events pass through the module manager, and entering a module first
 * registers an inactive-state holder when a module is already current. isReady reports on the load
 * task, and GL work goes through the renderer field.
 */
package app;

import ixledex.tool.plugin.ui.Hud;
import ixledex.tool.plugin.ui.PluginUi;

import com.ixledex.IxleDex;
import com.ixledex.app.IApplication;
import com.ixledex.io.Stream;
import com.ixledex.io.input.IInput;
import com.ixledex.io.log.Check;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.GLAction;
import com.ixledex.opengl.helper.LoaderGL;
import com.ixledex.scene.Scene;
import com.ixledex.scene.SceneView;
import com.ixledex.serialize.ThemeIO;
import com.ixledex.threading.IWorker;
import com.ixledex.threading.Task;
import com.ixledex.threading.WorkerDispatcher;
import com.ixledex.ui.Theme;
import com.ixledex.ui.UI;
import com.ixledex.util.Array;
import com.ixledex.util.TimerSystem;

import java.util.Arrays;
import java.util.WeakHashMap;

public final class SceneApp implements SceneAppProvider {
   
	/**
	 * Read once when the class loads; it is true only if the system property is set to "true",
	 * ignoring case.
	 */
	public static final boolean devMode = Boolean.getBoolean("ixledex.dev");
	private static final boolean debugUi = Boolean.getBoolean("ixledex.debugui");


	/**
	 * True when the platform flag is set, or when the system property forces Android behaviour on
	 * other platforms.
	 */
	public static final boolean android = GLc.android || Boolean.getBoolean("ixledex.android");

	private final Scene scene;
	private final UI ui;
	private final ToolHost toolHost;
	private final IWorker worker;
	private final ModuleManager moduleManager;
    @Bound
    private LanguageManager languageManager;
    @Bound
    private PluginUi pluginBridge;
	@Bound
	private ThemeSprites uiSprites;
	@Bound
	private SceneRenderer glContext;
	@Bound
	private StudioSettings settings;
	@Bound
	private Hud hud;
	@Bound
	private EditorActions editorActions;
	@Bound
	private CursorController cursorController;
	@Bound
	private Logger logger;
	/**
	 * Keys are held weakly, so a child app that nothing else references can drop out of the map;
	 * the values are always null.
	 */
	private final WeakHashMap<SceneApp, Object> registered = new WeakHashMap<SceneApp, Object>();

	/**
	 * Null until start or the direct launch path assigns a task; isReady returns false while it is
	 * null.
	 */
	private Task loadTask;
    
	public SceneApp(Scene target) {
		this.scene = target;
	
		// disable multi canvas
		IxleDex.get().setMultipleRenderingContext(false);
		// The engine-wide two-thread worker is installed only if none exists yet, so a later
		// SceneApp reuses it. This app also keeps its own separate two-thread worker.
		if (IxleDex.get().getWorker() == null) {
			IxleDex.get().setWorker(new WorkerDispatcher(2));
		}

		ui = new UI(new Theme(), UI.createAssets());
		toolHost = new DefaultRenderer();
		worker = new WorkerDispatcher(2);
		moduleManager = new ModuleManager(this);
	}

	
	public UI getUi() {
		return ui;
	}

	public IApplication getApplication() {
		return getScene().getSceneTarget().getApplication();
	}

	/* access view and timer and input */

	public TimerSystem getTimer() {
		return getScene().getTimer();
	}
	
	public IInput getInput() {
		return getScene().getInput();
	}
	
	public SceneView getSceneView() {
		return getScene().getSceneView();
	}

    /** true when the load task has completed */
	public boolean isReady() {
		if (loadTask==null) {
			return false;
		} else {
			return loadTask.isReady(); 
		}
	}

	/** start new entry point starting with initial module */
	public <T extends Module> void start(final Class<T> moduleClass, final Action<T> launchCallback) {
		// Throws while any module is current, so start cannot run a second time after a module has
		// been entered.
		Check.checkState(moduleManager.getCurrentModule()==null, "Already initialized");


		// The two built-in themes come first, then the optional files of each registered module.
		// getModules throws if any module type lacks @ModuleInfo.
		final Array<String> themes = Array.of(	
				"/theme/niftygui/nifty.theme.xml" ,
				"/ixledex/tool/plugin/ui/tool.theme.xml");
		for (ModuleInfo moduleInfo : getModules()) {			
			themes.addAll(Arrays.asList(moduleInfo.optionalFiles()));
		}
		
		loadTask = 	new Task<Boolean>(
			task -> {
					IApplication application = getApplication();
					application.setTitle("Powered by Bonzai Engine: vendor.example");
					toolHost.applyIcon(application);
					// A failure on any theme ends the loop at that point, so the remaining themes
					// are skipped. The error is logged and loading goes on.
					try {
						for(String theme : themes) {
							ThemeIO.read(new Stream(theme), this.ui.getAssets(), this.ui.getTheme());
						}
					}
					catch (Throwable e) {
						this.logger.logException(Logger.LogMessage.Error, e);
					}
					// install ui listener
					this.ui.setUiListener(new SceneAppUiListener(this));
					// The module is switched before the plug-in UI is built and settings load, so
					// both see the new module as current.
					final T module = switchModule(moduleClass);
					// pluginBridge, settings, editorActions and logger are dereferenced here
					// without checks, so they must be set before this task runs.
					pluginBridge.init();
					this.settings.load();
					// The log output is attached only while editorActions is not yet ready, before
					// pending actions resume.
					if (!this.editorActions.isReady()) {
						this.logger.attachLogOutput();
					} 
					this.editorActions.resumeActions();
					// The callback may be null; the module is entered either way.
					if (launchCallback!=null) {
						launchCallback.run(module);
					}
					return Boolean.TRUE;
				}	
			);
		
		// The task is queued on the engine-wide worker, not this app's own worker, so start
		// returns before any loading happens.
		IxleDex.get().requestWorker().queue(loadTask);
	}
    
    /**
     * Builds a task with the same body as the one in start, but without the state check and
     * without queuing it.
     */
    private <T extends Module> Task<Boolean> createLoadTask(final Array<String> themes, 
    		final Class<T> moduleClass, final Action<T> launchCallback) {
		return new Task<Boolean>(
				task -> {
	
					IApplication application = getApplication();
					application.setTitle("Powered by Bonzai Engine: vendor.example");
					toolHost.applyIcon(application);
				
					try {
						for(String theme : themes) {
							ThemeIO.read(new Stream(theme), this.ui.getAssets(), this.ui.getTheme());
						}
					}
					catch (Throwable e) {
						this.logger.logException(Logger.LogMessage.Error, e);
					}
					// install ui listener
					this.ui.setUiListener(new SceneAppUiListener(this));
					final T module = switchModule(moduleClass);
					pluginBridge.init();
					this.settings.load();
					if (!this.editorActions.isReady()) {
						this.logger.attachLogOutput();
					} 
					this.editorActions.resumeActions();
					if (launchCallback!=null) {
						launchCallback.run(module);
					}
					return Boolean.TRUE;
				}	
					
				) ;
	}

	/** read the themes and install the ui listener */
	private void loadThemes(final Array<String> themes) {
		{				
			// As in start, one theme that fails to read stops the reading of all the themes after
			// it.
			try {
				for(String theme : themes) {
					ThemeIO.read(new Stream(theme), this.ui.getAssets(), this.ui.getTheme());
				}
			}
			catch (Throwable e) {
				this.logger.logException(Logger.LogMessage.Error, e);
			}
			// install ui listener
			this.ui.setUiListener(new SceneAppUiListener(this));
		}
	}

	private void finishLoading() {
		this.settings.load();
		if (!this.editorActions.isReady()) {
			this.logger.attachLogOutput();
		}
		this.editorActions.resumeActions();
	}

	private <T extends Module> void launch(final Class<T> moduleClass, final Action<T> launchCallback, final boolean gallery) {
		// Gallery mode hands the start to the tool host. The direct path instead replaces
		// loadTask, so isReady then tracks the new task.
		if(gallery) {
			this.toolHost.launchModule(getApplication(), moduleClass, launchCallback);
		}
		// direct start
		else {
			this.loadTask = new Task<Boolean>(
					task -> {
						T module = this.<T>switchModule(moduleClass);
						register(new NoOpTrigger());
						// The direct path only builds the menu, unlike start, which builds the
						// whole plug-in UI.
						pluginBridge.buildMenu();
						// Unlike start, this path calls launchCallback without a null check, so it
						// must be non-null here.
						launchCallback.run(module);
						return Boolean.TRUE;
					});
			IxleDex.get().requestWorker().queue(this.loadTask);
		}
	}

	/** call once to initialize basic state */
	final void setupEngine() {
		
		// Used to block the calling thread until the GL-side registration has finished.
		final ProgressReporter<Boolean> pendingResult = new ProgressReporter<Boolean>(); 
		runInGL((api) -> {
			try{
				register(new GlApiWrapper(api));
			}
			finally {
				// Signals in a finally block so that awaitValue returns even if registering the
				// wrapper throws.
				pendingResult.onValid(Boolean.TRUE);
			}
		});
		pendingResult.awaitValue();
		
		register(new NoOpListener());
		
		this.moduleManager.exitModule();
		register(new ModelHolder(ModuleState.ACTIVE));
	}    


        
    /** meta data for all modules */
    public Array<ModuleInfo> getModules() {			
    	// Holds one entry per registered module type. A single type without @ModuleInfo makes
    	// getModuleConfig throw IllegalArgumentException, so no list is returned at all.
    	final Array result = new Array<ModuleInfo>();
    	for (Class moduleClass : this.moduleManager.getModuleTypes()) {
    		result.add(getModuleConfig(moduleClass));
    	}
    	return result;
    }

    /** meta data for current module */
	public ModuleInfo getCurrentModuleConfig() {
		// Throws NullPointerException when no module is current.
		return getModuleConfig(this.moduleManager.getCurrentModule().getClass());
	}
	
	private ModuleInfo getModuleConfig(Class<? extends Module> moduleClass) {
		ModuleInfo moduleConfig = moduleClass.getAnnotation(ModuleInfo.class);
		if (moduleConfig==null) {
			throw new IllegalArgumentException("Module is missing configuration : " + moduleClass.getName());
		}
		return moduleConfig;
	}

	/** load the given module */
	public void loadModule(final Class<? extends Module> moduleClass) {
		this.moduleManager.registerModule(moduleClass);
	}
	
    /** deactivate the current module and instantiate the given one */
    private <T extends Module> T switchModule(final Class<T> moduleClass) { 
    	// On the first entry there is no current module, so nothing is registered before entering
    	// the new one.
    	if (this.moduleManager.getCurrentModule()!=null) {
               	register(new ModelHolder(ModuleState.INACTIVE));
        }
    	return this.moduleManager.enterModule(moduleClass);
    }
    
    /** retrieve module implementation */
	public <T extends Module> T getActiveModule() {
		// An unchecked cast: a wrong T fails with ClassCastException only where the caller uses
		// the result.
		return (T)this.moduleManager.getCurrentModule();			
	}
	public <T extends Module> T getPendingModule() {
		return (T)this.moduleManager.getParentModule();			
	}
    
        
	/** register active listener */
	public void register(final Object event) {
		moduleManager.addToCurrentModule(event);
	}
	/** unregister listener */
	public void unregister(final Object event) {
		this.moduleManager.injectIntoCurrentModule(event);
	}

	/** notify listener */
	public synchronized void post(final Attribute e) {
		// Both overloads synchronize on this app, so posts from different threads reach the
		// manager one at a time; this one passes no callback.
		this.moduleManager.postEvent(e, null);
	}
	
	public synchronized void post(final Attribute e, final Runnable callback) {
		this.moduleManager.postEvent(e, callback);
	}



	/** register another app, held weakly */
	public void addChild(final SceneApp clientApp) {
		// Adding this app to itself throws. Adding the same app twice leaves one entry, because
		// apps are map keys.
		if (this==clientApp) {
			throw new IllegalArgumentException( "Cannot register self" );
		}
		this.registered.put(clientApp, null);
	}
   
	/** save the models of registered apps and clear them */
	private void disposeChildren() {
		// Each child's model is saved through that child's own editorActions before the map is
		// cleared.
		for(SceneApp monitoredApp : this.registered.keySet()) {
			monitoredApp.editorActions.saveModel();
		}
		registered.clear();
	}    
  
	private IGLApi getGLApi() {
		final IGLApi result = this.glContext.getCurrentApi();
		return result;
	}
	
	public void runInGL(final GLAction callback) {		
		this.glContext.runInGlContext(callback);
	}
	
	private void loadGL(final IGLApi api, final GLAction callback) {
    	LoaderGL.loadInGLContext(api, callback);
    }
    
	private static void loadGLStatic(final IGLApi api, final GLAction callback) {
    	LoaderGL.loadInGLContext(api, callback);
    }
	
	@Override
	public SceneApp getSceneApp() {
		return this;
	}

	private Scene getScene() {
		return scene;
	}

	public IWorker getWorker() {
		return this.worker;
	}

	public ToolHost getToolHost() {
		return this.toolHost;
	}

	private ModuleManager getModuleManager() {
		return this.moduleManager;
	}
	
	public LanguageManager getLanguageManager() {
		return languageManager;
	}

	public PluginUi getPluginBridge() {
		return pluginBridge;
	}
	private ThemeSprites getUiSprites() {
		return uiSprites;
	}

	public SceneRenderer getGlContext() {
		return glContext;
	}
	

	

	


	public StudioSettings getSettings() {
		return settings;
	}

	public Hud getHud() {
		return hud;
	}

	public EditorActions getEditorActions() {
		return editorActions;
	}

	public CursorController getCursorController() {
		return cursorController;
	}
	public Logger getLogger() {
		return logger;
	}
	private WeakHashMap<SceneApp, Object> getRegistered() {
		return registered;
	}
	private Task getLoadTask() {
		return loadTask;
	}

}
