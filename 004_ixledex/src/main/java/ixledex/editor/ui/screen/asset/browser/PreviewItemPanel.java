/*
 * Base class for one asset tile in the asset browser: a 3D panel with a type label, a name label
 * and a preview drawn through a VolumeManipulatorController. The static create methods pick the
 * subclass from the asset type. The constructor injects the bound fields and builds the labels. It
 * asks the subclass for its popup and widgets, then registers with the renderer and with the
 * editor's manipulators for asset change events. A refresh event for this exact asset sets
 * rebuildPending, and the next update with the asset loaded calls onRebuild, refits the view and
 * refreshes the name label. Until loading finishes, render draws a loading overlay instead of the
 * preview.
 */
package ixledex.editor.ui.screen.asset.browser;

import app.SceneNode;
import app.RetargetInfo;
import app.AppContext;
import app.Translatable;
import app.Strings;
import app.Bound;
import app.LoadingIndicator;
import app.VolumeManipulatorController;
import app.AssetChangeListener.ChangeType;
import app.MaterialAsset2;
import app.MaterialPlatformAsset;
import app.ModelAsset2;
import app.BaseMotionAsset;
import app.TextureAsset;
import app.NamedValue;
import app.NamedPath;

import ixledex.editor.EditorEventDispatcher;
import ixledex.editor.BonzaiEditor;
import ixledex.editor.EditorText;
import ixledex.editor.ui.screen.asset.AssetType;
import ixledex.tool.plugin.ui.loading.LoadingDots;
import ixledex.tool.plugin.ui.widget.Panel3D;

import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.font.Anchor;
import com.ixledex.io.Stream;
import com.ixledex.math.Color4;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.scene.ISceneViewRenderable;
import com.ixledex.scene.SceneView;
import com.ixledex.shader.Shader;
import com.ixledex.spline.Spline;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.MenuPopup;

public abstract class PreviewItemPanel<Asset extends NamedPath> extends Panel3D implements EditorEventDispatcher.UpdateListener, IDestroyable, ISceneViewRenderable {

  @Bound
  AppContext timeSource;

  @Bound
  BonzaiEditor editor;

  protected final VolumeManipulatorController renderer;
  final Asset asset;

  private final Label nameLabel;
  private final Label typeLabel;

  private final LoadingDots loadingIndicator = new LoadingDots();
  private final LoadingIndicator loadingPlaceholder;

  private String basePath;

  private final MenuPopup menuPopup;

  private boolean rebuildPending;
  private boolean refreshPending;
  private boolean selected;

  /**
   * Takes the platform from the editor's active world and keeps the popup menu.
   */
  public static <T extends NamedPath> PreviewItemPanel create(
          BonzaiEditor editor, T object, boolean framed, String basePath) {
    return create(editor, object, framed, basePath, true);
  }

  public static <T extends NamedPath> PreviewItemPanel create(
          BonzaiEditor editor, T object, boolean framed, String basePath, boolean addMenu) {

    final String platform =editor.getActiveWorld().getPlatform().getName();
    return create(editor, object, platform, framed, basePath, addMenu);
  }

  public static <T extends NamedPath> PreviewItemPanel<?> create(
          BonzaiEditor editor, T object, String platform, boolean framed, String basePath, boolean addMenu) {
    // A null base path becomes "/", so toRelativePath always relativizes names for panels made
    // here.
    if (basePath == null) {
      basePath = "/";
    }
    PreviewItemPanel panel;

    final AssetType assetType = AssetType.typeOf(editor, object);
    switch (assetType) {
      case Model:         panel = new PreviewItemModel(editor, (ModelAsset2) object, framed, basePath);  break;
      case MotionAsset:
      case MotionRetarget:panel = new PreviewItemMotion(editor, (BaseMotionAsset) object, framed, basePath); break;
      case Texture:       panel = new PreviewItemTexture(editor, (TextureAsset) object, framed, basePath); break;
      case MaterialGraph: panel = new PreviewItemMaterialGraph(editor, (MaterialAsset2) object, framed, basePath); break;
      case Material:      panel = new PreviewItemMaterial(editor, (MaterialPlatformAsset) object, platform, framed, basePath); break;
      case AnimGraph:     panel = new PreviewItemAnimGraph(editor, (NamedValue<AnimGraph>) object, framed, basePath); break;
      case GameObjectBank:  panel = new PreviewItemGameObject(editor, (SceneNode) object, framed, basePath); break;
      // Game object assets and any type not listed have no preview and throw.
      case GameObject: throw new UnsupportedOperationException();
      default: throw new UnsupportedOperationException();
    }

    // The popup is still created by the constructor and is only detached from the panel here.
    if (!addMenu) {
      panel.setMenuPopup(null);
    }

    return panel;
  }

