/*
 * A scene that owns the app's context, created with the scene itself. reshape, context loss and
 * init first run the base scene behaviour and then pass to the context's renderer. init also
 * installs that renderer as the scene view's renderable, so drawing starts only after init.
 */
package app;

import com.ixledex.camera.Viewport;
import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.ISceneTarget;
import com.ixledex.scene.Scene;

public class UiScene extends Scene
{
  private final AppContext context;

  public UiScene(ISceneTarget sceneTarget)
  {
    super(sceneTarget);
    context = new AppContext(this);
  }


  @Override
  public void reshape(IGLApi api, Viewport viewport)
  {
    super.reshape(api, viewport);
    // The projection's aspect ratio is updated after the base class has applied the new viewport.
    context.getRenderer().updateViewport();
  }

  
  @Override
  public void onContextLost(IGLApi api)
  {
    super.onContextLost(api);
    context.getRenderer().handleContextLost(api);
  }
  

  @Override
  public void init(IGLApi api)
  {
    super.init(api);
    
    final SceneRenderer scene = context.getRenderer();
    scene.init(api);
    getSceneView().setRenderable(scene);
  }


  public final AppContext getUi()
  {
    return context;
  }
}
