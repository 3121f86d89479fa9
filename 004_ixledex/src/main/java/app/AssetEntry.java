/*
 * Base class for an asset held by an AssetRepository under a normalized name; subclasses supply
 * the stream and the load task. Loading runs through one Task built in the constructor:
 * scheduleLoad stores a delay and submits the task to the owner, and the task checks stopped
 * before reading that delay. For async entries a semaphore acts as a gate that starts closed,
 * opens on release, and afterwards lets every waitReady caller through.
 */
package app;

import com.ixledex.io.Stream;
import com.ixledex.io.log.Check;
import com.ixledex.threading.Task;

import ixledex.tool.io.FileTimestamps;
import ixledex.tool.io.FileUtils;

import java.io.IOException;
import java.util.concurrent.Semaphore;

public abstract class AssetEntry implements NamedPath, Comparable {

    final AssetRepository owner;
    final String assetName;
    private final Task<Boolean> loadTask;
    private final boolean isAsync;
    private final Semaphore gate;
    /**
     * Once this is true, the load task returns FALSE without creating a stream, and
     * checkNotStopped throws.
     */
    volatile boolean stopped;
    /**
     * The delay for the next load run. A value above 0 is written as the stream's timestamp, while
     * the -1 passed by unload and unloadIfMissing skips that step.
     */
    private volatile long delay;

    @Override
    public final String toString() {
        return assetName;
    }

    /**
     * Orders by getLocation2 of the name first and uses getName3 only to break a tie.
     */
    private int compareByName(AssetEntry other) {
        int folderCmp = AssetRepository.getLocation2(assetName).compareTo(AssetRepository.getLocation2(other.assetName));
        if (folderCmp == 0) {
            return AssetRepository.getName3(assetName).compareTo(AssetRepository.getName3(other.assetName));
        }
        return folderCmp;
    }

    final void release() {
        if (!isAsync) {
            throw new IllegalStateException();
        }
        gate.release();
    }

    final void waitReady() {
        if (!isAsync) {
            throw new IllegalStateException();
        }
        try {
            gate.acquire();
            // The permit is handed back at once, so the gate stays open for every later waiter.
            gate.release();
        } catch (InterruptedException e) {
        }
    }

    /**
     * t gains a dependency on a fresh task from createLoadTask for the owner's platform, not on
     * loadTask.
     */
    public final void addDependency(Task<?> t) {
        t.addDependency(createLoadTask(owner.getPlatform()));
    }

    protected abstract Task<?> createLoadTask(String platform);

    protected abstract void postLoad();

    final void checkNotStopped() {
        Check.checkState(!stopped, "Async stopped for asset : %s", assetName);
    }

    @Override
    public final String getName4() {
        return assetName;
    }

    /** The asset name (the name the motions, the models and their serializers use). */
    public final String getAssetId() {
        return assetName;
    }

    public final String getAssetName() {
        return assetName;
    }

    public final String getId() {
        return assetName;
    }

    public final String getPath() {
        return assetName;
    }

    @Override
    public final String getFilePath() {
        return AssetRepository.getLocation2(assetName);
    }

    public final String getExtension() {
        return AssetRepository.getName3(assetName);
    }

    public final boolean hasSameDirectory(String path) {
        return AssetRepository.getLocation2(assetName).equals(AssetRepository.toDirectoryPath(path));
    }

    final void unloadIfMissing() {
        Stream stream = openStream();
        // Only an existing stream object that reports it does not exist triggers the -1 schedule;
        // a null stream does nothing.
        if (stream != null && !stream.exists()) {
            scheduleLoad(-1);
        }
    }

    final void unload() {
        scheduleLoad(-1);
    }

    final void scheduleLoad(long newDelay) {
        Stream stream = this.openStream();
        // With no stream, neither the delay is stored nor the task submitted.
        if (stream != null) {
            this.delay = newDelay;
            owner.submit(loadTask, true, true);
        }
    }

    final void runLoad() {
        TaskWaiter.waitWithTimeout(loadTask);
    }

    final void closeStream() {
        Stream stream;
        if ((stream = openStream()) != null) {
            FileUtils.deleteStream(stream);
        }
    }

    protected abstract Stream openStream();

    protected abstract Stream createStream() throws IOException;

    AssetEntry(AssetRepository assets, String resourcePath, boolean async) {
        owner = assets;
        resourcePath = AssetRepository.normalizePath(resourcePath);
        assetName = resourcePath;
        isAsync = async;
        // Async entries start with no permit, so waitReady blocks until release. Sync entries
        // start with one permit, but their release and waitReady throw.
        gate = new Semaphore(isAsync ? 0 : 1);
        stopped = false;
        loadTask = new Task<Boolean>(t -> {
            if (stopped) {
                return Boolean.FALSE;
            }
            // The volatile delay is read once, so the timestamp uses a single value even if
            // scheduleLoad changes the field during the run.
            long loadDelay = delay;
            Stream stream = createStream();
            if (loadDelay > 0L) {
                FileTimestamps.setTimestamp(stream, loadDelay);
            }
            return Boolean.TRUE;
        });
    }

    @Override
    public int compareTo(Object o) {
        // An argument that is not an AssetEntry makes this cast throw ClassCastException.
        AssetEntry assetRef = (AssetEntry) o;
        return compareByName(assetRef);
    }
}
