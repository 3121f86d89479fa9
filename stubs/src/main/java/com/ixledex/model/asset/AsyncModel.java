// Stand-in for the engine's com.ixledex.model.asset.AsyncModel: a model loaded by a task, or given.
package com.ixledex.model.asset;

import com.ixledex.model.Model;
import com.ixledex.threading.Task;

public class AsyncModel extends AsyncAsset<Model>
{
    public AsyncModel(Model model)
    {
        super(model);
    }

    public AsyncModel(AssetManager assets, String id, Task<Model> task)
    {
        super(assets, id, task);
    }
}
