/*
 * Holds the state for one editor window: the scene, the UI, a private worker, the tool host, the
 * module manager and injected services such as the renderer, settings, HUD, logger and
 * ActionQueue. startModule reads the themes and activates the first module on the engine worker,
 * and isReady reports when that has finished. Events reach the current module through the module
 * manager and are posted under this object's lock. GL work goes through the renderer, and GL
 * disposables are held until ActionQueue.shutdown runs them. Child contexts are weakly tracked so
 * they can be shut down together. Static switches are read once from system properties.
 */
package app;

import ixledex.tool.plugin.ui.Hud;
import ixledex.tool.plugin.ui.component.browser.FileBrowserController;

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
import java.util.Iterator;
import java.util.WeakHashMap;

import ixledex.tool.plugin.ui.PluginUi;

public final class AppContext implements ContextAware {
    /**
     * Boolean.getBoolean is true only when the named system property exists and equals "true"
     * ignoring case, for example -Dixledex.dev=true; a missing or other value gives false.
     */
    public static final boolean devMode = Boolean.getBoolean("ixledex.dev");
    private static final boolean debugUiMode = Boolean.getBoolean("ixledex.debugui");
    public static final boolean androidMode = GLc.android || Boolean.getBoolean("ixledex.android");
    /**
     * Further switches, read the same way as devMode (system property ixledex.NAME, default
     * false). debug reads the same property as debugMode; touchMode is also on in androidMode.
     */
    public static final boolean debugMode = Boolean.getBoolean("ixledex.debugMode");
    public static final boolean debug = debugMode;
    public static final boolean debugLogging = Boolean.getBoolean("ixledex.debugLogging");
    public static final boolean hideTree = Boolean.getBoolean("ixledex.hideTree");
    public static final boolean clippingDisabled = Boolean.getBoolean("ixledex.clippingDisabled");
    public static final boolean lowQualityShaders = Boolean.getBoolean("ixledex.lowQualityShaders");
    public static final boolean lowSpec = Boolean.getBoolean("ixledex.lowSpec");
    public static final boolean wireframeLocked = Boolean.getBoolean("ixledex.wireframeLocked");
    public static final boolean compileEnabled = Boolean.getBoolean("ixledex.compileEnabled");
    public static final boolean pluginsEnabled = Boolean.getBoolean("ixledex.pluginsEnabled");
    public static final boolean volumeManipulatorEnabled = Boolean.getBoolean("ixledex.volumeManipulatorEnabled");
    public static final boolean touchMode = androidMode || Boolean.getBoolean("ixledex.touchMode");
    private final Scene scene;
    private final UI ui;
    private final IWorker worker;
    private final ToolHost toolHost;
    private final ModuleManager moduleManager;
    @Bound
    private LanguageManager menu;
    @Bound
    private PluginUi pluginUi;
    @Bound
    private SpriteFactory stateManager;
    @Bound
    private SceneRenderer glManager;
    @Bound
    private StudioSettings projectStore;
    @Bound
    private Hud hud;
    @Bound
    private ActionQueue actions;
    @Bound
    private CursorController dialogs;
    @Bound
    private Logger logger;
    private final WeakHashMap<AppContext, Object> children = new WeakHashMap<>();
    private Task initTask;

    /**
     * Installs a dispatcher as the engine-wide worker only when none is set yet, so a second
     * context reuses the first one's; this context also gets its own separate dispatcher, which
     * ActionQueue.shutdown stops.
     */
    public AppContext(Scene scene) {
        this.scene = scene;
        IxleDex.get().setMultipleRenderingContext(false);
        if (IxleDex.get().getWorker() == null) {
            IxleDex.get().setWorker(new WorkerDispatcher(2));
        }

        this.ui = new UI(new Theme(), UI.createAssets());
        this.toolHost = new DefaultRenderer();
        this.worker = new WorkerDispatcher(2);
        this.moduleManager = new ModuleManager(this);
    }

    public final UI getUi() {
        return ui;
    }

    public final IApplication getApplication2() {
        return scene.getSceneTarget().getApplication();
    }

    public final TimerSystem getTimer() {
        return scene.getTimer();
    }

    public final IInput getInput() {
        return scene.getInput();
    }

    public final SceneView getSceneView() {
        return scene.getSceneView();
    }

    /**
     * False until startModule or startModuleWith has created initTask, and after that until the
     * task itself reports ready.
     */
    public final boolean isReady() {
        if (initTask != null && initTask.isReady()) {
            return true;
        } else {
            return false;
        }
    }

