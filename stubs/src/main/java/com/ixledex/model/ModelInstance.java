// Stand-in for the engine's com.ixledex.model.ModelInstance: a model (given, or loaded through an
// AsyncModel) placed with a transform and drawn with render options; the node a model component culls and draws.
package com.ixledex.model;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.asset.OnLoadListener;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.renderer.Renderer;
import com.ixledex.visibility.ICullableNode;
import com.ixledex.visibility.IVolume;

public class ModelInstance implements ICullableNode
{
    public String name;
    public RenderOptions renderOptions = new RenderOptions();
    private AsyncModel fromModel;
    private ModelInstance fromInstance;
    private final Transform transform = new Transform();
    private int lodLevel;
    private boolean culled, ownModel;
    private Model copy;

    public ModelInstance()
    {
    }

    public ModelInstance(String name)
    {
        this.name = name;
    }

    public void instanciate(AsyncModel model)
    {
        instanciate(model, false, false, false);
    }

    /** With meshes the instance works on its own copy of the loaded model; else the model is shared. */
    public void instanciate(AsyncModel model, boolean animation, boolean materials, boolean meshes)
    {
        fromModel = model;
        fromInstance = null;
        ownModel = meshes;
        copy = null;
        if (model != null) model.use();
    }

    public void instanciate(ModelInstance instance)
    {
        fromInstance = instance;
        fromModel = instance.getFromModel();
        ownModel = false;
        copy = null;
        if (fromModel != null) fromModel.use();
    }

    public AsyncModel getFromModel()
    {
        return fromModel;
    }

    public ModelInstance getFromInstance()
    {
        return fromInstance;
    }

    public boolean isCreatedFromModel()
    {
        return fromModel != null && fromInstance == null;
    }

    public boolean isCreatedFromInstance()
    {
        return fromInstance != null;
    }

    public String getModelID()
    {
        return fromModel == null ? null : fromModel.getID();
    }

    /** The model, loading it now if it is not loaded yet; null when there is none. */
    public Model getModel()
    {
        if (fromModel != null) fromModel.get();
        return getModelIfLoaded();
    }

    /** The loaded model, or this instance's copy of it, made at the first call once it is loaded. */
    public synchronized Model getModelIfLoaded()
    {
        Model model = fromModel == null ? null : fromModel.getIfLoaded();
        if (ownModel && model != null && copy == null) copy = model.copy();
        return ownModel && model != null ? copy : model;
    }

    public Model getInternalModelIfLoaded()
    {
        return getModelIfLoaded();
    }

    public boolean isLoaded()
    {
        return fromModel != null && fromModel.isLoaded();
    }

    public boolean isLoadingFailed()
    {
        return fromModel != null && fromModel.isFailed();
    }

    /** Calls the listener with this instance once its model is loaded. */
    public void onLoad(OnLoadListener listener)
    {
        if (fromModel == null) return;
        fromModel.onLoad(model -> listener.onLoad(this));
    }

    public Transform getTransform(Transform out)
    {
        return out.set(transform);
    }

    public void setTransform(Transform t)
    {
        transform.set(t);
    }

    public int getLodLevel()
    {
        return lodLevel;
    }

    public void setLodLevel(int lodLevel)
    {
        this.lodLevel = lodLevel;
    }

    public void update(long timeMillis)
    {
        Model model = getModelIfLoaded();
        if (model != null) model.update(timeMillis);
    }

    /** Nothing is drawn on the stand-in. */
    public void render(Renderer renderer)
    {
    }

    public void onContextLost()
    {
    }

    public void destroy()
    {
        if (fromModel != null) fromModel.release();
        fromModel = null;
        fromInstance = null;
        copy = null;
    }

    public void destroy(Object gl)
    {
        destroy();
    }

    public void destroyAsync()
    {
        destroy();
    }

    /** The loaded model's volume, or null. */
    @Override
    public IVolume<?> getVolume(int options)
    {
        Model model = getModelIfLoaded();
        return model == null ? null : model.getVolume(options);
    }

    @Override
    public void setCulled(boolean culled)
    {
        this.culled = culled;
    }

    public boolean isCulled()
    {
        return culled;
    }

    @Override
    public boolean isVisible()
    {
        return true;
    }

    /** The instance's transform as a matrix. */
    @Override
    public Mat4x4 getMatrix(Mat4x4 dest)
    {
        return transform.getMatrix(dest);
    }
}
