// Stand-in for the engine's com.ixledex.model.asset.AsyncMotion: a motion loaded by a task, or given.
package com.ixledex.model.asset;

import com.ixledex.model.Motion;
import com.ixledex.threading.Task;

public class AsyncMotion extends AsyncAsset<Motion>
{
    public AsyncMotion(Motion motion)
    {
        super(motion);
    }

    public AsyncMotion(AssetManager assets, String id, Task<Motion> task)
    {
        super(assets, id, task);
    }
}