    public final <T extends Module> void startModule(Class<T> moduleClass, Action<T> action) {
        // Fails when a module is already current, so this starts only the first module of a
        // context.
        Check.checkState(moduleManager.getCurrentModule() == null, "Already initialized");
        // Two built-in theme files are read first, then each registered module's optionalFiles in
        // registration order; getModules throws if a registered module has no ModuleInfo.
        Array array = Array.of("/theme/niftygui/nifty.theme.xml", "/ixledex/tool/plugin/ui/tool.theme.xml");
        for (ModuleInfo info : getModules()) {
            array.addAll(Arrays.asList(info.optionalFiles()));
        }
        initTask = new Task(task -> initInBackground(array, moduleClass, action, task));
        IxleDex.get().requestWorker().queue(initTask);
    }

    /**
     * Builds the same background task as startModule without queuing it.
     */
    private <T extends Module> Task<Boolean> createInitTask(Array<String> array, Class<T> moduleClass, Action<T> action) {
        return new Task(task -> initInBackground(array, moduleClass, action, task));
    }

    private void loadThemes(Array<String> array) {
        try {
            // The try encloses the whole loop, so the first theme that fails to read stops the
            // remaining paths; the UI listener is installed either way.
            for (String themePath : array) {
                ThemeIO.read(new Stream(themePath), this.ui.getAssets(), this.ui.getTheme());
            }
        } catch (Throwable e) {
            logger.logException(Logger.LogMessage.Error, e);
        }

        this.ui.setUiListener(new AppContextUiListener(this));
    }

    /**
     * Loads settings, attaches log output unless ActionQueue reports the state as saved, then lets
     * queued actions run.
     */
    private void saveSession() {
        projectStore.load();
        if (!actions.isSaved()) {
            logger.attachLogOutput();
        }

        actions.resumeActions();
    }

    /**
     * With initNow the tool host launches the module. Otherwise a task on the engine worker
     * switches modules, posts a DefaultLoadable, rebuilds the plugin menu and runs the action,
     * which must not be null on this path.
     */
    public final <T extends Module> void startModuleWith(Class<T> moduleClass, Action<T> action, boolean initNow) {
        if (initNow) {
            toolHost.launchModule(this, moduleClass, action);
        } else {
            initTask = new Task(task -> {
                Module module = activateModule(moduleClass);
                postEvent(new DefaultLoadable());
                pluginUi.buildMenu();
                ((Action) action).run(module);
                return Boolean.TRUE;
            });
            IxleDex.get().requestWorker().queue(initTask);
        }
    }

    /**
     * Blocks the calling thread until the GL thread has posted the GlApiHolder event; only then is
     * the module emptied and exited and the next one marked ACTIVE.
     */
    final void initScene() {
        ProgressReporter reporter = new ProgressReporter<>();
        runInGl((GLAction) api -> {
            try {
                postEvent(new GlApiHolder(api));
            } finally {
                reporter.onValid(Boolean.TRUE);
            }
        });
        reporter.awaitValue();
        postEvent(new EmptyModule());
        moduleManager.exitModule();
        postEvent(new ResourceWrapper(ModuleState.ACTIVE));
    }

    /**
     * Builds a new list on each call; a registered class without the ModuleInfo annotation makes
     * it throw IllegalArgumentException.
     */
    public final Array<ModuleInfo> getModules() {
        Array array = new Array();
        ModuleInfo config;
        for (Class moduleClass : moduleManager.getModuleTypes()) {
            config = this.getModuleConfig(moduleClass);
            array.add(config);
        }

        return array;
    }

    /**
     * Requires a current module; with none, getCurrentModule returns null and getClass throws.
     */
    public final ModuleInfo getCurrentModuleConfig() {
        return this.getModuleConfig(moduleManager.getCurrentModule().getClass());
    }

    private ModuleInfo getModuleConfig(Class<? extends Module> moduleClass) {
        ModuleInfo info;
        if ((info = moduleClass.getAnnotation(ModuleInfo.class)) == null) {
            throw new IllegalArgumentException("Module is missing configuration : " + moduleClass.getName());
        } else {
            return info;
        }
    }

    public final void addModule(Class<? extends Module> moduleClass) {
        moduleManager.registerModule(moduleClass);
    }

    /**
     * An existing module is told it becomes INACTIVE before the new one is entered, so it can
     * release its state first.
     */
    private <T extends Module> T activateModule(Class<T> moduleClass) {
        if (moduleManager.getCurrentModule() != null) {
            postEvent(new ResourceWrapper(ModuleState.INACTIVE));
        }

        return moduleManager.enterModule(moduleClass);
    }

