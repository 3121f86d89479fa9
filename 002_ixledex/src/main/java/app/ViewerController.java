/*
 * Routes the viewer's UI events: setUp wires menu items, keyboard shortcuts, dialog answers and
 * editor-panel callbacks to model actions, viewer settings and the scene tree controller. State
 * then flows back from the settings and the loaded model into the controls through refresh, which
 * updates the helper, clears and reinitializes the editors, rebuilds the tree, syncs the menu and
 * sets the window title. The two radio-button maps are filled while the menu is bound, and
 * updateMenuState reads them to select the button that matches the current render mode and
 * bounding-volume option. setUp has to run once after construction, because it registers every
 * listener and then performs the first refresh and menu sync.
 */
package app;

import ixledex.tool.plugin.ui.PopupType;
import ixledex.tool.plugin.ui.component.browser.Browser;
import ixledex.tool.plugin.ui.widget.PanelToogle;
import ixledex.tool.ui.lighteditor.LightEditor;
import ixledex.tool.ui.mateditor.MaterialEditor;
import ixledex.tool.ui.mesheditor.MeshEditor;
import ixledex.tool.ui.modeleditor.ModelEditor;
import ixledex.tool.ui.texeditor.TextureEditor;
import ixledex.viewer.Viewer;
import ixledex.viewer.ViewerHelper;
import ixledex.viewer.ViewerSettings;
import ixledex.viewer.ui.ViewerMenu;
import ixledex.viewer.ui.ViewerPanels;

import com.ixledex.camera.VolumeManipulator;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.KeyListener;
import com.ixledex.io.log.Log;
import com.ixledex.material.IMaterial;
import com.ixledex.material.MaterialShader;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.util.RenderMode;
import com.ixledex.model.util.Utils;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.texture.Texture;
import com.ixledex.ui.widget.RadioButton;
import com.ixledex.util.Array;
import com.ixledex.util.Tree;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * This class acts as a controller where all UI and new events are managed and routed.
 */
public final class ViewerController implements KeyListener {

    /**
     * Supplies the history, notifier, shader support, window and UI helper that the handlers below
     * use.
     */
    private final SceneContext context;
    private final Viewer viewer;
    /**
     * Renderer whose camera manipulator is fed to the selection updater and used by the
     * move-to-center menu item.
     */
    private final SceneRenderer cameraController;
    private final ModelActions modelActions;
    private final ViewerSettings settings;
    private final ViewerPanels panels;
    private final ModelTreeController sceneController;

    private final ViewerHelper viewerHelper;
    /**
     * Renderer whose camera manipulator is handed to the camera gizmo in refreshViews.
     */
    private final SceneRenderer camera;
    private final Browser browser;
    /**
     * Filled by bindRenderModeButton, one entry per bound mode; updateMenuState looks up the
     * button for the current mode here, and binding a mode twice would overwrite the earlier
     * button.
     */
    private final Map<RenderMode, RadioButton> renderModeButtons = new HashMap<>();
    /**
     * Keyed by the ViewerSettings bounding-volume constants; filled by bindBoundingVolumeButton
     * and read by updateMenuState.
     */
    private final Map<Integer, RadioButton> boundingVolumeButtons = new HashMap<>();

    /**
     * Only stores the collaborators; no listener is attached until setUp runs.
     */
    private ViewerController(SceneContext context,
                             Viewer viewer,
                             SceneRenderer cameraController,
                             ModelActions modelActions,
                             ViewerSettings settings,
                             ViewerPanels panels,
                             ModelTreeController sceneController,
                             ViewerHelper viewerHelper,
                             SceneRenderer camera,
                             Browser browser) {

        this.context = context;
        this.viewer = viewer;
        this.cameraController = cameraController;
        this.modelActions = modelActions;
        this.settings = settings;
        this.panels = panels;
        this.sceneController = sceneController;
        this.viewerHelper = viewerHelper;
        this.camera = camera;
        this.browser = browser;
    }

