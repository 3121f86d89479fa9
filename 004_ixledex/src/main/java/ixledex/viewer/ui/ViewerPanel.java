/*
 * Builds and runs the model viewer's user interface. init loads a widget tree from a UI XML
 * resource, fills the @BindToName fields through bindTo, wires listeners, sets choice colours and
 * translated titles, and only then calls controller.bindEvents. onLangChanged rebuilds the LOD
 * combo box entries and the debug text template, and updateDebugInfo is meant to be called
 * repeatedly: it adds up timer time to refresh the model info text about every five seconds and
 * rewrites the debug label. destroy frees GL resources held by three editors and by the render
 * panel's renderable. The bound fields stay null until init has run, so every widget-touching
 * method needs init first.
 */
package ixledex.viewer.ui;

import app.AppContext;
import app.DefaultLoadable;
import app.LangChangedEvent;
import app.Strings;
import app.Subscribes;
import app.ViewerController;

import ixledex.tool.plugin.ui.component.camera.CameraOrientationComponent;
import ixledex.tool.plugin.ui.WidgetLoader;
import ixledex.tool.plugin.ui.component.model.export.ModelExportPanelHolder;
import ixledex.tool.plugin.ui.loading.ProgressLabel;
import ixledex.tool.plugin.ui.widget.Panel3D;
import ixledex.tool.plugin.ui.widget.PanelExtensible;
import ixledex.tool.plugin.ui.widget.PanelToogle;
import ixledex.tool.ui.animslide.AnimationSlides;
import ixledex.tool.ui.importer.ModelImportPanel;
import ixledex.tool.ui.lighteditor.LightEditor;
import ixledex.tool.ui.mateditor.MaterialEditor;
import ixledex.tool.ui.mesheditor.MeshEditor;
import ixledex.tool.ui.modeleditor.ModelEditor;
import ixledex.tool.ui.shadergen.ShaderGenPanel;
import ixledex.tool.ui.texeditor.TextureEditor;
import ixledex.tool.ui.widget.Choice;
import ixledex.viewer.ModelViewer;
import ixledex.viewer.UiText;
import ixledex.viewer.ViewerSettings;

import com.ixledex.math.Color4;
import com.ixledex.model.Model;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.util.Utils;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.BatchProfile;
import com.ixledex.scene.ISceneViewRenderable;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.ScrollPane;
import com.ixledex.ui.widget.SelectButton;
import com.ixledex.ui.widget.TreeWidget;
import com.ixledex.ui.widget.Widget;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.util.Array;
import com.ixledex.util.TimerSystem;

public final class ViewerPanel implements IDestroyable {

  /**
   * Refresh interval for the model info label; elapsedMillis must go strictly above this value
   * before a refresh happens.
   */
  private static final int INFO_REFRESH_MILLIS = 5000;

  /**
   * The AppContext, which supplies actions, the timer and the menu locale, and is also handed to
   * ModelImportPanel.
   */
  private final AppContext settings;
  /**
   * The ModelViewer, which is the source of the current model and the context used to load the
   * widget tree.
   */
  private final ModelViewer context;
  private final ViewerController controller;
  /**
   * Stored by the constructor and read only by a private getter.
   */
  private final ViewerSettings host;
  private final ModelExportPanelHolder modelExporter;

  /**
   * Created in init, so it is null until init has run.
   */
  private ModelImportPanel modelImporter;

  private Widget root;

  /**
   * Hidden by init when AppContext.hideTree is set.
   */
  @BindToName("viewer-tree")
  private TreeWidget<Object> tree;

  @BindToName("viewer-render")
  private Panel3D renderPanel;

  @BindToName("viewer-loading")
  private ProgressLabel loadingLabel;

  /**
   * A three-slot question about texture alpha; init sets its message, its answers and a colour for
   * each slot.
   */
  @BindToName("viewer-diffusealpha")
  private Choice             diffuseAlphaChoice;
  @BindToName("viewer-cancelDiffuseAlpha")
  private Choice             cancelDiffuseAlphaChoice;
  @BindToName("viewer-lod")
  private ComboBox<Object>   lodComboBox;
  @BindToName("viewer-camerabox")
  private CameraOrientationComponent cameraBox;
  @BindToName("viewer-menu")
  private ViewerMenu         menu;
  @BindToName("viewer-toogleextensible")
  private PanelExtensible    extensiblePanel;