    public final <T extends Module> T getCurrentModule() {
        return moduleManager.getCurrentModule();
    }

    /**
     * Returns the module manager's parent module; handleExit uses a non-null result to go back
     * instead of quitting.
     */
    public final <T extends Module> T getNextModule() {
        return moduleManager.getParentModule();
    }

    public final void register(Object o) {
        moduleManager.addToCurrentModule(o);
    }

    public final void unregister(Object o) {
        moduleManager.injectIntoCurrentModule(o);
    }

    /**
     * Synchronized on this context, so events posted from the worker, the GL thread and the UI
     * reach the module manager one at a time.
     */
    public final synchronized void postEvent(Resource c) {
        moduleManager.postEvent(c, null);
    }

    public final synchronized void postEventThen(Resource c, Runnable runnable) {
        moduleManager.postEvent(c, runnable);
    }

    /**
     * Children are weak keys with null values, so a child that is no longer referenced elsewhere
     * drops out without being removed.
     */
    public final void addChild(AppContext child) {
        if (this == child) {
            throw new IllegalArgumentException("Cannot register self");
        }

        children.put(child, null);
    }

    /**
     * Each child's shutdown waits for that child's GL cleanup before the next child starts; the
     * map is emptied afterwards.
     */
    public final void disposeChildren() {
        for (AppContext child : children.keySet()) {
            child.actions.shutdown();
        }
        children.clear();
    }

    private IGLApi currentGlApi() {
        return glManager.getCurrentApi();
    }

    public final void runInGl(GLAction action) {
        glManager.runInGlContext(action);
    }

    private void loadInGlContext(IGLApi api, GLAction action) {
        LoaderGL.loadInGLContext(api, action);
    }

    public static void loadInGl(IGLApi api, GLAction action) {
        LoaderGL.loadInGLContext(api, action);
    }

    @Override
    public final AppContext getApplication() {
        return this;
    }

    public final Scene getScene() {
        return scene;
    }

    public final IWorker getWorker2() {
        return worker;
    }

    public final ToolHost getToolHost() {
        return toolHost;
    }

    private ModuleManager getModuleManager() {
        return moduleManager;
    }

    public final LanguageManager getMenu() {
        return menu;
    }

    public final PluginUi getPluginUi() {
        return pluginUi;
    }

    public final SpriteFactory getStateManager() {
        return stateManager;
    }

    public final SceneRenderer getRenderer() {
        return glManager;
    }

    public final StudioSettings getProjectStore() {
        return projectStore;
    }

    public final Hud getHud() {
        return hud;
    }

    public final ActionQueue getActions() {
        return actions;
    }

    public final Hud getDialogs() {
        return hud;
    }

    public final Logger getLogger() {
        return logger;
    }

    // Other names the callers use for the members above.

    public final UI getUI() {
        return ui;
    }

    public final IApplication getWindow() {
        return getApplication2();
    }

    public final <T extends Module> T getModule() {
        return getCurrentModule();
    }

    public final <T extends Module> T getActionContext() {
        return getCurrentModule();
    }

    public final ActionQueue getTaskQueue() {
        return actions;
    }

    public final ActionQueue getTaskRunner() {
        return actions;
    }

    public final ActionQueue getTaskScheduler() {
        return actions;
    }

    public final IWorker getLoader() {
        return worker;
    }

    public final Hud getNotifier() {
        return hud;
    }

    public final Hud fileChooser() {
        return hud;
    }

    public final Hud getFileDialogs() {
        return hud;
    }

    public final Hud getDialogManager() {
        return hud;
    }

    public final Hud getErrorHandler() {
        return hud;
    }

    public final FileBrowserController getFileBrowser() {
        return hud.getBrowser();
    }

    public final ToolHost getFileOpener() {
        return toolHost;
    }

    public final CursorController getCursorController() {
        return dialogs;
    }

    public final LanguageManager getLangManager() {
        return menu;
    }

    public final LanguageManager getLanguageManager() {
        return menu;
    }

    public final LanguageManager getLang() {
        return menu;
    }

    public final Logger getLog() {
        return logger;
    }

    public final SpriteFactory getSpriteLoader() {
        return stateManager;
    }

    public final StudioSettings s() {
        return projectStore;
    }

    public final void inject(Object o) {
        register(o);
    }

