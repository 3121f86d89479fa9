// Stand-in for the engine's com.ixledex.model.asset.ModelLibrary: models by id, loaded on demand.
package com.ixledex.model.asset;

import com.ixledex.model.Model;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.threading.Task;

public class ModelLibrary extends AssetLibrary<String, AsyncModel>
{
    /** The library's model for those settings, created when missing, with one more user. */
    public AsyncModel use(AssetManager assets, ModelReaderSettings settings)
    {
        AsyncModel model = getOrCreate(settings.getId(),
                () -> new AsyncModel(assets, settings.getId(), new Task<Model>(t -> assets.loadModelSync(settings))));
        model.use();
        return model;
    }

    public void add(ModelReaderSettings settings, AsyncModel model)
    {
        add(model.getID() != null ? model.getID() : settings.getId(), model);
    }

    /** Drops the models nobody uses. */
    public void destroyUnreferenced(Object gl)
    {
        for (String key : keys())
        {
            AsyncModel model = get(key);
            if (model != null && model.getNumUsers() == 0 && model.isLoaded()) remove(key);
        }
    }
}
