/*
 * Runs the application's queued actions on a single worker queue that stays paused until startup
 * completes, and carries out the back-button and exit flow. Startup, in
 * AppContext.initInBackground, calls resumeActions once the module is active and settings are
 * loaded. consumeBackPress falls through to handleExit, which either returns to the parent module
 * or shows the quit dialog, whose callback runs shutdown. shutdown saves settings, clears GL
 * resources on the GL thread while the caller waits, closes the window and stops the workers. The
 * stopping and saved flags are shared with AppContext and the tool host.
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

public final class ActionQueue {
    private final AppContext app;
    private final WorkerQueue actionQueue;
    private final TaskQueue<Boolean> taskQueue;
    private boolean stopping;
    private boolean saved;

    /**
     * Runs once after construction, so any task queued before startup finishes waits on the paused
     * queue instead of running early.
     */
    @PostConstruct
    private void pauseActions() {
        actionQueue.pause(true);
    }

    public final void resumeActions() {
        actionQueue.pause(false);
    }

    /**
     * Checks in order: a visible log panel is hidden and the press is consumed; an enabled current
     * module consumes it; otherwise the exit flow decides.
     */
    public final boolean consumeBackPress() {
        if (app.getPluginUi().isLogVisible()) {
            app.getPluginUi().setLogVisible(false);
            return true;
        }

        Module currentModule;
        if ((currentModule = app.getCurrentModule()) != null && currentModule.isEnabled()) {
            return true;
        }

        return handleExit();
    }

    public final boolean handleExit() {
        if (app.getNextModule() != null) {
            app.initScene();
            return true;
        }

        // The callback ignores the dialog's value and shuts down whenever it is invoked;
        // handleExit returns true without waiting for the dialog.
        app.getHud().showDialogWithCallback(DialogAction.quitDialog, b -> shutdown());
        return true;
    }

    /**
     * Order matters here: settings are written first (a write error is only logged, so shutdown
     * continues), then the module is emptied, then GL resources are released before the window
     * closes.
     */
    public final void shutdown() {
        ActionQueue self = this;
        StudioSettings settings;
        (settings = app.getProjectStore()).captureWindowState();
        Stream stream = new Stream(StudioSettings.settingsFile.getAbsolutePath());
        try {
            new SettingsFile(settings).write(stream.openOut(), ModelLibraryIO.streamToFormat(stream));
        } catch (Throwable e) {
            self.app.getLogger().logException(Logger.LogMessage.Error, e);
        }

        app.postEvent(new EmptyModule());
        ProgressReporter reporter = new ProgressReporter<>();
        // The finally signals the reporter even when a disposable or destroy throws; otherwise
        // awaitValue below would block this thread with no one left to wake it.
        app.runInGl(api -> {
            try {
                app.runDisposables(api);
                app.getRenderer().destroy(api);
            } finally {
                reporter.onValid(Boolean.TRUE);
            }
        });
        reporter.awaitValue();
        // The second argument is true unless requestStop was called earlier, so a requested stop
        // closes the window with false.
        app.getToolHost().closeApplication(app.getApplication2(), !stopping);
        IWorker worker;
        // Compares references: only the context's own worker is stopped, never the engine-wide
        // worker that other contexts may share.
        if ((worker = app.getWorker2()) != IxleDex.get().getWorker()) {
            worker.stop();
        }
        actionQueue.stop();
    }

    private void restoreScene() {
        app.initScene();
    }

    private void saveModel() {
        StudioSettings settings;
        (settings = app.getProjectStore()).captureWindowState();
        Stream stream = new Stream(StudioSettings.settingsFile.getAbsolutePath());
        try {
            new SettingsFile(settings).write(stream.openOut(), ModelLibraryIO.streamToFormat(stream));
        } catch (Throwable e) {
            app.getLogger().logException(Logger.LogMessage.Error, e);
        }
    }

    /**
     * A task that is still computing is invalidated rather than queued a second time; a task that
     * is not computing is added to the action queue.
     */
    public final void queueTask(Task<Boolean> task) {
        if (task.isComputing()) {
            task.invalidate();
        } else {
            actionQueue.queue(task);
        }
    }

    public final void submit(Task<Boolean> task) {
        queueTask(task);
    }

    public final void schedule(Task<Boolean> task) {
        queueTask(task);
    }

    public final void queueComputation(Task task) {
        taskQueue.queue(task, actionQueue);
    }

    public final boolean isComputing() {
        return taskQueue.isComputing();
    }

    public final void loadTexture(ValidCallback<Texture> callback, AssetManager manager) {
        app.postEvent(new TextureProvider(callback, manager));
    }

    public final void loadModel(ValidCallback<AsyncModel> callback, AssetManager manager) {
        app.postEvent(new AsyncModelProvider(callback, manager));
    }

    private ActionQueue(AppContext app) {
        this.actionQueue = new WorkerQueue("actions-queue");
        this.taskQueue = new TaskQueue();
        this.app = app;
    }

    private boolean isStopping() {
        return stopping;
    }

    public final void requestStop() {
        stopping = true;
    }

    public final boolean isSaved() {
        return saved;
    }

    private void setSaved(boolean saved) {
        this.saved = saved;
    }
}
