/*
 * Shows a model asset as a live 3D preview in the asset browser. The constructor creates a
 * ModelNode and hands it to the inherited renderer as its volume. It then calls onRebuild, which
 * starts loading the model and rebuilds the animation rows and the LOD list from whatever has
 * loaded. While the item is selected, one row per animated sub-model lets the user pick and scrub
 * an animation, and a combo box picks the LOD level. update advances the node, and renderPreview
 * draws it after the base class has rendered the view.
 */
package ixledex.editor.ui.screen.asset.browser;

import app.ProjectPanels;
import app.Strings;
import app.Bound;
import app.ModelNode;
import app.ModelAsset2;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.ui.screen.asset.popup.ModelPopup;

import com.ixledex.animation.Animation;
import com.ixledex.font.Anchor;
import com.ixledex.math.Color4;
import com.ixledex.model.AnimationContext;
import com.ixledex.model.Model;
import com.ixledex.model.util.Utils;
import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.ISceneViewRenderable;
import com.ixledex.scene.SceneView;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.layout.LinearLayout;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.MenuPopup;
import com.ixledex.ui.widget.Orientation;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Slider;
import com.ixledex.util.Array;

final class PreviewItemModel extends PreviewItemPanel<ModelAsset2> implements ISceneViewRenderable {

  @Bound
  private ProjectPanels modelAnimations;

  @Bound
  private AssetBrowserController previewState;

  /**
   * Assigned only after the base constructor returns, so it is still null while registerWidgets
   * and updateForSelected run from there.
   */
  private final ModelNode modelState;

  /**
   * These widget fields have no initializers, so the values set in registerWidgets during the base
   * constructor are kept.
   */
  private Panel animWidgetPanel;
  private ComboBox<String> lodComboBox;

  public PreviewItemModel(BonzaiEditor editor, ModelAsset2 asset, boolean bordered, String basePath) {
    super(editor, asset, bordered, basePath);
    setInfoText(Strings.model);
    modelState = new ModelNode(editor.getWorldModel().getRenderOptions());
    renderer.setVolume(modelState);
    onRebuild();
  }

  @Override
  protected final void registerWidgets() {
    setRenderable(this);

    animWidgetPanel = new Panel();
    animWidgetPanel.setName("animationsPanel");
    animWidgetPanel.setLocation(10, -10);
    animWidgetPanel.setLocationAnchor(Anchor.TopLeft);
    animWidgetPanel.setLocationRefAnchor(Anchor.TopLeft);
    animWidgetPanel.setLayout(new LinearLayout(Orientation.verticalDown));
    animWidgetPanel.setVisible(false);
    add(animWidgetPanel);

    lodComboBox = new ComboBox<>();
    lodComboBox.setLocation(-5, 5);
    lodComboBox.setLocationAnchor(Anchor.BotRight);
    lodComboBox.setLocationRefAnchor(Anchor.BotRight);
    // The selected index is used directly as the LOD level, so entry 0 selects level 0.
    lodComboBox.addChangeListener(event -> modelState.setLodLevel(lodComboBox.getSelectedIndex()));
    add(lodComboBox);
  }

  @Override
  public final void hideTitle(boolean hidden) {
    super.hideTitle(hidden);
    animWidgetPanel.setVisible(!hidden);
    lodComboBox.setVisible(!hidden);
  }

  @Override
  protected final void updateForSelected() {
    super.updateForSelected();
    animWidgetPanel.setVisible(isSelected());
    updateProjection();
  }

  private void updateProjection() {
    // The combo box appears only when the item is selected, the model has loaded and there are at
    // least two levels; a model with 3 levels shows it, one with 1 does not. isSelected() is
    // tested first and is false during the base constructor, so isLoaded() is not reached while
    // modelState is still null.
    lodComboBox.setVisible(isSelected() && isLoaded() && lodComboBox.getNumElements() > 1);
  }

  @Override
  protected final boolean isLoaded() {
    return modelState.isLoaded();
  }

  @Override
  protected final boolean isFailed() {
    return false;
  }

  @Override
  protected final String getPreviewName(ModelAsset2 modelAsset) {
    return toRelativePath(modelAsset.getName4());
  }

  @Override
  public final void update(long time) {
    // The node gets the real time only while the item is selected; unselected items pass 0.
    modelState.update(isSelected() ? time : 0);
  }

  @Override
  public final void renderPreview(IGLApi api, SceneView view) {
    final ModelAsset2 modelAsset = asset;

    // Motions are forwarded only when the browser has no selection and the asset reports isEmpty2.
    // An empty motion list is skipped.
    if (!previewState.hasSelection() && modelAsset.isEmpty2()) {
      final Array modelMotions = modelAsset.getMotions(false);
      if (!modelMotions.isEmpty()) {
        modelAnimations.addMotions(modelMotions);
      }
    }

    modelState.render(api);
  }

