package ixledex.editor.ui.screen.asset.browser;

import com.ixledex.animation.Animation;
import com.ixledex.model.AnimationContext;
import com.ixledex.model.Model;
import com.ixledex.model.Motion;
import com.ixledex.model.asset.AsyncMotion;
import com.ixledex.model.util.Biped;
import com.ixledex.opengl.IGLApi;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.renderer.Renderer;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.IVolume;

/**
 * Preview of a motion that loads asynchronously. Each `update` polls the loader until a motion
 * arrives, then builds a model from it with `Biped.motionToModel` and plays its animation. Later
 * updates advance the model and store its progress in `progression`, and `setTime` maps a progress
 * value back to an animation time. Until loading finishes, `render` draws nothing, `getVolume`
 * returns null and `setTime` is ignored.
 */
final class MotionPreview implements IBoundable {
  private final AsyncMotion asyncMotion;
  private Motion motion;
  private Model model;
  private final RenderOptions renderOptions;
  private boolean enabled;
  /**
   * Animation progress written by `update`; it stays 0 while nothing is loaded.
   */
  float progression;
  
  MotionPreview(AsyncMotion asyncMotion) {
    this.asyncMotion = asyncMotion;
    this.renderOptions = new RenderOptions();
    this.renderOptions.setRenderMode(24576);
    this.enabled = true;
  }

  public final boolean isLoaded() {
    if( asyncMotion.get() != null ) {
      return true;
    }
    return false;
  }
  
  public final boolean isFailed() {
    return asyncMotion.isFailed();
  }
  
  public final void update(long dt) {
    
    // Polls until the first non-null motion arrives; after that, the model is built only once.
    if( motion == null ) {
      motion = asyncMotion.get();
      if( motion!=null ) {
        model = Biped.motionToModel(motion);
        Animation anim = motion.animation;
        model.getAnimationContext().setAnimation(anim);
      }
    }
    
    if( motion==null ) {
      progression = 0;
      return;
    }
    
    model.update(dt);
    final AnimationContext context = model.getAnimationContext();
    float time = (float)context.getAnimationContextTime();
    progression = context.getAnimation().getProgression(time);
  }
  
  public final void render(IGLApi gl) {
    if( model==null ) return;
    Renderer.render(gl, model, renderOptions);
  }

  @Override
  public final IVolume getVolume(int worldVolume) {
    if( model==null ) return null;
    return model.getVolume(worldVolume);
  }

  final void setTime(float progress) {
    if( motion==null ) {
      return;
    }
    final AnimationContext context = model.getAnimationContext();
    // Converts the progress to a time through the animation, the reverse of the mapping `update`
    // uses to compute `progression`.
    float time = context.getAnimation().getTime(progress);
    context.setAnimationTime(time);
  }

  public final void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public final boolean isEnabled() {
    return this.enabled;
  }

}