  /**
   * Not bound from the XML; init creates it and gives it its style and text.
   */
  private Label              tooltipLabel;

  @BindToName("viewer-tooglescroll")
  private ScrollPane         scrollPane;
  @BindToName("viewer-showhidepanel")
  private SelectButton       showHidePanelButton;
  @BindToName("viewer-animation")
  private AnimationSlides    animationSlides;

  //Model infos
  @BindToName("viewer-modelinfotoogle")
  private PanelToogle        modelInfoToggle;
  @BindToName("viewer-modelinfo")
  private Label              modelInfoLabel;

  // Model editor
  @BindToName("viewer-modeltoogle")
  private PanelToogle        modelToggle;
  @BindToName("viewer-modeleditor")
  private ModelEditor        modelEditor;

  // Geometry editor
  @BindToName("viewer-meshtoogle")
  private PanelToogle        meshToggle;
  @BindToName("viewer-mesheditor")
  private MeshEditor         meshEditor;

  // Material editor
  @BindToName("viewer-mateditortoogle")
  private PanelToogle        materialToggle;
  @BindToName("viewer-mateditor")
  private MaterialEditor     materialEditor;

  // Texture options
  @BindToName("viewer-texeditortoogle")
  private PanelToogle        textureToggle;
  @BindToName("viewer-texeditor")
  private TextureEditor      textureEditor;

  // Shader generator
  @BindToName("viewer-shadergentoogle")
  private PanelToogle        shaderGenToggle;
  @BindToName("viewer-shadergen")
  private ShaderGenPanel     shaderGenPanel;

  @BindToName("viewer-lighteditortoogle")
  private PanelToogle        lightEditorToggle;
  @BindToName("viewer-lighteditor")
  private LightEditor        lightEditor;

  // Debug
  @BindToName("viewer-debuginfo")
  private Label              debugInfoLabel;

  @BindToName("viewer-prompt")
  private CommandPrompt prompt;

  /**
   * Stays null until onLangChanged runs while the debug label is visible; updateDebugInfo skips
   * the debug text while it is null.
   */
  private String             debugTextFormat;
  /**
   * Milliseconds added up while the model info label is visible; set above the interval to force
   * an early refresh.
   */
  private long               elapsedMillis;

  // Methods

