// Stand-in for the engine's com.ixledex.model.asset.AsyncAsset: an asset loaded by a task, on a
// worker when used or in the caller's thread when asked for; counts its users.
package com.ixledex.model.asset;

import com.ixledex.IxleDex;
import com.ixledex.io.log.Log;
import com.ixledex.threading.Task;
import com.ixledex.util.Array;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AsyncAsset<T>
{
    protected final AssetManager assets;
    private final String id;
    private final Task<T> task;
    private T content;
    private boolean started, failed;
    private int users;
    private final Array<OnLoadListener> listeners = new Array<>();
    private static final ConcurrentLinkedQueue<AsyncAsset<?>> dropped = new ConcurrentLinkedQueue<>();

    protected AsyncAsset(T content)
    {
        this.assets = null;
        this.id = null;
        this.task = null;
        this.content = content;
    }

    protected AsyncAsset(AssetManager assets, String id, Task<T> task)
    {
        this.assets = assets;
        this.id = id;
        this.task = task;
    }

    public String getID()
    {
        return id;
    }

    /** Counts one more user and starts loading on the engine's worker. */
    public synchronized void use()
    {
        users++;
        startLoading();
    }

    /** Starts loading on the engine's worker unless it has started or there is content. */
    private synchronized void startLoading()
    {
        if (task != null && !started && content == null)
        {
            started = true;
            IxleDex.get().requestWorker().queue(new Task<Object>(t -> {
                load();
                return null;
            }));
        }
    }

    public synchronized void release()
    {
        if (users > 0) users--;
    }

    public synchronized int getNumUsers()
    {
        return users;
    }

    /** The content, loading it in this thread when it is not loaded yet; null when loading failed. */
    public T get()
    {
        load();
        return getIfLoaded();
    }

    public T getSync()
    {
        return get();
    }

    public synchronized T getIfLoaded()
    {
        return content;
    }

    public synchronized boolean isLoaded()
    {
        return content != null;
    }

    public synchronized boolean isLoading()
    {
        return started && content == null && !failed;
    }

    public synchronized boolean isFailed()
    {
        return failed;
    }

    /** Replaces the content and gives the previous one. */
    public T set(T content)
    {
        T old;
        synchronized (this)
        {
            old = this.content;
            this.content = content;
            failed = false;
            started = false;
        }
        if (content != null) notifyLoaded();
        // Dropped content is loaded again for the users that still hold the asset, at the next frame.
        else if (getNumUsers() > 0) dropped.add(this);
        return old;
    }

    /** Starts loading the dropped assets again for their users: the frame loop calls it before each frame. */
    public static void reloadDropped()
    {
        AsyncAsset<?> asset;
        while ((asset = dropped.poll()) != null) if (asset.getNumUsers() > 0) asset.startLoading();
    }

    /** Calls the listener once the content is loaded: now if it already is. */
    public void onLoad(OnLoadListener listener)
    {
        T now;
        synchronized (this)
        {
            now = content;
            if (now == null) listeners.add(listener);
        }
        if (now != null) listener.onLoad(now);
    }

    private void load()
    {
        synchronized (this)
        {
            if (content != null || failed || task == null) return;
            started = true;
        }
        // The task may be shared: it runs once, later callers wait for its result.
        T result = null;
        try
        {
            synchronized (task)
            {
                if (task.isComputing()) task.run();
            }
            result = task.get();
        } catch (Exception ex)
        {
            Log.printStack(ex);
        }
        synchronized (this)
        {
            if (content != null) return;
            content = result;
            failed = result == null;
        }
        if (result != null) notifyLoaded();
    }

    private void notifyLoaded()
    {
        Array<OnLoadListener> todo;
        T now;
        synchronized (this)
        {
            todo = new Array<>(listeners);
            listeners.clear();
            now = content;
        }
        for (OnLoadListener l : todo) l.onLoad(now);
    }
}
