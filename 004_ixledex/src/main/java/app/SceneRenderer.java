/*
 * Runs the app's per-frame GL work for a scene view. Each render call runs the frame updater and
 * any queued GL actions, loads pending textures, sets the viewport and clears the buffers. Until
 * the context reports ready, it draws only the loading indicator. After that it registers the UI
 * listeners once, then draws the current module and the plugin UI. init must run before rendering
 * so the clear colour and depth state are set. Context loss and destruction are passed on as
 * posted events.
 */
package app;

import com.ixledex.math.Color4;
import com.ixledex.math.Color4b;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.DisplayCapabilities;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.AsyncGL;
import com.ixledex.opengl.helper.GLAction;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.opengl.helper.LoaderGL;
import com.ixledex.scene.ISceneViewRenderable;
import com.ixledex.scene.SceneView;
import com.ixledex.ui.UI;
import com.ixledex.util.TimerSystem;

public final class SceneRenderer implements IDestroyable, ISceneViewRenderable
{
  private final AppContext context;
  private volatile boolean listenersPending = true;
  private final AsyncGL glQueue = new AsyncGL();
  /**
   * Set only while the module and plugin UI render, and null at other times. It is volatile, so
   * any thread that reads it sees the latest value.
   */
  private volatile IGLApi currentApi;
  
  /**
   * Both flags read true until init queries the GL.
   */
  private boolean shaderSupported = true;
  private boolean fixedPipelineSupported = true;
  
  /**
   * True at start, so the first frame sets the clear colour; requestClear sets it again after a
   * colour change.
   */
  private boolean clearPending = true;
  private final Color4 clearColor = new Color4();

  private final LoadingIndicator loadingIndicator;

  private SceneRenderer(AppContext context)
  {
    this.context = context;
    loadingIndicator = new LoadingIndicator(true)
    {
      @Override
      public final boolean isActive()
      {
        // The indicator shows exactly while the context is not ready, the same test render uses to
        // choose the overlay.
        return SceneRenderer.this.context.isReady() == false;
      }

      @Override
      public final String getLabel()
      {
        return Strings.loading.getText();
      }
    };
  }
  
  public final IGLApi getCurrentApi()
  {
    return currentApi;
  }
  
  
  public final boolean isShaderSupported()
  {
    return shaderSupported;
  }


  public final boolean isFixedPipelineSupported()
  {
    return fixedPipelineSupported;
  }

  
  public final void init(IGLApi api)
  {
    final IGL gl = api.getGL();
    
    final DisplayCapabilities displayCapabilities = api.getSceneTarget().getCapabilities();
    shaderSupported = gl.isSupported(GLApiExt.shader);
    fixedPipelineSupported = gl.isSupported(GLApiExt.fixedPipeline);
    
    // mir wird für transparente displays die Hintergrundfarbe transparent gesetzt:
    if (displayCapabilities == null || displayCapabilities.isOpaque() == true)
    {
      Color4b.DARK_GREY.get(clearColor);
    }
    else
    {
      Color4b.TRANSPARENT.get(clearColor);
    }

    gl.glClearDepth(1.0);
    gl.glDepthFunc(515); // GL_LEQUAL
    gl.glEnable(2929); // GL_DEPTH_TEST
  }
  
  
  public final void setClearColor(Color4 clearColor)
  {
    this.clearColor.set(clearColor);
  }
  
  
  public final void requestClear()
  {
    clearPending = true;
  }
  
  
  @Override
  public void render(IGLApi api, SceneView sv)
  {
    final IGL gl = api.getGL();
    final TimerSystem timer = context.getTimer();
    final UI ui = context.getUi();

    context.getFrameUpdater().update();

    // Queued actions from runInGlContext run here, before textures load and drawing starts, while
    // the GL context is current.
    glQueue.update(api);
    loadPendingTextures(api);

    sv.getView().setViewport(gl);
    if (clearPending == true)
    {
      clearPending = false;
      // The clear colour is GL state, so it only needs setting when it changes; glClear still runs
      // on every frame.
      gl.glClearColor(clearColor.r, clearColor.g, clearColor.b, clearColor.a);
    }
    gl.glClear(16640); // GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT
    
    if (context.isReady() == false) // scene not yet loaded
    {
      loadingIndicator.update(timer);
      loadingIndicator.renderOverlay(api, sv.getViewport(), ui);
      // Nothing else is drawn, and listeners stay unregistered, while loading.
      return;
    }

    // Registered once after loading completes, and again after each context loss.
    if (listenersPending == true)
    {
      listenersPending = false;
      ui.registerListeners(context.getScene().getSceneTarget().getComponent());
    }

    currentApi = api;
    try
    {
      final Module module = context.getCurrentModule();
      if (module != null)
      {
        module.render(api, sv);
      }

      context.getPluginUi().render(api, sv);
    }
    finally
    {
      // The finally block clears currentApi even when a module throws, so the API is not exposed
      // outside the frame.
      currentApi = null;
    }
  }

  private void loadPendingTextures(IGLApi api)
  {
    final AssetManager assets = context.getUi().getAssets();
    if (assets.textures.hasPendingLoading())
    {
      // Texture loading runs through LoaderGL with this frame's API.
      LoaderGL.loadInGLContext(api, assets.textures::load);
    }
  }
  
  public final void updateViewport()
  {
    final SceneView sv = context.getSceneView();
    // The aspect ratio is width over height in float, so 1920 by 1080 gives about 1.78. A height
    // of 0 gives infinity or NaN rather than an exception.
    final float ratio = (float) sv.getViewport().width / sv.getViewport().height;
    sv.getProjection().getPerspective().setRatio(ratio);
  }


  public final void handleContextLost(IGLApi api)
  {
    context.postEvent(new GlApiCarrier(api));
    context.getUi().getAssets().onContextLost();
    // Listeners are registered again on the next ready frame after the context comes back.
    listenersPending = true;
  }
  
  
  @Override
  public void destroy(IGLApi glApi)
  {
    // Cleanup is posted as an event carrying the API rather than done directly.
    context.postEvent(new GlApiHolder(glApi));
  }


  public final void runInGlContext(GLAction action)
  {
    // The action waits until the next render call, where glQueue.update runs it.
    glQueue.runInGLContext(action);
  }

  /**
   * The shader generator of the studio settings, so models loaded by the tools get the generator
   * the user configured.
   */
  public final com.ixledex.shader.ShaderGenerator getShaderGenerator()
  {
    return context.getProjectStore().getShaderGenerator();
  }
}