  @Subscribes(eventType = DefaultLoadable.class)
  public final void init () {
    this.modelImporter = new ModelImportPanel(this.settings);
    // The importer starts from the options of a freshly built ModelReaderSettings.
    this.modelImporter.setDefaultOptions(new ModelReaderSettings().options);

    this.root = WidgetLoader.loadWidgetFromPath(this.context, "/ixledex/viewer/ui/viewer.ui.xml");
    // Fills every @BindToName field from the loaded tree; all the lines below dereference those
    // fields, so they must come after this call.
    this.root.bindTo(this);

    // Bind
    this.animationSlides.addChangeListener(e -> this.modelEditor.updateAnimation());

    // Some listeners
    this.loadingLabel.setIsLoading(() -> {
      // The loading label counts as busy while actions are computing; otherwise it is busy while
      // the current model's assets are working, and idle when there is no model.
      if (this.settings.getActions().isComputing()) {
        return true;
      }

      Model model;
      return (model = this.context.getModel()) == null ? false : model.assets.isWorking();
    });

    // Keeps the extensible panel's visibility in step with the button's selected state.
    this.showHidePanelButton.addChangeListener(e -> setExtensiblePanelVisible(this.showHidePanelButton.isSelected()));

    this.meshToggle    .addMinimizeListener(minimized -> {
      if (minimized) {
        // Clears the geometry table whenever the mesh panel is minimized; restoring it does
        // nothing here.
        this.meshEditor.clearGeometryTable();
      }
    });

    // Update values of yes-no panels
    this.diffuseAlphaChoice.setColorOver(0, Color4.GREEN);
    // Colours are indexed by choice slot: slots 0 and 1 (the two alpha answers set below) are
    // green and slot 2 ("no") is red; for the cancel question, yes is green and no is red.
    this.diffuseAlphaChoice.setColorOver(1, Color4.GREEN);
    this.diffuseAlphaChoice.setColorOver(2, Color4.RED);

    this.cancelDiffuseAlphaChoice.setColorOver(0, Color4.GREEN);
    this.cancelDiffuseAlphaChoice.setColorOver(1, Color4.RED);

    this.diffuseAlphaChoice.setMessage(UiText.textureHasAlphaQ);

    this.diffuseAlphaChoice.setChoice(0, UiText.textureHasAlphaC1);
    this.diffuseAlphaChoice.setChoice(1, UiText.textureHasAlphaC2);
    this.diffuseAlphaChoice.setChoice(2, Strings.no);

    this.cancelDiffuseAlphaChoice.setMessage(UiText.textureHasAlphaCancelQ);
    this.cancelDiffuseAlphaChoice.setChoice(0, Strings.yes);
    this.cancelDiffuseAlphaChoice.setChoice(1, Strings.no);

    // Create tooltip
    this.tooltipLabel = new Label();
    // The tooltip is a free-standing label with a bordered style, holding the tree usage hint.
    this.tooltipLabel.setStyle("labelWithBorder-default");
    this.tooltipLabel.setTextObject(UiText.useTreeTooltip);

    // Translation
    this.modelInfoToggle.setTitle(UiText.modelInfo);
    // Panel titles take UiText objects.
    this.modelToggle    .setTitle(UiText.modelEditor);
    this.meshToggle     .setTitle(UiText.meshEditor);
    this.materialToggle .setTitle(UiText.materialEditor);
    this.textureToggle  .setTitle(UiText.textureEditor);
    this.shaderGenToggle.setTitle(UiText.shaderGenerator);
    this.lightEditorToggle.setTitle(UiText.lightEditor);

    // Set options
    if (AppContext.hideTree) {
      // The tree can be hidden by a static AppContext flag, read once here.
      this.tree.setVisible(false);
    }

    if (AppContext.debugMode) {
      // The debug label is shown only in debug mode; its visibility later decides whether
      // onLangChanged builds debugTextFormat.
      this.debugInfoLabel.setVisible(true);
      this.debugInfoLabel.setColor(Color4.LIGHT_GREY);
    }

    // Here other controls are loaded, so we initialize the controller
    this.controller.bindEvents();
  }

  @Override
  public final void destroy (IGLApi gl) {
    // Only these three editors and the renderable are destroyed here; the other bound widgets are
    // not released by this method.
    this.modelEditor   .destroy(gl);
    this.meshEditor    .destroy(gl);
    this.materialEditor.destroy(gl);

    ISceneViewRenderable renderable;
    // The renderable is destroyed only when it also implements IDestroyable.
    if ((renderable = this.renderPanel.getRenderable()) instanceof IDestroyable) {
      ((IDestroyable) renderable).destroy(gl);
    }
  }

  @Subscribes(eventType = LangChangedEvent.class)
  public final void onLangChanged () {
    // Rebuilds the LOD entries. For example, a model with 3 LOD levels gives [auto, lod 0, lod 1,
    // lod 2], a size of 4, so the box is shown; 1 level gives [auto, lod 0], a size of 2, so it is
    // hidden; no model gives an empty list, which is hidden too.
    final Model model  = this.context.getModel();
    final Array<Object> lods;
    {
      lods = new Array<>();
      if (model != null) {
        lods.add(Strings.lodAuto);
        for (int i = 0; i < model.getNumLodLevels(); i++) {
          lods.add(Strings.lodi.format(i));
        }
      }

      this.lodComboBox.setElements(lods);
      this.lodComboBox.setVisible(lods.size() > 2);
    }

    // Force the model info to refresh on the next update
    this.elapsedMillis = 5000 + 1;

    // The template is built only if the debug label is visible at this moment; its three UiText
    // lines must hold placeholders for the seven values that updateDebugInfo passes, in order.
    if (this.debugInfoLabel.isVisibleHerited()) {
      this.debugTextFormat = String.format("%s\n%s\n%s",
          UiText.guiFps,
          UiText.guiGeometry,
          UiText.guiVmMem
      );
    }
  }

  /**
   * Uses the same LOD building and visibility rule as onLangChanged, but leaves the info timer and
   * the debug template alone; refreshLodChoices reaches it.
   */
  private void updateLodElements() {
    Model model = this.context.getModel();
    Array<Object> lods = new Array<>();
    if (model != null) {
      lods.add(Strings.lodAuto);
      for (int i = 0; i < model.getNumLodLevels(); i++) {
        lods.add(Strings.lodi.format(i));
      }
    }

    this.lodComboBox.setElements(lods);
    this.lodComboBox.setVisible(lods.size() > 2);
  }

