/*
 * Previews a motion asset, base or retargeted, through a MotionPreview that the inherited renderer
 * draws as its volume. A slider across the top mirrors playback progress on each render and seeks
 * when dragged. Releasing the space key queues a play/pause toggle, which the next renderPreview
 * applies after drawing. onRebuild replaces the MotionPreview; the constructor runs it, and the
 * base class runs it again after a refresh.
 */
package ixledex.editor.ui.screen.asset.browser;

import app.Strings;
import app.BaseMotionAsset;
import app.RetargetedMotionAsset;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.EditorText;
import ixledex.editor.ui.screen.asset.popup.MotionPopup;

import com.ixledex.font.Anchor;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.ISceneViewRenderable;
import com.ixledex.scene.SceneView;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.MenuPopup;
import com.ixledex.ui.widget.Slider;

final class PreviewItemMotion extends PreviewItemPanel<BaseMotionAsset> implements ISceneViewRenderable {

  private static final String sliderName = "objectview-slider";

  /**
   * Null until the constructor's onRebuild call, so nothing reached from the base constructor may
   * use it.
   */
  private MotionPreview motionState;
  private Slider playbackSlider;
  private boolean pendingPlayToggle;

  public PreviewItemMotion(BonzaiEditor editor, BaseMotionAsset motion, boolean bordered, String basePath) {
    super(editor, motion, bordered, basePath);

    if (motion instanceof RetargetedMotionAsset) {
      setInfoText(Strings.motionRetarget);
    } else {
      setInfoText(Strings.motion);
    }

    onRebuild();
  }

  @Override
  protected final void registerWidgets() {
    setRenderable(this);

    playbackSlider = new Slider() {
      @Override
      public void update(UI ui, long time) {
        // Resized on every UI update to the panel's on-screen width minus 40 and a height of 20,
        // so it follows the panel.
        setSize(PreviewItemMotion.this.getWidthOnScreen() - 40, 20);
        super.update(ui, time);
      }
    };
    playbackSlider.setName(sliderName);
    playbackSlider.setLockOnAdjusting(true);
    playbackSlider.setLocation(0, -10);
    playbackSlider.setLocationAnchor(Anchor.TopCenter);
    playbackSlider.setLocationRefAnchor(Anchor.TopCenter);
    playbackSlider.addChangeListener(event -> {
      // Only user drags seek, and the percent is handed to setTime unchanged.
      if (playbackSlider.isValueAdjusting()) {
        final float progression = playbackSlider.getPercent();
        motionState.setTime(progression);
      }
    });
    add(playbackSlider);
  }

  @Override
  protected final void updateForSelected() {
    super.updateForSelected();
    playbackSlider.setVisible(isSelected());
  }

  @Override
  protected final boolean isLoaded() {
    return motionState.isLoaded();
  }

  @Override
  protected final boolean isFailed() {
    return motionState.isFailed();
  }

  @Override
  protected final String getPreviewName(BaseMotionAsset motion) {
    String title = toRelativePath(motion.getName4());
    // A disabled preview gets its title wrapped in the paused text.
    if (!motionState.isEnabled()) {
      title = EditorText.paused.format(title);
    }
    return title;
  }

  @Override
  public final void update(long time) {
    motionState.update(isSelected() ? time : 0);
  }

  @Override
  public final void renderPreview(IGLApi api, SceneView view) {
    motionState.render(api);

    // The toggle requested by the key handler is applied here, after rendering. The flag is
    // cleared so one key release toggles only once.
    if (pendingPlayToggle) {
      pendingPlayToggle = false;
      motionState.setEnabled(!motionState.isEnabled());
    }

    playbackSlider.setPercent(motionState.progression);
  }

  @Override
  public final void destroy(IGLApi api) {
    renderer.destroy(api);
  }

  @Override
  protected final void onRebuild() {
    motionState = new MotionPreview(asset.getAsyncMotion());
    renderer.setVolume(motionState);
  }

  @Override
  protected final MenuPopup createPopup() {
    final MotionPopup popup = new MotionPopup();
    popup.init(editor, asset);
    popup.setShowPreview(false);
    return popup;
  }

  @Override
  protected final boolean onKeyReleased(UI ui, KeyEvent event) {
    boolean result = super.onKeyReleased(ui, event);
    switch (event.getKeyCode()) {
      // Key code 32 is the space bar. The event is reported as handled whatever the base class
      // returned.
      case 32: { // space toggles playback
        pendingPlayToggle =  result = true;
      } break;
    }
    return result;
  }
}