  PreviewItemPanel(BonzaiEditor editor, Asset asset, boolean framed, String basePath) {
    // Injection must come first because timeSource is passed to the renderer on the next line.
    editor.getApplication().inject(this);
    this.renderer = new VolumeManipulatorController(timeSource);
    this.asset = asset;
    this.basePath = basePath;

    // Starts true so the first update after loading sets the name label even without a rebuild.
    this.refreshPending = true;

    if (framed) {
      final int padding = UI.scale(5);
      setStyle("panelWithBorder-default");
      setInsets(padding, padding, padding, padding);
      setClearDepth(true);
    }

    typeLabel = new Label();
    typeLabel.setLocation(UI.scale(-2), UI.scale(-2));
    typeLabel.setLocationAnchor(Anchor.TopRight);
    typeLabel.setLocationRefAnchor(Anchor.TopRight);
    typeLabel.setFontSize(UI.scale(12));

    nameLabel= new Label();
    nameLabel.setLocation(0,  UI.scale(4));
    nameLabel.setLocationAnchor(Anchor.BotCenter);
    nameLabel.setLocationRefAnchor(Anchor.BotCenter);
    nameLabel.setAutoPack(true);

    final Constraint constraint = getConstraint();
    constraint.fillWidth = true;
    constraint.fillHeight = true;
    constraint.weightX = 1;
    constraint.weightY = 1;

    // createPopup runs before registerWidgets, so subclasses can extend getMenuPopup() there. It
    // runs before the subclass constructor body, so it may rely only on editor and asset.
    menuPopup = createPopup();
    if (menuPopup != null) {
      setMenuPopup(menuPopup);
    }

    loadingIndicator.setCondition(() -> !isLoaded());
    loadingPlaceholder = new LoadingIndicator(false) {
      @Override
      public final boolean isActive() {
        if (!PreviewItemPanel.this.isLoaded()) {
          return true;
        }
        return false;
      }

      @Override
      public final String getLabel() {
        return Strings.loading.getText();
      }
    };

    setAccurateMouseOver(false);

    // registerWidgets and updateForSelected run inside this constructor, before subclass fields
    // are assigned. Subclasses must leave widget fields without initializers and guard uses of
    // state they create later.
    registerWidgets();
    add(typeLabel);
    add(nameLabel);

    updateForSelected();

    renderer.attachListeners(this);
    editor.getManipulators().addUpdateListener(this);
  }

  final void setInfoText (Translatable translatable) {
    typeLabel.setTextObject(translatable);
  }

  protected abstract void registerWidgets ();
  protected abstract boolean isLoaded();
  protected abstract boolean isFailed();
  protected abstract String getPreviewName(Asset assetPath);
  protected abstract void update(long time);
  protected abstract void onRebuild();
  protected abstract MenuPopup createPopup();

  /**
   * updateForSelected runs only when the state actually changes.
   */
  public final void setSelected(boolean selected) {
    if (this.selected != selected) {
      this.selected = selected;
      updateForSelected();
    }
  }

  void updateForSelected() {
    nameLabel.setColor(selected ? Color4.GREEN : Color4.WHITE);
    nameLabel.setStyle(selected ? "labelWithBorder-default" : "label-default");
  }

  public void hideTitle (boolean hidden) {
    nameLabel.setVisible(!hidden);
  }