  public final void setExtensiblePanelVisible(boolean visible) {
    this.extensiblePanel.setVisible(visible);
    // Reads the state back from the panel, so the button matches what the panel really shows.
    this.syncShowHideButton();
  }

  public final void syncShowHideButton() {
    boolean visible = this.extensiblePanel.isVisible();
    this.showHidePanelButton.setSelected(visible);
  }

  /**
   * Advances the animation slides on every call, then refreshes the info and debug labels only if
   * they are visible through their parents.
   */
  public final void updateDebugInfo() {
    final TimerSystem timmer = this.settings.getTimer();

    this.animationSlides.updateTime();

    if (this.modelInfoLabel.isVisibleHerited()) {
      // Time adds up only while the info label is visible, so a hidden panel pauses the count. At
      // 16 ms per call, the 313th call reaches 5008 ms, which is above 5000, so the text refreshes
      // and the count resets to 0.
      this.elapsedMillis += timmer.getTimePassedMillis();
      if (this.elapsedMillis > ViewerPanel.INFO_REFRESH_MILLIS) {
        this.elapsedMillis = 0;
        this.updateModelInfoText();
      }
    }

    if (this.debugInfoLabel.isVisibleHerited() && this.debugTextFormat != null) {
      final Runtime runtime = Runtime.getRuntime();
      final BatchProfile profile = BatchProfile.get();

      // Formats using the menu's locale. Memory is in bytes divided by 1048576 to give MiB; used
      // memory is total minus free. For example, 200 MiB total with 50 MiB free shows 150.
      String newText = String.format(this.settings.getMenu().getLocale(), this.debugTextFormat,
          timmer.getFPS(),
          profile.getPrevNumBatches(),
          profile.getPrevNumIndices(),
          profile.getPrevNumVertices(),
          (runtime.totalMemory() - runtime.freeMemory()) / 1048576f,
          runtime.totalMemory() / 1048576f,
          runtime.maxMemory() / 1048576f
      );

      this.debugInfoLabel.setText(newText);
    }
  }

  /**
   * Puts the counter at 5001, so the next updateDebugInfo call with the info label visible
   * refreshes at once.
   */
  public final void resetInfoTimer() {
    this.elapsedMillis = ViewerPanel.INFO_REFRESH_MILLIS + 1;
  }

  private void updateModelInfoText() {
    // With no model, the empty string clears the label.
    String info = "";
    final Model model;
    if ((model = this.context.getModel()) != null) {
      // Mesh, face and vertex totals use the model's current LOD level. The model count is 1 for
      // the root plus all its descendants, and memory is divided by 1024 and shown with two
      // decimals.
      int lodLevel = model.getLodLevel();
      info = String.format("%s: %s\n%s: %d\n%s: %d\n%s: %d\n%s: %d\n%s: %d\n%s: %d\n%s: %d\n%s: %d\n%s: %.2f ko\n",
          Strings.name    , model.name, 
          UiText.models   , 1 + this.countChildModels(model),
          Strings.lod     , model.getNumLodLevels(),
          Strings.meshes  , Utils.getNumTotalMeshes(model, lodLevel),
          UiText.faces    , Utils.getNumTotalFaces(model, lodLevel),
          UiText.vertices , Utils.getNumTotalVertices(model, lodLevel),
          UiText.joints   , model.skeleton != null ? model.skeleton.getBindPose().getNumJoints() : 0,
          UiText.materials, model.getNumMaterials(),
          UiText.shaders  , model.assets.shaders != null ? model.assets.shaders.size() : 0,
          UiText.memory   , Utils.memoryUsage(model) / 1024f
      );
    }

    this.modelInfoLabel.setText(info);
  }

  /**
   * Counts all descendants recursively: each child adds 1 plus its own count. For example, a root
   * with children A (no children) and B (one child) gives 1 + 2 = 3, so the info text shows 4
   * models.
   */
  private int countChildModels(Model model) {

    int numModels = 0;
    for (Model child: model.getChilds()) {
      // recurse
      numModels += this.countChildModels(child) + 1;
    }

    return numModels;
  }

