/*
 * Removes material shaders from a model tree on the GL side, then frees shaders that nothing
 * refers to any more. perform first clears matching surface shaders through clearShaderRecursive,
 * then has the materials and the shader assets destroy unreferenced ones. The clearing has to come
 * first, or the shaders would still count as used. The callback, if one was given, receives true
 * afterwards.
 */
package app;

import com.ixledex.material.MaterialShader;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.model.Model;
import com.ixledex.opengl.IGLApi;

public final class ClearModelShadersTask extends GlAction {
  private final Model model;
  private final MaterialShader shader;
  private final ValidCallback<Boolean> callback;

  @Override
  protected void perform(IGLApi iGLApi, ContextAware owner) {
    ClearModelShadersTask.clearShaderRecursive(this.model, this.shader);
    this.model.assets.materials.destroyUnreferencedShader();
    this.model.assets.shaders.destroyUnreferenced(iGLApi);
    if (this.callback != null) this.callback.onValid(true);
  }

  /**
   * Clears every default-surface shader in the tree without destroying anything, so it needs no GL
   * access.
   */
  public static void clearShaders(Model model) {
    ClearModelShadersTask.clearShaderRecursive(model, null);
  }

  private static void clearShaderRecursive(Model model, MaterialShader shader) {
    for (int i = 0; i < model.getNumMaterials(); ++i) {
      SurfaceStandard surface = model.getMaterial(i).getSurfaceDefault();
      // A null shader clears every default surface. Otherwise only surfaces that hold that exact
      // instance are cleared: with shader S, a surface using S is cleared while a surface using T
      // keeps T.
      if (shader == null || surface.getShader() == shader) surface.setShader(null);
    }
    for (Model child : model.getChilds()) {
      ClearModelShadersTask.clearShaderRecursive(child, shader);
    }
  }

  public ClearModelShadersTask(Model model, ValidCallback<Boolean> callback) {
    this.model = model;
    this.shader = null;
    this.callback = callback;
  }

  public ClearModelShadersTask(Model model, MaterialShader shader, ValidCallback<Boolean> callback) {
    this.model = model;
    this.shader = shader;
    this.callback = callback;
  }
}