    /**
     * Wires all callbacks, then runs registerListeners, bindMenu, initPanels, refresh and
     * syncMenuOptions in that order, so the menu state is synced only after the buttons it selects
     * have been bound and recorded in the maps.
     */
    public final void setUp() {
        // Main-frame key events are routed to keyPressed below.
        panels.getMainFrame().addKeyListener(this);

        // The selection updater is given the renderer and the scene view it works with.
        var selectionMatrixUpdater = new SelectionUpdater();
        selectionMatrixUpdater.setRenderer(cameraController);
        selectionMatrixUpdater.setSceneView(panels.getSceneView());

        // Model-editor events are forwarded to this controller's handlers; a node change only
        // refreshes the scene tree nodes.
        panels.getModelEditor().setCallback(new ModelEditor.Callback() {
            @Override
            public void onModelSelected(Model model) {
                ViewerController.this.onModelChanged(model);
            }

            @Override
            public void onMeshSelected(Mesh mesh) {
                ViewerController.this.onMeshChanged(mesh);
            }

            @Override
            public void onNodesChanged() {
                ViewerController.this.onMaterialsChanged();
            }

            @Override
            public void onModelUpdated() {
                // The callback carries no model, so model info is reinitialized from whatever
                // model the viewer currently holds.
                ViewerController.this.panels.getModelInfo().init(ViewerController.this.viewer.getModel());
            }
        });

        panels.getMeshEditor().setCallback(new MeshEditor.Callback() {

            @Override
            public void onMaterialSelected(IMaterial material) {
                ViewerController.this.onMaterialChanged(material);
            }

            @Override
            public void onNodesChanged() {
                ViewerController.this.onMaterialsChanged();
            }

            @Override
            public void onRebuildRequested() {
                // The second argument is null; the action runs on the viewer's current model with
                // the context's history.
                new TreeAction(ViewerController.this.viewer.getModel(), null).run(ViewerController.this.context.getHistory());
            }
        });

        panels.getMaterialEditor().setCallback(new MaterialEditor.Callback() {

            @Override
            public void onMaterialsModified() {
                ViewerController.this.markMaterialsChanged();
            }

            @Override
            public void onShaderEditRequested() {
                // Passing true makes the shader editor open with the loaded model instead of being
                // cleared.
                ViewerController.this.refreshAnimationEditor(true);
            }

            @Override
            public void onShaderApplied(MaterialShader shader, IMaterial material, boolean wireframe) {
                // A new apply object is built for each request, carrying the shader, material and
                // wireframe flag, and applied to the viewer.
                new ShaderMaterialApply(shader, material, wireframe).apply(ViewerController.this.viewer);
            }

            @Override
            public void onMeshSelected(Mesh mesh) {
                ViewerController.this.onMeshChanged(mesh);
            }

            @Override
            public void onRebuildRequested() {
                new TreeAction(ViewerController.this.viewer.getModel(), null).run(ViewerController.this.context.getHistory());
            }
        });

        // The light callback keeps no state of its own: each getter and setter goes straight to
        // the settings object.
        panels.getLightEditor().setCallback(new LightEditor.Callback() {
            @Override
            public void setFollowCamera(boolean value) {
                ViewerController.this.settings.setLightFollowCamera(value);
            }

            @Override
            public void setIntensity(float value) {
                ViewerController.this.settings.setLightIntensity(value);
            }

            @Override
            public void setEnabled(boolean value) {
                ViewerController.this.settings.setLightEnabled(value);
            }

            @Override
            public boolean isFollowCamera() {
                return ViewerController.this.settings.isLightFollowCamera();
            }

            @Override
            public boolean isEnabled() {
                return ViewerController.this.settings.isLightEnabled();
            }

            @Override
            public float getIntensity() {
                return ViewerController.this.settings.getLightIntensity();
            }
        });

        // Answer 0 closes the model, answer 1 closes and then reopens it; any other answer only
        // hides the dialog.
        panels.getQuestionDialog().addQuestionListener(answer -> {
            // The dialog is hidden before acting, so it is gone even if the close or reopen below
            // fails.
            panels.getQuestionDialog().setVisible(false);

            if (answer == 0) {
                modelActions.closeModel();
            } else if (answer == 1) {
                modelActions.closeModel();
                modelActions.reopenModel();
            }
        });

        // Only answer 0 confirms the quit; any other answer just hides the dialog.
        panels.getConfirmDialog().addQuestionListener(answer -> {
            panels.getConfirmDialog().setVisible(false);

            if (answer == 0) {
                modelActions.confirmQuit();
            }
        });

        // Shader editor changes trigger reloadShaders, which refreshes the tree's models and the
        // material editor's shader list.
        panels.getShaderEditor().setCallback(this::reloadShaders);

        // Listen for events in the scene panel
        sceneController.registerListeners();

        // Menu
        bindMenu();

        // GUI components
        initPanels();

        // Update UI
        refresh();

        // Synch menu options
        syncMenuOptions();
    }