  @Override
  public void update (UI ui, long time) {
    update(time);
    // Before loading finishes, the label is rewritten on every update so the loading dots animate.
    // Once loaded, it is rewritten only after a rebuild or while refreshPending is set.
    boolean isLabelDirty = true;

    if (isLoaded()) {
      if (rebuildPending) {
        rebuildPending = false;
        onRebuild();
        renderer.requestFit();
        refreshPending = true;
      } else {
        isLabelDirty = refreshPending;
        refreshPending = false;
      }
    }

    if (isLabelDirty) {
      nameLabel.setText(updateProjection());
    }

    if (selected) {
      if (isMouseOver()) {
        ui.isUnderPopupOrDialog(this);
      }
    } else if (menuPopup != null) {
      menuPopup.setVisible(false);
    }

    super.update(ui, time);
  }

  @Override
  public final void render(IGLApi api, SceneView view) {

    // Until loaded, only the loading overlay is drawn and renderPreview is skipped.
    if (!isLoaded()) {
      loadingPlaceholder.update(timeSource.getTimer());
      loadingPlaceholder.renderOverlay(api, view.getViewport(), timeSource.getUi());
      return;
    }


    renderer.updateView(view);
    renderer.renderView(api, view);

    renderPreview(api, view);
  }

  protected void renderPreview(IGLApi api, SceneView view) {
  }


  /**
   * Failure takes priority. A failed asset shows the reimport error; otherwise the text is the
   * loading message with the current dots or, once loaded, the subclass's preview name.
   */
  private String updateProjection() {
    String text;

    if (isFailed()) {
      text = EditorText.errorX.format(EditorText.pleaseReimport);
    } else {
      loadingIndicator.update(timeSource.getTimer().getTimePassedMillis());

      if (isLoaded()) {
        text = getPreviewName(asset);
      } else {
        text = EditorText.buildLoadingWaitX.format(loadingIndicator.getText());
      }
    }
    return text;
  }



  final String toRelativePath(String path) {
    if (basePath == null) {
      return path;
    }

    // The path is made relative to basePath by Stream, and backslashes are turned into forward
    // slashes.
    return new Stream(path)
        .relativize(new Stream(basePath))
        .getPath()
        .replace("\\", "/");
  }

  @Override
  public void onModelUpdate(ModelAsset2 oldModel, ModelAsset2 newModel, ChangeType changeType) {
    // The asset is matched by identity. Only a refresh marks a rebuild, which update performs once
    // the asset is loaded.
    if (oldModel == asset) {
      switch (changeType) {
        case refresh: rebuildPending = true; break;
      }
    }
  }

  @Override
  public void onMotionUpdate(BaseMotionAsset oldMotion, BaseMotionAsset newMotion, ChangeType changeType) {
    // Same rule as onModelUpdate, applied to motion assets.
    if (oldMotion == asset) {
      switch (changeType) {
        case refresh: rebuildPending = true; break;
      }
    }
  }

  @Override
  public void onAnimGraphUpdate(NamedValue<AnimGraph> oldGraph, NamedValue<AnimGraph> newGraph, ChangeType changeType) { }

  @Override
  public void onMaterialGraphUpdate(MaterialAsset2 oldGraph, MaterialAsset2 newGraph, ChangeType changeType) {

  }

  @Override
  public void onMaterialUpdate(MaterialPlatformAsset oldMaterial, MaterialPlatformAsset newMaterial, ChangeType changeType) {

  }

  @Override
  public void onRetargetInfoUpdate(NamedValue<RetargetInfo> oldInfo, NamedValue<RetargetInfo> newInfo, ChangeType changeType) {

  }

  @Override
  public void onTextureUpdate(TextureAsset oldTexture, TextureAsset newTexture, ChangeType changeType) {

  }

  @Override
  public void onShaderUpdate(NamedValue<Shader> oldShader, NamedValue<Shader> newShader, ChangeType changeType) {

  }

  @Override
  public void onSplineUpdate(NamedValue<Spline> oldSpline, NamedValue<Spline> newSpline, ChangeType changeType) {

  }

  @Override
  public void onGameObjectUpdate(SceneNode node, ChangeType changeType) {

  }

  public Asset getAsset() {
    return asset;
  }

  public boolean isSelected() {
    return selected;
  }
}
