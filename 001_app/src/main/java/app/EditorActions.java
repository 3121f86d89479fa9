/*
 * Collects editor-level actions around a worker queue and a task queue. Both queues are created by
 * the instance initializer before the constructor stores the host. The action queue starts paused
 * through the @Startup method and runs once resumeActions is called. Closing goes through
 * requestClose, then confirmClose, which either switches to a pending module or shows a quit
 * dialog whose callback runs saveModel. saveModel writes settings, tears down the renderer on the
 * GL thread, blocks until that is done, closes the application and stops the workers. markModified
 * sets the dirty flag, which controls how the application is closed.
 */
package app;

import ixledex.tool.plugin.ui.DialogAction;

import com.ixledex.IxleDex;
import com.ixledex.io.Stream;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.serialize.ModelLibraryIO;
import com.ixledex.texture.Texture;
import com.ixledex.threading.IWorker;
import com.ixledex.threading.Task;
import com.ixledex.threading.TaskQueue;
import com.ixledex.threading.WorkerQueue;

public final class EditorActions {

    private final AppContext host;
    private final WorkerQueue actionQueue;
    private final TaskQueue<Boolean> taskQueue;
    private boolean dirty;
    private boolean ready;

    {
        // The initializer block runs before the private constructor body for every instance, so
        // both queues exist before host is assigned.
        this.actionQueue = new WorkerQueue("actions-queue");
        this.taskQueue = new TaskQueue<>();
    }

    @Startup
    private void pauseActions() {
        this.actionQueue.pause(true);
    }

    public final void resumeActions() {
        this.actionQueue.pause(false);
    }

    /**
     * Every path returns true. A visible log window absorbs the first close request, so a second
     * request is needed to reach the confirmation step.
     */
    public final boolean requestClose() {
        if (this.host.getPluginUi().isLogVisible()) {
            this.host.getPluginUi().setLogVisible(false);
            return true;
        }
        this.host.getCurrentModule();
        return this.confirmClose();
    }

    public final boolean confirmClose() {
        // A pending next module turns the close request into a scene switch instead of a quit.
        if (this.host.getNextModule() != null) {
            this.host.initScene();
            return true;
        }
        // The dialog callback ignores its argument and runs the whole shutdown in saveModel.
        this.host.getHud().showDialogWithCallback(DialogAction.quitDialog, s -> saveModel());
        return true;
    }

    public final void saveModel() {
        final StudioSettings settings;
        (settings = this.host.getProjectStore()).captureWindowState();
        final Stream settingsPath = new Stream(StudioSettings.settingsFile.getAbsolutePath());
        try {
            // The output format comes from the settings path. Any Throwable is logged instead of
            // thrown, so shutdown goes on even if the settings cannot be written.
            new StudioSettingsIO(settings).save(settingsPath.openOut(), ModelLibraryIO.streamToFormat(settingsPath));
        } catch (final Throwable ex) {
            this.host.getLogger().logException(Logger.LogMessage.Error, ex);
        }
        this.host.register(new NoOpListener());
        final ProgressReporter<Boolean> done = new ProgressReporter<>();
        // The renderer is destroyed on the GL thread. The finally block signals done even if
        // destroy throws; without it the awaitValue below would never return.
        this.host.runInGl(api -> {
            try {
                this.host.getRenderer().destroy(api);
            } finally {
                done.onValid(true);
            }
        });
        // wait until the GL context has been released
        done.awaitValue();
        // The second argument is true only if markModified was never called on this instance.
        this.host.getToolHost().closeApplication(this.host.getApplication2(), !this.dirty);
        final IWorker worker;
        // The host worker is stopped only when it differs from the global worker, which is left
        // running.
        if ((worker = this.host.getWorker2()) != IxleDex.get().getWorker()) {
            worker.stop();
        }
        // The action queue is stopped last, after GL teardown and after the application has
        // closed.
        this.actionQueue.stop();
    }

    private void closeCurrent() {
        this.host.initScene();
    }

    /**
     * Performs the same settings write as the start of saveModel, without any of the shutdown
     * steps.
     */
    private void saveModelSafely() {
        final StudioSettings settings;
        (settings = this.host.getProjectStore()).captureWindowState();
        final Stream settingsPath = new Stream(StudioSettings.settingsFile.getAbsolutePath());
        try {
            new StudioSettingsIO(settings).save(settingsPath.openOut(), ModelLibraryIO.streamToFormat(settingsPath));
        } catch (final Throwable ex) {
            this.host.getLogger().logException(Logger.LogMessage.Error, ex);
        }
    }

    public final void submitTask(final Task<Boolean> task) {
        // A task that is already computing is invalidated instead of being queued a second time.
        if (task.isComputing()) {
            task.invalidate();
            return;
        }
        this.actionQueue.queue(task);
    }

    public final void submitAsync(final Task task) {
        // The action queue is handed to the task queue along with the task.
        this.taskQueue.queue(task, this.actionQueue);
    }

    private boolean isTaskRunning() {
        return this.taskQueue.isComputing();
    }

    private void loadTexture(final ValidCallback<Texture> finish, final AssetManager assetManager) {
        this.host.register(new TextureProvider(finish, assetManager));
    }

    private void loadModel(final ValidCallback<AsyncModel> finish, final AssetManager assetManager) {
        this.host.register(new AsyncModelProvider(finish, assetManager));
    }

    private EditorActions(final AppContext host) {
        this.host = host;
    }

    private boolean isModified() {
        return this.dirty;
    }

    public final void markModified() {
        this.dirty = true;
    }

    public final boolean isReady() {
        return this.ready;
    }

    private void setReady(final boolean ready) {
        this.ready = ready;
    }

}