    /**
     * Binds the viewer menu with controls. Whenever the viewer state changes the control
     * state must be synchronized with the viewer - see {@link #refresh()}.
     */
    private void bindMenu() {
        // Both maps are emptied first, so after this method they hold only the buttons bound
        // below.
        this.renderModeButtons.clear();
        this.boundingVolumeButtons.clear();

        var menu = panels.getMenu();

        // Each click builds a fresh action object and runs it against the viewer.
        menu.getOpen().addActionListener(e -> new OpenAction(null).run(this.viewer));

        menu.getQuickopen().addActionListener(e -> new QuickOpenAction().run(viewer));

        menu.getSave().addActionListener(e -> new SaveAction(this.viewer.getModel()).run(viewer));

        // The toggle is built from the checkbox state at the moment of the change and applied on
        // the current model.
        menu.getLight().addChangeListener(e -> {
            var operation = new LightToggle(this.viewer.getModel(), menu.getLight().isSelected());
            this.context.getHistory();
            operation.apply();
        });

        // Built and applied the same way as the lighting toggle, from the current two-sided
        // checkbox state.
        menu.getTwosided().addChangeListener(e -> {
            var operation = new TwoSidedToggle(this.viewer.getModel(), menu.getTwosided().isSelected());
            this.context.getHistory();
            operation.apply();
        });

        // Culling flags are written straight onto the model, with true as the second argument; the
        // front-face item below works the same way.
        menu.getCullback().addChangeListener(e -> viewer.getModel().setCullBackFace(menu.getCullback().isSelected(), true));

        menu.getCullfront().addChangeListener(e -> viewer.getModel().setCullFrontFace(menu.getCullfront().isSelected(), true));

        // Clipping is applied to the viewer as a whole, not to the model.
        menu.getClipping().addChangeListener(e -> new ClippingToggle(menu.getClipping().isSelected()).apply(viewer));

        menu.getShowaxis().addChangeListener(e -> this.settings.setShowAxis(menu.getShowaxis().isSelected()));

        // This flag lives in the render options, which updateMenuState reads back to set the
        // checkbox.
        menu.getShowbv().addChangeListener(e -> this.settings.getRenderOptions().setDrawBoundingVolume(menu.getShowbv().isSelected()));

        // Each call records the button under its mode and writes that mode's integer value into
        // the render options whenever the button becomes selected.
        bindRenderModeButton(menu.getSolid(), RenderMode.Solid);
        bindRenderModeButton(menu.getSolidol(), RenderMode.SolidOutlined);
        bindRenderModeButton(menu.getSolidt(), RenderMode.Transparent);
        bindRenderModeButton(menu.getSolidtol(), RenderMode.TransparentOutlined);
        bindRenderModeButton(menu.getSurfacet(), RenderMode.SurfaceTransparent);
        bindRenderModeButton(menu.getSurfacetol(), RenderMode.SurfaceTransparentOutlined);
        bindRenderModeButton(menu.getWire(), RenderMode.Wire);
        bindRenderModeButton(menu.getPoint(), RenderMode.Point);

        bindRenderModeButton(menu.getBv(), RenderMode.SolidBoundingVolume);
        bindRenderModeButton(menu.getBvwire(), RenderMode.WireBoundingVolume);
        bindRenderModeButton(menu.getBvt(), RenderMode.TransparentBoundingVolume);
        bindRenderModeButton(menu.getBvtol(), RenderMode.TransparentBoundingVolumeOutlined);
        bindRenderModeButton(menu.getSolidbvwire(), RenderMode.Solid_WireBoundingVolume);
        bindRenderModeButton(menu.getSolidbvt(), RenderMode.Solid_TransparentBoundingVolume);
        bindRenderModeButton(menu.getSolidbvtol(), RenderMode.Solid_TransparentBoundingVolumeOutlined);

        bindRenderModeButton(menu.getTbn(), RenderMode.TBN);
        bindRenderModeButton(menu.getSolidtbn(), RenderMode.Solid_TBN);
        bindRenderModeButton(menu.getSolidoltbn(), RenderMode.SolidOutlined_TBN);

        // Each radio button stores one bounding-volume constant; updateMenuState later reduces the
        // stored options to one of these four values.
        bindBoundingVolumeButton(menu.getBbox(), ViewerSettings.BOUNDING_BOX);
        bindBoundingVolumeButton(menu.getBsphere(), ViewerSettings.BOUNDING_SPHERE);
        bindBoundingVolumeButton(menu.getBcylinder(), ViewerSettings.BOUNDING_CYLINDER);
        bindBoundingVolumeButton(menu.getBcapsule(), ViewerSettings.BOUNDING_CAPSULE);

        menu.getGpureload().addActionListener(e -> modelActions.reloadGpuResources());

        menu.getShadergen().addActionListener(e -> this.refreshAnimationEditor(true));

        menu.getAnimate().addChangeListener(e -> new AnimationToggle(menu.getAnimate().isSelected()).apply(this.viewer));

        menu.getSkeleton().addChangeListener(e -> this.settings.setShowSkeleton(menu.getSkeleton().isSelected()));

        menu.getJointaxis().addChangeListener(e -> this.settings.setShowJointAxis(menu.getJointaxis().isSelected()));

        menu.getJointnames().addChangeListener(e -> this.settings.setShowJointNames(menu.getJointnames().isSelected()));

        menu.getJointbv().addChangeListener(e -> this.settings.setShowJointBoundingVolume(menu.getJointbv().isSelected()));

        menu.getFrustum().addChangeListener(e -> this.settings.setShowFrustum(menu.getFrustum().isSelected()));

        // Flips the light editor panel between minimized and expanded, and always shows the side
        // panel.
        menu.getLighteditor().addActionListener(e -> {
            var panel = panels.getLightEditorPanel();
            panel.setMinimized(!panel.isMinimized());
            panels.setSidePanelVisible(true);
        });

        // The slider's percent value is stored as the transparent alpha in the render options.
        menu.getAlpha().addChangeListener(e -> this.settings.getRenderOptions().setTransparentAlpha(menu.getAlpha().getPercent()));

        // Flips useDiffuseAlpha per material, so a model with some materials on and some off ends
        // with each inverted; the off and on items below set every material to one value instead.
        menu.getTooglealpha().addActionListener(e -> {
            var materials = (HashSet<MaterialStandard>) (HashSet) Utils.listMaterials(viewer.getModel(), true);
            for (var m : materials) {
                SurfaceStandard sur = m.getSurfaceDefault();
                sur.setUseDiffuseAlpha(!sur.isUseDiffuseAlpha());
            }
        });

        menu.getAlphaoff().addActionListener(e -> Utils.setMaterialsUseDiffuseAlpha(this.viewer.getModel(), false));

        menu.getAlphaon().addActionListener(e -> Utils.setMaterialsUseDiffuseAlpha(this.viewer.getModel(), true));

        // Textures are read again only when at least one map was assigned; with zero assigned
        // nothing is reloaded.
        menu.getTexautoassign().addActionListener(e -> {
            var model = viewer.getModel();
            var numAssigned = TextureEditor.assignTextureAdvancedMaps(model);
            if (numAssigned > 0) {
                model.assets.readTextures(model);
            }
        });

        // The three placement items differ only in the BoxPosition passed; each uses the z-up flag
        // from settings.
        menu.getBvorig().addActionListener(e -> Utils.moveToOrigin(this.viewer.getModel(), Utils.BoxPosition.Origin, this.settings.isZUp()));

        menu.getBvcenter().addActionListener(e -> Utils.moveToOrigin(this.viewer.getModel(), Utils.BoxPosition.Center, this.settings.isZUp()));

        menu.getBvbotcenter().addActionListener(e -> Utils.moveToOrigin(this.viewer.getModel(), Utils.BoxPosition.BottomCenter, this.settings.isZUp()));

        // Each MeshOperation factory builds an operation for the current model that is then run
        // against the viewer.
        menu.getRemoveanim().addActionListener(e -> MeshOperation.removeAnimations(this.viewer.getModel()).run(viewer));

        menu.getBestopti().addActionListener(e -> MeshOperation.optimizeBest(viewer.getModel()).run(viewer));

        menu.getOpti1().addActionListener(e -> MeshOperation.optimizeLevel1(viewer.getModel()).run(viewer));

        menu.getOpti2().addActionListener(e -> MeshOperation.optimizeLevel2(viewer.getModel()).run(viewer));

        menu.getOpti3().addActionListener(e -> MeshOperation.optimizeLevel3(viewer.getModel()).run(viewer));

        // With 0 maps removed nothing is logged and textures are not reloaded; with 3 removed the
        // count is logged and reloadTextures refreshes the tree and the material editor.
        menu.getRmtexnotloaded().addActionListener(e -> {
            var model = viewer.getModel();
            var removed = Utils.removeMapsNotLoaded(model);
            if (removed > 0) {
                Log.println("Num maps removed: " + removed);
                reloadTextures();
            }
        });

        // After removing materials the meshes are refreshed and the material editor is cleared
        // with null, since the material it showed may have been removed.
        menu.getRmunusedmat().addActionListener(e -> {
            var model = viewer.getModel();
            var removed = Utils.removeUnusedMaterials(model);
            if (removed > 0) {
                Log.println("Num materials removed: " + removed);
                sceneController.refreshMeshes();
                onMaterialChanged(null);
            }
        });

        // Same follow-up as above: meshes are refreshed and the material editor is reset whenever
        // at least one material was merged away.
        menu.getMergemat().addActionListener(e -> {
            var model = viewer.getModel();
            var merged = Utils.mergeDuplicatedMaterials(model);
            if (merged > 0) {
                Log.println("Num materails removed: " + merged);
                sceneController.refreshMeshes();
                onMaterialChanged(null);
            }
        });

        // The three items pass 0, 1 and 3 as the compression argument.
        menu.getDestructiveanimcomp1().addActionListener(e -> MeshOperation.compressAnimations(viewer.getModel(), 0).run(viewer));

        menu.getDestructiveanimcomp2().addActionListener(e -> MeshOperation.compressAnimations(viewer.getModel(), 1).run(viewer));

        menu.getDestructiveanimcomp3().addActionListener(e -> MeshOperation.compressAnimations(viewer.getModel(), 3).run(viewer));

        // The new axis is stored first, then the view is reset so it is rebuilt under that
        // setting.
        menu.getZup().addChangeListener(e -> {
            this.settings.setZUp(menu.getZup().isSelected());
            modelActions.resetView();
        });

        menu.getResetview().addActionListener(e -> modelActions.resetView());

        menu.getAdjustview().addActionListener(e -> modelActions.adjustView());

        // Only a VolumeManipulator supports moving to the center; any other manipulator, or none,
        // shows a not-supported popup.
        menu.getMoveviewtocenter().addActionListener(e -> {
            var cam = this.cameraController.getCameraManipulator();
            if (cam != null && cam instanceof VolumeManipulator) {
                ((VolumeManipulator) cam).moveToCenter();
            } else {
                context.getNotifier().show(PopupType.notSupported);
            }
        });

        // Both projection buttons act only when they become selected, so the change event from the
        // button being deselected does not overwrite the choice.
        menu.getPersp().addChangeListener(e -> {
            if (menu.getPersp().isSelected()) {
                settings.setPerspective(true);
            }
        });

        menu.getOrtho().addChangeListener(e -> {
            if (menu.getOrtho().isSelected()) {
                settings.setPerspective(false);
            }
        });

        // The frustum item is enabled regardless of whether a model is loaded.
        menu.getFrustum().setEnabled(true);
    }