  @Override
  public final void destroy(IGLApi api) {
    animWidgetPanel.removeAll();
    renderer.destroy(api);
    modelState.destroy(api);
  }

  @Override
  protected final void onRebuild() {
    // Loading is asynchronous, so the widgets built right after may see an unloaded model. The
    // base class calls onRebuild again after a refresh event, once the model is loaded.
    modelState.load(asset.getAsyncModel());
    clearAnimWidgets();
    rebuildAnimWidgets();
    updateLodLevels();
  }

  @Override
  protected final MenuPopup createPopup() {
    final ModelPopup popup = new ModelPopup();
    popup.init(editor, asset);
    popup.setShowPreview(false);
    return popup;
  }

  private void clearAnimWidgets() {
    animWidgetPanel.removeAll();
  }

  private void rebuildAnimWidgets() {
    animWidgetPanel.removeAll();
    animWidgetPanel.setSize(250, 0);

    // Sub-models are filtered first because the number of animated ones decides whether rows are
    // labelled by name.
    final Array<Model> animatedModels = new Array<>(3);
    for (Model model : Utils.listModels(modelState.getModel())) {
      if (model.getNumAnimations() > 0) {
        animatedModels.add(model);
      }
    }

    for (Model model : animatedModels) {
      // A name is passed only when several sub-models are animated. Animated "body" and "head"
      // give the labels "body:" and "head:", while a single animated model is labelled "Anim:".
      AnimWidget animWidget = new AnimWidget(model, animatedModels.size() > 1 ? model.name : null);
      Constraint constraint = animWidget.getConstraint();
      constraint.fillWidth = true;
      constraint.fillHeight = true;
      constraint.weightX = 1;
      animWidgetPanel.add(animWidget);
    }
  }

  private void updateLodLevels() {
    // Without a loaded model the count is 0 and the list is emptied. Otherwise the first child's
    // LOD count gives one entry per level, numbered from 0.
    int numLodLevels = !isLoaded() ? 0 : modelState.getModel().getChilds().get(0).getNumLodLevels();
    Array<String> lodElems = new Array<>();
    for (int i=0; i<numLodLevels; i++) {
      lodElems.add(Strings.lodi.format(i));
    }
    lodComboBox.setElements(lodElems);
    updateProjection();
  }

  /**
   * One grid row per animated model, holding a label and an animation combo box, plus a progress
   * slider when the current animation has a positive length.
   */
  class AnimWidget extends Panel {
    private Label label;
    private ComboBox<Animation> animationCombo;
    final Slider progressSlider;

    AnimWidget(Model model, String labelText) {
      final Animation[] animations = Utils.getAnimations(model);
      label = new Label();
      label.setText(labelText != null ? model.name + ":" : "Anim:");
      label.setColor(Color4.WHITE);
      Constraint constraint = label.getConstraint();
      constraint.gridX = 0;
      constraint.gridY = 0;
      constraint.anchor = Anchor.Center;
      add(label);

      animationCombo = new ComboBox<>();
      animationCombo.setColor(Color4.WHITE);
      animationCombo.setColorOver(Color4.GREEN);
      animationCombo.setElements(animations);
      animationCombo.addChangeListener(event -> {
        Animation anim = animationCombo.getSelectedElement();
        model.getAnimationContext().setAnimation(anim);
      });
      constraint = animationCombo.getConstraint();
      constraint.gridX = 1;
      constraint.gridY = 0;
      constraint.fillWidth = true;
      constraint.fillHeight = true;
      constraint.weightX = 1;
      constraint.anchor = Anchor.Center;
      add(animationCombo);

      final Animation animation = model.getAnimationContext().getAnimation();
      // Zero-length animations get no slider, and progressSlider stays null.
      if (animation.end > animation.start) {
        progressSlider = new Slider() {
          @Override
          public void update (UI ui, long time) {
            AnimationContext animContext = model.getAnimationContext();
            final float time1 = (float)animContext.getAnimationContextTime();
            final Animation anim = animContext.getAnimation();
            progressSlider.setPercent(anim.getProgression(time1));
            super.update(ui, time);
          }
        };
        progressSlider.setLockOnAdjusting(true);
        progressSlider.setSize(0, 16);
        progressSlider.addChangeListener(event -> {
          // Seeking happens only while the user adjusts the slider. The percent is turned back
          // into an animation time and written to the context.
          if (progressSlider.isValueAdjusting()) {
            AnimationContext animContext = model.getAnimationContext();
            final float time = animContext.getAnimation().getTime(progressSlider.getPercent());
            animContext.setAnimationTime(time);
          }
        });
        constraint = progressSlider.getConstraint();
        constraint.gridX = 1;
        constraint.gridY = -1;
        constraint.fillWidth = true;
        constraint.fillHeight = true;
        constraint.weightX = 1;
        add(progressSlider);
      } else {
        progressSlider = null;
      }

      setLayout(new GridLayout());
    }
  }
}