    /**
     * Like postEvent, for any event, including those that are not a Resource.
     */
    public final synchronized void post(Event e) {
        moduleManager.postEvent(e, null);
    }

    public final synchronized void fireEvent(Event e) {
        moduleManager.postEvent(e, null);
    }

    /**
     * Like postEventThen, for any event (the plane cutter posts a ClipPlane and waits for its callback).
     */
    public final synchronized void postAndThen(Event e, Runnable runnable) {
        moduleManager.postEvent(e, runnable);
    }

    public final void runOnGlThread(GLAction action) {
        runInGl(action);
    }

    public final void runOnGLThread(GLAction action) {
        runInGl(action);
    }

    public final void invokeLater(GLAction action) {
        runInGl(action);
    }

    // Members with no counterpart elsewhere.

    private final Array<GLAction> disposables = new Array<>();

    /**
     * The action runs on the GL thread at shutdown (ActionQueue.shutdown), before the renderer
     * is destroyed.
     */
    public final void addDisposable(GLAction action) {
        // The list is locked so actions added from other threads cannot interleave with
        // runDisposables.
        synchronized (disposables) {
            disposables.add(action);
        }
    }

    /**
     * Runs actions in the order they were added and then empties the list; if one throws, the rest
     * are skipped and the list is not cleared.
     */
    final void runDisposables(IGLApi api) {
        synchronized (disposables) {
            for (GLAction action : disposables) {
                action.run(api);
            }
            disposables.clear();
        }
    }

    /**
     * Work queued here runs once, on the next frame (SceneRenderer.render calls update).
     */
    public static final class FrameUpdater {
        private final java.util.concurrent.ConcurrentLinkedQueue<Runnable> work = new java.util.concurrent.ConcurrentLinkedQueue<>();

        public void queue(Runnable runnable) {
            work.add(runnable);
        }

        /**
         * Drains until the queue is empty, so a runnable queued while update is running also runs
         * in the same call.
         */
        public void update() {
            Runnable runnable;
            while ((runnable = work.poll()) != null) {
                runnable.run();
            }
        }
    }

    private final FrameUpdater frameUpdater = new FrameUpdater();

    public final FrameUpdater getFrameUpdater() {
        return frameUpdater;
    }

    /**
     * Texts copied to the clipboard by the about panel: record keeps them, show also tells the
     * user.
     */
    public final class TextHistory {
        /**
         * Grows by one entry per record or show and is never trimmed here.
         */
        private final Array<String> texts = new Array<>();

        public void record(String text) {
            texts.add(text);
        }

        public void show(String text) {
            record(text);
            hud.showInfo(text);
        }

        public Array<String> getTexts() {
            return texts;
        }
    }

    private final TextHistory textHistory = new TextHistory();

    public final TextHistory getTextHistory() {
        return textHistory;
    }

    private boolean softKeyboardVisible;

    /**
     * There is no on-screen keyboard on this system; only the state is kept.
     */
    public final void toggleSoftKeyboard() {
        softKeyboardVisible = !softKeyboardVisible;
    }

    public final boolean isSoftKeyboardVisible() {
        return softKeyboardVisible;
    }

    private WeakHashMap<AppContext, Object> getChildren() {
        return children;
    }

    private Task getInitTask() {
        return initTask;
    }

    /**
     * Runs on the engine worker. Theme failures are logged and startup continues. Actions resume
     * only after the module is active and settings are loaded. action may be null.
     */
    private Boolean initInBackground(Array array, Class moduleClass, Action action, Task task) throws Throwable {
        // The window title and icon are set before the themes are read and the module is
        // activated.
        IApplication application;
        (application = getApplication2()).setTitle("Powered by Bonzai Engine: engine.example");
        toolHost.applyIcon(application);

        try {
            Iterator iterator = array.iterator();

            while (iterator.hasNext()) {
                String themePath = (String) iterator.next();
                ThemeIO.read(new Stream(themePath), this.ui.getAssets(), this.ui.getTheme());
            }
        } catch (Throwable e) {
            this.logger.logException(Logger.LogMessage.Error, e);
        }

        this.ui.setUiListener(new AppContextUiListener(this));
        // The module is active before the plugin UI starts and settings load, and resumeActions
        // comes after both, so actions queued earlier see a ready module.
        Module module = activateModule(moduleClass);
        pluginUi.init();
        projectStore.load();
        if (!this.actions.isSaved()) {
            this.logger.attachLogOutput();
        }

        this.actions.resumeActions();
        if (action != null) {
            action.run(module);
        }

        return Boolean.TRUE;
    }
}