    /**
     * Deselecting the previous button also fires a change event; the isSelected check ignores it,
     * so only the newly chosen option is written.
     */
    private void bindBoundingVolumeButton(RadioButton button, int option) {
        boundingVolumeButtons.put(option, button);

        button.addChangeListener(e -> {
            if (button.isSelected()) {
                settings.getRenderOptions().setBoundingVolumeOptions(option);
            }
        });
    }

    /**
     * Like the bounding-volume binding, only the button that becomes selected writes its mode;
     * selecting Wire writes RenderMode.Wire.mode.
     */
    private void bindRenderModeButton(RadioButton button, RenderMode renderMode) {
        renderModeButtons.put(renderMode, button);

        button.addChangeListener(e -> {
            if (button.isSelected()) {
                settings.getRenderOptions().setRenderMode(renderMode.mode);
            }
        });
    }

    /**
     * Every panel gets the shared context, and each editor starts with no model, mesh, material or
     * texture; the light editor is given the lights from settings.
     */
    private void initPanels() {
        panels.getScenePanel().init(context);
        panels.getSceneListDialog().init(viewer);
        panels.getHierarchyPanel().init(context);
        panels.getModelEditorPanel().init(context);
        panels.getMeshEditorPanel().init(context);
        panels.getMaterialEditorPanel().init(context);
        panels.getTextureEditorPanel().init(context);
        panels.getShaderEditorPanel().init(context);
        panels.getLightEditorPanel().init(context);

        panels.getModelEditor().init(context, null, null);
        panels.getMeshEditor().init(context, null, null);
        panels.getMaterialEditor().init(context, null, null);
        panels.getTextureEditor().init(context, null, null);
        // Unlike the other editors, the shader editor receives true as its third argument here.
        panels.getShaderEditor().init(context, null, true);
        panels.getModelInfo().init(null);
        panels.getLightEditor().init(context, this.settings.getLights());
    }

