package app;

import com.ixledex.io.log.Check;
import com.ixledex.math.MathFunc;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.renderer.Renderer;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.IVolume;

/**
 * Holds a model asset together with its {@link ModelInstance}, and updates and renders the
 * model once it is loaded.
 */
public final class ModelNode implements IDestroyable, IBoundable {

  private final RenderOptions renderOptions;

  private AsyncModel asyncModel;
  private Model model;
  private ModelInstance instance;

  /** Loads a new model asset, replacing the previous instance. */
  public final void load(AsyncModel asyncModel) {

    // Assign new model
    this.asyncModel = asyncModel;
    // Cleared at once so the previous model is not rendered or queried until update picks up the
    // new one.
    this.model = null;

    // Dispose previous model (if any)
    if (instance != null) {
      // The old instance is destroyed asynchronously, so a replacement can start loading without
      // waiting for it.
      instance.destroyAsync();
    }

    instance = new ModelInstance();
    instance.renderOptions = this.renderOptions;
    instance.instanciate(asyncModel, false, false, false);
  }

  /**
   * Updates the instance, or else the asset, and picks up the model once it is loaded.
   */
  public final void update(long deltaTime) {

    // Reset current model
    model = null;

    if (instance != null) {

      // Hand over update tick to instance
      instance.update(deltaTime);

      if (instance.isLoaded()) {
        model = instance.getModel();
      }

    } else if (asyncModel != null) {

      // Path for an asset without an instance. get may still return null while loading.
      model = asyncModel.get();
      if (model != null) {
        model.update(deltaTime);
      }
    }
  }

  /**
   * Renders the model if it is loaded.
   */
  public final void render(IGLApi api) {

    if (model != null) {
      Renderer.render(api, model, renderOptions);
    }
  }

  /** Renders the model with the given renderer. */
  private void renderWith(Renderer renderer) {

    if (model != null) {
      renderer.render(model, renderOptions);
    }
  }

  /**
   * Destroys the model instance, or releases the asset if there is no instance.
   */
  @Override
  public final void destroy(IGLApi api) {

    if (instance != null) {
      instance.destroy(api);
      instance = null;

    } else if (asyncModel != null) {

      // No instance; only release the asset
      asyncModel.release();
    }
  }

  /**
   * Sets the LOD level of the loaded model, clamped to its available levels.
   */
  public final void setLodLevel(int lodLevel) {
    // Needs a loaded model. The clamp keeps the level within the model's range, for example 5
    // becomes 2 when there are 3 levels.
    Check.checkState((instance != null) && (model != null));
    model.setLodLevel(MathFunc.clamp(lodLevel, 0, model.getNumLodLevels() - 1));
  }

  @Override
  public final IVolume getVolume(int volumeId) {

    // Null until update has found a loaded model.
    if (model == null) {
      return null;
    }

    return model.getVolume(volumeId);
  }

  public final boolean isLoaded() {
    return (model != null);
  }

  // ------------------
  // - GETTER/SETTER -
  // ------------------

  public ModelNode(RenderOptions renderOptions) {
    this.renderOptions = renderOptions;
  }

  private AsyncModel getAsyncModel() {
    return asyncModel;
  }

  public final Model getModel() {
    return model;
  }
}