  // Accessors

  private AppContext getSettings () {
    return this.settings;
  }

  private ModelViewer getContext () {
    return this.context;
  }

  private ViewerController getController () {
    return this.controller;
  }

  private ViewerSettings getHost () {
    return this.host;
  }

  public final ModelExportPanelHolder getModelExporter () {
    return this.modelExporter;
  }

  public final ModelImportPanel getModelImporter () {
    return this.modelImporter;
  }

  /**
   * Alias for getModelExporter.
   */
  public final ModelExportPanelHolder getExportPanel () {
    return this.getModelExporter();
  }

  /**
   * Alias for getModelImporter; it returns null before init.
   */
  public final ModelImportPanel getImportPanel () {
    return this.getModelImporter();
  }

  /**
   * Public way to rebuild the LOD entries after the model changes, without retranslating anything
   * else.
   */
  public final void refreshLodChoices () {
    this.updateLodElements();
  }

  public final Widget getRoot () {
    return this.root;
  }

  public final TreeWidget<Object> getTree () {
    return this.tree;
  }

  /** Same as getTree (the name 002's ModelTreeController uses). */
  public final TreeWidget<Object> getModelTree () {
    return getTree();
  }

  public final Panel3D getRenderPanel () {
    return this.renderPanel;
  }

  private ProgressLabel getLoadingLabel () {
    return this.loadingLabel;
  }

  public final ComboBox<Object> getLodComboBox () {
    return this.lodComboBox;
  }

  public final CameraOrientationComponent getCameraBox () {
    return this.cameraBox;
  }

  public final ViewerMenu getMenu () {
    return this.menu;
  }

  public final PanelExtensible getExtensiblePanel () {
    return this.extensiblePanel;
  }

  private Label getTooltipLabel () {
    return this.tooltipLabel;
  }

  private ScrollPane getScrollPane () {
    return this.scrollPane;
  }

  public final SelectButton getShowHidePanelButton () {
    return this.showHidePanelButton;
  }

  public final AnimationSlides getAnimationSlides() {
    return this.animationSlides;
  }

  public final PanelToogle getModelInfoToggle () {
    return this.modelInfoToggle;
  }

  private Label getModelInfoLabel () {
    return this.modelInfoLabel;
  }

  public final PanelToogle getModelToggle () {
    return this.modelToggle;
  }

  public final ModelEditor getModelEditor () {
    return this.modelEditor;
  }

  public final PanelToogle getMeshToggle () {
    return this.meshToggle;
  }

  public final MeshEditor getMeshEditor () {
    return this.meshEditor;
  }

  public final PanelToogle getMaterialToggle () {
    return this.materialToggle;
  }

  public final MaterialEditor getMaterialEditor () {
    return this.materialEditor;
  }

  public final PanelToogle getTextureToggle () {
    return this.textureToggle;
  }

  public final TextureEditor getTextureEditor () {
    return this.textureEditor;
  }

  public final PanelToogle getShaderGenToggle () {
    return this.shaderGenToggle;
  }

  public final ShaderGenPanel getShaderGenPanel () {
    return this.shaderGenPanel;
  }

  public final PanelToogle getLightEditorToggle () {
    return this.lightEditorToggle;
  }

  public final LightEditor getLightEditor () {
    return this.lightEditor;
  }

  private Label getDebugInfoLabel () {
    return this.debugInfoLabel;
  }

  public final CommandPrompt getPrompt () {
    return this.prompt;
  }

  /**
   * Parameter names differ from the fields they fill: the AppContext named context goes into
   * settings, the ModelViewer named host goes into context, and the ViewerSettings named settings
   * goes into host.
   */
  private ViewerPanel (AppContext context, ModelViewer host, ViewerController controller, ViewerSettings settings, ModelExportPanelHolder modelExporter) {
    this.settings      = context;
    this.context       = host;
    this.controller    = controller;
    this.host          = settings;
    this.modelExporter = modelExporter;
  }

  // Getters

  public final Choice getDiffuseAlphaChoice () {
    // Returns the three-slot alpha question set up in init; it is null before init binds it.
    return this.diffuseAlphaChoice;
  }

  public final Choice getCancelDiffuseAlphaChoice () {
    return this.cancelDiffuseAlphaChoice;
  }
}