    /**
     * Returns true only when a shortcut matched; performAction runs the same listeners as clicking
     * the menu item, so shortcuts and menu share one code path.
     */
    @Override
    public final boolean keyPressed(KeyEvent e) {
        var ui = context.getUi();

        var menu = panels.getMenu();
        var handled = false;

        var ctrl = e.isControlDown();
        var shift = e.isShiftDown();
        var code = e.getKeyCode();

        switch (code) {
            // Ctrl+Shift+O is quick open, Ctrl+O is open, and O with Shift alone or no modifier
            // falls through with handled left false.
            case 79 -> { // O
                if (ctrl && shift) {
                    ui.performAction(menu.getQuickopen(), e, null);
                    handled = true;
                } else if (ctrl && !shift) {
                    ui.performAction(menu.getOpen(), e, null);
                    handled = true;
                }
            }
            case 83 -> { // S
                if (ctrl && !shift) {
                    ui.performAction(menu.getSave(), e, null);
                    handled = true;
                }
            }
            // Space toggles animation only when neither Ctrl nor Shift is held.
            case 32 -> { // Space
                if (!ctrl && !shift) {
                    ui.performAction(menu.getAnimate(), e, null);
                    handled = true;
                }
            }
            case 70 -> { // F
                if (ctrl && !shift) {
                    ui.performAction(menu.getFrustum(), e, null);
                    handled = true;
                }
            }
            // F2 opens the scene list whatever modifiers are held.
            case 113 -> { // F2
                panels.getSceneListDialog().show();
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Copies options stored in {@link ViewerSettings} to {@link ViewerMenu}.
     */
    private void syncMenuOptions() {
        // The file browser's directory and filter are restored from settings before the menu
        // checkboxes.
        this.browser.setDirectory(this.settings.getBrowserDirectory());
        this.browser.setFilter(this.settings.getBrowserFilter());

        var menu = panels.getMenu();
        menu.getFrustum().setSelected(settings.isShowFrustum());
        menu.getSkeleton().setSelected(settings.isShowSkeleton());
        menu.getJointaxis().setSelected(settings.isShowJointAxis());
        menu.getJointnames().setSelected(settings.isShowJointNames());
        menu.getJointbv().setSelected(settings.isShowJointBoundingVolume());
        menu.getPersp().setSelected(settings.isPerspective());
        // Orthographic is read from its own getter rather than derived from the perspective flag.
        menu.getOrtho().setSelected(settings.isOrthographic());
        // The light editor is reinitialized so it reflects the lights held in settings.
        panels.getLightEditor().init(context, this.settings.getLights());
    }

    /**
     * The camera gizmo is visible only when a model is loaded and the viewport's camera is
     * visible; it is then pointed at the current manipulator before all views repaint.
     */
    public final void refreshViews() {
        panels.getCameraGizmo().setVisible(this.viewer.getModel() != null && this.viewer.getViewport().isCameraVisible());
        panels.getCameraGizmo().setCamera(this.camera.getCameraManipulator());
        panels.repaintViews();
    }

    /**
     * Returns true only when the scene list dialog was open and has just been hidden, so the
     * caller can tell whether anything was closed.
     */
    public final boolean hideDialog() {
        var hideSceneList = false;

        if (panels.getSceneListDialog().isVisible()) {
            panels.getSceneListDialog().hide();
            hideSceneList = true;
        }

        return hideSceneList;
    }

    /**
     * Updates controls state.
     */
    public final void refresh() {
        // The order matters: editors are rebuilt for the current model before the tree, menu state
        // and title are updated from it.
        viewerHelper.update();

        updateEditors();

        sceneController.rebuildTree();

        updateMenuState();

        updateTitle();
    }

    /**
     * Updates the state of editors depending on the current {@link Model} loaded.
     */
    private void updateEditors() {
        // Editors are emptied first, so nothing from a previously loaded model stays visible while
        // the rest is updated.
        clearEditors();

        var model = viewer.getModel();
        var isModelLoaded = model != null;
        // Read once and passed to the shader editor below.
        var isShaderCompilerInitialized = context.getShaderSupport().isInitialized();

        // Any open question or confirm dialog is closed whenever the controls are refreshed.
        panels.getQuestionDialog().setVisible(false);
        panels.getConfirmDialog().setVisible(false);
        panels.getHierarchyPanel().setEnabled(isModelLoaded);
        panels.getModelInfo().init(model);
        panels.getShaderEditorPanel().setEnabled(isModelLoaded);
        panels.getShaderEditor().init(context, model, isShaderCompilerInitialized);
        panels.getToolbar().setEnabled(isModelLoaded);
        panels.getScenePanel().setEnabled(isModelLoaded);

        // With no model the side panel is hidden; with one it is restored to its earlier state.
        if (!isModelLoaded) {
            panels.setSidePanelVisible(false);
        } else {
            panels.restoreSidePanel();
        }

        panels.updateLayout();
    }

    /**
     * Each handler, when given null, disables and minimizes its panel without showing the side
     * panel; refreshAnimationEditor(false) clears the shader editor the same way.
     */
    private void clearEditors() {
        this.onModelChanged(null);

        this.onMeshChanged(null);

        this.onMaterialChanged(null);

        this.onTextureChanged(null);

        this.refreshAnimationEditor(false);

        this.clearMeshEditor();
    }

    /**
     * With no model loaded a fixed default title is used; otherwise the title is the model's name
     * followed by the application name.
     */
    private void updateTitle() {
        var model = viewer.getModel();
        var title = model == null ? "Bonzai Engine Viewer - viewer.example - Sam Carter" : String.format("%s - Bonzai Engine Viewer", model.name);
        context.getWindow().setTitle(title);
    }

    /**
     * Refreshes viewer menu according to the {@link RenderOptions}.
     */
    private void updateMenuState() {
        var model = viewer.getModel();
        var mode = settings.getRenderOptions();

        var hasModel = model != null;
        // The null check comes first so that animation and skeleton queries are never made on a
        // missing model.
        var hasAnimations = hasModel && model.getNumAnimationsRec() > 0;
        var hasSkeleton = hasModel && model.skeleton != null;
        var shaderSupport = context.getShaderSupport();
        var isShaderCompilerInitialized = shaderSupport.isInitialized();
        shaderSupport.update();

        var menu = this.panels.getMenu();

        menu.getDisplaymenu().setEnabled(hasModel);
        menu.getRendermenu().setEnabled(hasModel);
        menu.getViewmenu().setEnabled(hasModel);
        menu.getToolsmenu().setEnabled(hasModel);
        menu.getOptimenu().setEnabled(hasModel);
        menu.getPluginmenu().setEnabled(hasModel);
        menu.getSave().setEnabled(hasModel);
        // Open and quick open stay enabled even with no model, since they are the way to load one.
        menu.getOpen().setEnabled(true);
        menu.getQuickopen().setEnabled(true);

        menu.getGpureload().setEnabled(hasModel);

        // Animation menu
        menu.getAnimmenu().setEnabled(hasAnimations);
        // The animate checkbox is selected whenever the model has any animation, recursively
        // counted.
        menu.getAnimate().setSelected(hasAnimations);
        menu.getSkeleton().setEnabled(hasSkeleton);
        menu.getJointaxis().setEnabled(hasSkeleton);
        menu.getJointnames().setEnabled(hasSkeleton);
        menu.getJointbv().setEnabled(hasSkeleton);

        // Shaders menu
        menu.getShadergen().setEnabled(hasModel && isShaderCompilerInitialized);

        // Display menu
        menu.getShowbv().setSelected(mode.isDrawBoundingVolume());
        menu.getZup().setSelected(this.settings.isZUp());
        menu.getShowaxis().setSelected(this.settings.isShowAxis());
        // The clipping item is hidden entirely when clipping is disabled in SceneContext, and
        // shown selected whenever any clip plane exists.
        menu.getClipping().setVisible(!SceneContext.clippingDisabled);
        menu.getClipping().setSelected(!mode.getClipPlanes().isEmpty());
        // Each of these four checkboxes is false when no model is loaded.
        menu.getCullback().setSelected(hasModel && model.isCullBackFace());
        menu.getCullfront().setSelected(hasModel && model.isCullFrontFace());
        menu.getLight().setSelected(hasModel && Utils.isMaterialsReceiveLighting(model));
        menu.getTwosided().setSelected(hasModel && Utils.isMaterialsTwoSided(model));

        menu.getAlpha().setPercent(mode.getTransparentAlpha());

        // The stored options may combine several bounding-volume bits; they are reduced to one
        // with priority box, sphere, cylinder, capsule. For example, options holding both the box
        // and sphere bits become BOUNDING_BOX alone.
        int boundingVolumeOption = mode.getBoundingVolumeOptions();

        if ((boundingVolumeOption & ViewerSettings.BOUNDING_BOX) == ViewerSettings.BOUNDING_BOX) {
            boundingVolumeOption = ViewerSettings.BOUNDING_BOX;
        } else if ((boundingVolumeOption & ViewerSettings.BOUNDING_SPHERE) == ViewerSettings.BOUNDING_SPHERE) {
            boundingVolumeOption = ViewerSettings.BOUNDING_SPHERE;
        } else if ((boundingVolumeOption & ViewerSettings.BOUNDING_CYLINDER) == ViewerSettings.BOUNDING_CYLINDER) {
            boundingVolumeOption = ViewerSettings.BOUNDING_CYLINDER;
        } else if ((boundingVolumeOption & ViewerSettings.BOUNDING_CAPSULE) == ViewerSettings.BOUNDING_CAPSULE) {
            boundingVolumeOption = ViewerSettings.BOUNDING_CAPSULE;
        }

        // The reduced value is written back so the render options agree with the single radio
        // button selected below.
        mode.setBoundingVolumeOptions(boundingVolumeOption);

        // If none of the four bits was set the value is unchanged, no map entry may match, and
        // then no button is selected.
        var boundingVolumeButton = boundingVolumeButtons.get(boundingVolumeOption);
        if (boundingVolumeButton != null) {
            boundingVolumeButton.setSelected(true);
        }

        // Ignore the flag bits that are not part of the base render mode
        var renderMode = RenderMode.valueOf(mode.getRenderMode()
                & ~0x2000
                & ~0x4000
                & ~0x8000
                & ~0x20000);

        // A value that matches no RenderMode falls back to Solid.
        if (renderMode == null) {
            renderMode = RenderMode.Solid;
        }

        // Modes with no bound button select the Solid button instead.
        renderModeButtons.getOrDefault(renderMode, menu.getSolid()).setSelected(true);
    }

    /**
     * Called from the shader editor's callback; refreshes the tree's models and the material
     * editor's shader list.
     */
    public final void reloadShaders() {
        sceneController.refreshModels();
        panels.getMaterialEditor().updateShaders();
    }

    /**
     * Called after texture maps are removed; refreshes the tree's shaders and the material
     * editor's texture list.
     */
    public final void reloadTextures() {
        sceneController.refreshShaders();
        panels.getMaterialEditor().updateTextures();
    }

    /**
     * Material edits only refresh the meshes in the scene tree.
     */
    public final void markMaterialsChanged() {
        sceneController.refreshMeshes();
    }

    public final void onMaterialsChanged() {
        sceneController.refreshNodes();
    }

    /**
     * Refreshes the tree nodes, then tells the model editor and refreshes model info.
     */
    public final void onLodChanged2() {
        sceneController.refreshNodes();
        panels.getModelEditor().onLodChanged();
        panels.updateModelInfo();
    }

    /**
     * Resets model info to the no-model state.
     */
    private void clearMeshEditor() {
        panels.getModelInfo().init(null);
    }

    /**
     * The model editor also receives the current render options; its panel is enabled and expanded
     * only for a non-null model, and the side panel is shown but never hidden here.
     */
    public final void onModelChanged(Model model) {
        var modelLoaded = model != null;

        this.panels.getModelEditor().init(this.context, model, this.settings.getRenderOptions());

        this.panels.getModelEditorPanel().setEnabled(modelLoaded);
        this.panels.getModelEditorPanel().setMinimized(!modelLoaded);
        if (modelLoaded) {
            this.panels.setSidePanelVisible(true);
        }
    }

    /**
     * Does nothing when the geometry has no parent mesh in the current model.
     */
    public final void selectMeshFromGeometry(GeometryData geo) {
        var mesh = findMesh(geo);
        if (mesh != null) {
            onMeshChanged(mesh);
        }
    }

    /**
     * Looks up the mesh that owns the geometry within the viewer's current model.
     */
    private Mesh findMesh(GeometryData geo) {
        return Utils.getMeshParent(viewer.getModel(), geo);
    }

    /**
     * The mesh editor receives the model that owns the mesh, found in the viewer's model, or null
     * when the mesh is null.
     */
    public final void onMeshChanged(Mesh mesh) {
        var meshLoaded = mesh != null;
        this.panels.getMeshEditor().init(this.context, meshLoaded ? Utils.getModelParent(this.viewer.getModel(), mesh) : null, mesh);
        this.panels.getMeshEditorPanel().setEnabled(meshLoaded);
        this.panels.getMeshEditorPanel().setMinimized(!meshLoaded);
        if (meshLoaded) {
            this.panels.setSidePanelVisible(true);
        }
    }

    /**
     * The material editor always receives the current model, even when the material is null and
     * the panel is being cleared.
     */
    public final void onMaterialChanged(IMaterial material) {
        var model = this.viewer.getModel();
        var materialLoaded = material != null;
        this.panels.getMaterialEditor().init(this.context, model, material);
        this.panels.getMaterialEditorPanel().setEnabled(materialLoaded);
        this.panels.getMaterialEditorPanel().setMinimized(!materialLoaded);
        if (materialLoaded) {
            this.panels.setSidePanelVisible(true);
        }
    }

    /**
     * The texture editor works on the model's assets, which are null when no model is loaded.
     */
    public final void onTextureChanged(Texture texture) {
        var model = this.viewer.getModel();
        var assets = model != null ? model.assets : null;
        var textureLoaded = texture != null;
        this.panels.getTextureEditor().init(this.context, assets, texture);
        this.panels.getTextureEditorPanel().setEnabled(textureLoaded);
        this.panels.getTextureEditorPanel().setMinimized(!textureLoaded);
        if (textureLoaded) {
            this.panels.setSidePanelVisible(true);
        }
    }

    /**
     * With false the model is forced to null, so the shader editor is cleared and its panel
     * disabled and minimized; with true the current model is used, and if none is loaded the
     * result is the same as false.
     */
    private void refreshAnimationEditor(boolean updateShaderSoureCode) {
        var model = updateShaderSoureCode ? this.viewer.getModel() : null;
        var modelLoaded = model != null;

        this.panels.getShaderEditor().init(this.context, model, true);

        this.panels.getShaderEditorPanel().setEnabled(modelLoaded);
        this.panels.getShaderEditorPanel().setMinimized(!modelLoaded);
        if (modelLoaded) {
            this.panels.setSidePanelVisible(true);
        }
    }

    /**
     * Flips the light editor panel between minimized and expanded and shows the side panel, as the
     * light editor menu item does.
     */
    private void toggleFooter() {
        PanelToogle panel = this.panels.getLightEditorPanel();
        panel.setMinimized(!panel.isMinimized());
        this.panels.setSidePanelVisible(true);
    }

    /**
     * The answer is handled by the question listener registered in setUp.
     */
    public final void showQuestionDialog() {
        this.panels.getQuestionDialog().setVisible(true);
    }

    /**
     * Geometry nodes are replaced by their parent mesh before selection; anything else passes
     * through. For example, geometry of mesh A and material M select A and M; geometry with no
     * parent mesh is selected as it is.
     */
    public final void applySelection(Array<Object> nodes) {
        this.sceneController.selectNodes(nodes.stream().map(t -> {
            if (t instanceof GeometryData) {
                // Geometry of a mesh: select its parent mesh instead
                var mesh = findMesh((GeometryData) t);
                if (mesh != null) {
                    return mesh;
                } else {
                    // Could not find the mesh for geometry
                    return t;
                }
            }
            return t;
        }).collect(Collectors.toCollection(Array::new)));
    }

    /**
     * Adding items is handed to the model actions as is.
     */
    public final void addItems(Iterable<Object> items) {
        modelActions.addItems(items);
    }

    /**
     * Passes the given tree to the scene controller's removeNode.
     */
    public final void setTree(Tree<Object> t) {
        this.sceneController.removeNode(t);
    }

    /**
     * Returns the scene controller's currently selected node.
     */
    public final Tree<Object> getTree() {
        return this.sceneController.getSelectedNode();
    }

    /**
     * Returns the number of nodes currently selected in the scene controller.
     */
    public final int getSelectionCount() {
        return this.sceneController.getSelectionCount();
    }
}
