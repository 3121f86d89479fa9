/*
 * Connects a model viewer's window to its state and editors. It attaches the scene manipulator to
 * a 3D overlay on the render panel, sets callbacks on the model, mesh, material and light editors,
 * and binds menu items and key shortcuts to actions on the loaded model, the render settings or
 * the action controller. bindEvents is the entry point: it binds the menu, initialises the panels,
 * then calls refresh and syncMenuState so the widgets match the current model and settings.
 * refresh rebuilds panel, tree, menu and title state from the model held by the viewer state, and
 * the set* methods push one selected object into its editor and panel toggle.
 */
package app;

import ixledex.tool.plugin.ui.DialogAction;
import ixledex.tool.plugin.ui.component.browser.FileBrowserController;
import ixledex.tool.plugin.ui.widget.PanelToogle;
import ixledex.tool.ui.lighteditor.LightEditor;
import ixledex.tool.ui.mateditor.MaterialEditor;
import ixledex.tool.ui.mesheditor.MeshEditor;
import ixledex.tool.ui.modeleditor.ModelEditor;
import ixledex.tool.ui.texeditor.TextureEditor;
import ixledex.viewer.ModelTreeActions;
import ixledex.viewer.ModelViewer;
import ixledex.viewer.ViewerSettings;
import ixledex.viewer.ui.ViewerMenu;
import ixledex.viewer.ui.ViewerPanel;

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
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.util.RenderMode;
import com.ixledex.model.util.Utils;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.texture.Texture;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.RadioButton;
import com.ixledex.util.Array;
import com.ixledex.util.Tree;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Implements KeyListener so the root panel can hand key presses to keyPressed once bindEvents has
 * registered this instance.
 */
public final class ViewerController implements KeyListener {
    private final AppContext session;

    private final ModelViewer viewerState;
    /**
     * Placed in the 3D overlay by bindEvents; the move-to-center menu item also asks it for a
     * volume manipulator.
     */
    private final ViewerSceneRenderer manipulatorHolder;
    private final ModelViewController actionController;
    private final ViewerSettings renderSettings;
    private final ViewerPanel panels;
    /**
     * Most refresh and selection methods of this class delegate to this tree object, so it is the
     * single place where tree nodes are rebuilt or selected.
     */
    private final ModelTreeListener treeModel;
    private final ModelTreeActions resourceLoader;
    /**
     * Supplies the manipulator shown in the camera box by updateViewerPanel.
     */
    private final ViewerSceneRenderer cameraHolder;
    private final FileBrowserController browser;

    /**
     * Filled by bindRenderModeButton while the menu is bound; updateMenu looks up the active
     * render mode here to tick its radio button, falling back to the Solid button when the mode
     * has no entry.
     */
    private final Map<RenderMode, RadioButton> renderModeButtons = new HashMap<RenderMode, RadioButton>();
    /**
     * Keyed by the ViewerSettings volume constants, so updateMenu can tick the button for the
     * option left in the render options after it reduces them to one value.
     */
    private final Map<Integer, RadioButton> boundingVolumeButtons = new HashMap<Integer, RadioButton>();



    /**
     * Must run once after construction and before the window is used. The order of the final calls
     * matters: bindMenu fills the button maps that refresh, through updateMenu, reads, and
     * syncMenuState runs last so the settings-driven check states are applied after refresh has
     * set its own.
     */
    public final void bindEvents() {
        ViewerController dialog = this;
        dialog.panels.getRoot().addKeyListener(dialog);
        // The overlay draws the manipulator on top of the render panel, so manipulator handles
        // appear over the scene.
        Overlay3D overlay = new Overlay3D();
        overlay.addElement(dialog.manipulatorHolder);
        overlay.attach(dialog.panels.getRenderPanel());
        dialog.panels.getModelEditor().setCallback(new ModelEditor.ModelEditorCallback(){

            @Override
            public void onModelSelected(Model model) {
                ViewerController.this.setModel(model);
            }

            @Override
            public void onMeshSelected(Mesh mesh) {
                ViewerController.this.setMesh(mesh);
            }

            @Override
            public void onRefresh() {
                ViewerController.this.refreshScene();
            }

            @Override
            public void onAnimationsChanged() {
                // Uses the model held by the viewer state, not any argument, so the animation
                // slides always show the animations of the loaded root model.
                ViewerController.this.panels.getAnimationSlides().init(ViewerController.this.viewerState.getModel());
            }

});
        dialog.panels.getMeshEditor().setCallback(new MeshEditor.MeshEditorListener(){

            @Override
            public void onMaterialChanged(IMaterial mat) {
                ViewerController.this.setMaterial(mat);
            }

            @Override
            public void onGeometryChanged() {
                ViewerController.this.refreshScene();
            }

            @Override
            public void onTargetsChanged() {
                // Changing targets regenerates the whole current model through GenerateModelTask,
                // run in the session's action context with no second argument.
                new GenerateModelTask(ViewerController.this.viewerState.getModel(), null).run(ViewerController.this.session.getActionContext());
            }
        });
        dialog.panels.getMaterialEditor().setCallback(new MaterialEditor.EditorCallback(){

            @Override
            public void refreshMaterialTree() {
                ViewerController.this.refreshTree();
            }

            @Override
            public void openShaderGenerator() {
                // The shader generator opens as the shader-gen panel; showModelPanel(true)
                // initialises it with the current model and expands its toggle.
                ViewerController.this.showModelPanel(true);
            }

            @Override
            public void openShaderEditor(MaterialShader ms, IMaterial mat, boolean readOnly) {
                new MaterialPreviewCommand(ms, mat, readOnly).applyMaterialPreview(ViewerController.this.viewerState);
            }

            @Override
            public void openMeshDialog(Mesh mesh) {
                ViewerController.this.setMesh(mesh);
            }

            @Override
            public void onMaterialChanged() {
                new GenerateModelTask(ViewerController.this.viewerState.getModel(), null).run(ViewerController.this.session.getActionContext());
            }
        });
        // Maps the light editor's three controls onto render settings: the show flag to shadows,
        // the relative flag to snap-to-grid, and the slider to scale. Each getter reads the same
        // setting back, so the editor always shows the stored value.
        dialog.panels.getLightEditor().setCallback(new LightEditor.LightEditorCallback(){

            @Override
            public void setShowSelected(boolean showSelected) {
                ViewerController.this.renderSettings.setShadowsEnabled(showSelected);
            }

            @Override
            public void setSliderValue(float v) {
                ViewerController.this.renderSettings.setScale(v);
            }

            @Override
            public void setRelativeSelected(boolean relativeSelected) {
                ViewerController.this.renderSettings.setSnapToGrid(relativeSelected);
            }

            @Override
            public boolean isShowSelected() {
                return ViewerController.this.renderSettings.isShadowsEnabled();
            }

            @Override
            public boolean isRelativeSelected() {
                return ViewerController.this.renderSettings.isSnapToGrid();
            }

            @Override
            public float getSliderValue() {
                return ViewerController.this.renderSettings.getScale();
            }
        });
        dialog.panels.getDiffuseAlphaChoice().addQuestionListener(response -> {
            // The choice is hidden first, so any response, including ones not handled below,
            // closes it.
            ViewerController.this.panels.getDiffuseAlphaChoice().setVisible(false);
            // Response 0 turns on diffuse alpha only; response 1 turns on diffuse alpha and then
            // alpha test; other values change nothing.
            if (response == 0) {
                ViewerController.this.actionController.requestDiffuseAlpha();
            } else if (response == 1) {
                ViewerController.this.actionController.requestDiffuseAlpha();
                ViewerController.this.actionController.requestAlphaTest();
            }
        });
        dialog.panels.getCancelDiffuseAlphaChoice().addQuestionListener(response -> {
            ViewerController.this.panels.getCancelDiffuseAlphaChoice().setVisible(false);
            // Only response 0 makes the materials opaque; any other response just dismisses the
            // prompt.
            if (response == 0) {
                ViewerController.this.actionController.requestOpaque();
            }
        });
        // When the shader-gen panel reports a change, updateShaders2 refreshes the shader nodes in
        // the tree and the shader list in the material editor.
        dialog.panels.getShaderGenPanel().setCallback(this::updateShaders2);
        dialog.treeModel.bindMenus();
        dialog.bindMenu();
        dialog.initPanels();
        dialog.refresh();
        dialog.syncMenuState();
    }

    /**
     * Attaches a listener to each menu item. Action listeners run a command once per click, while
     * change listeners copy a check or radio state into settings or the model each time it
     * changes.
     */
    private void bindMenu() {
        // Clearing the maps makes them hold only the buttons registered by this binding.
        this.renderModeButtons.clear();
        this.boundingVolumeButtons.clear();
        ViewerMenu menu = this.panels.getMenu();
        menu.getOpen().addActionListener(event -> {
            new ModelImportWidgetFactory(null).run(ViewerController.this.viewerState);
        });
        menu.getQuickopen().addActionListener(event -> {
            new HudCommand().run(ViewerController.this.viewerState);
        });
        menu.getSave().addActionListener(event -> {
            new ModelExportBoxFactory(ViewerController.this.viewerState.getModel()).run(ViewerController.this.viewerState);
        });
        menu.getLight().addChangeListener(event -> {
            // The action is built from the light item's current check state and applied directly
            // to the loaded model.
            SetReceiveLightAction action = new SetReceiveLightAction(ViewerController.this.viewerState.getModel(), menu.getLight().isSelected());
            ViewerController.this.session.getActionContext();
            action.apply();
        });
        menu.getTwosided().addChangeListener(event -> {
            SetTwoSidedAction action = new SetTwoSidedAction(ViewerController.this.viewerState.getModel(), menu.getTwosided().isSelected());
            ViewerController.this.session.getActionContext();
            action.apply();
        });
        menu.getCullback().addChangeListener(event -> {
            ViewerController.this.viewerState.getModel().setCullBackFace(menu.getCullback().isSelected(), true);
        });
        menu.getCullfront().addChangeListener(event -> {
            ViewerController.this.viewerState.getModel().setCullFrontFace(menu.getCullfront().isSelected(), true);
        });
        menu.getClipping().addChangeListener(event -> {
            // The clipping state is wrapped in a ClipPlaneToggle and applied to the viewer state;
            // updateMenu later reads the check state back from whether any clip planes exist.
            new ClipPlaneToggle(menu.getClipping().isSelected()).applyClipping(ViewerController.this.viewerState);
        });
        menu.getShowaxis().addChangeListener(event -> {
            // This check item drives the smooth-shading setting, which updateMenu reads back into
            // the same item.
            ViewerController.this.renderSettings.setSmoothShading(menu.getShowaxis().isSelected());
        });
        menu.getShowbv().addChangeListener(event -> {
            ViewerController.this.renderSettings.getRenderOptions().setDrawBoundingVolume(menu.getShowbv().isSelected());
        });
        // Each radio button is stored against its RenderMode so updateMenu can find it again from
        // the active mode value.
        this.bindRenderModeButton(menu.getSolid(), RenderMode.Solid);
        this.bindRenderModeButton(menu.getSolidol(), RenderMode.SolidOutlined);
        this.bindRenderModeButton(menu.getSolidt(), RenderMode.Transparent);
        this.bindRenderModeButton(menu.getSolidtol(), RenderMode.TransparentOutlined);
        this.bindRenderModeButton(menu.getSurfacet(), RenderMode.SurfaceTransparent);
        this.bindRenderModeButton(menu.getSurfacetol(), RenderMode.SurfaceTransparentOutlined);
        this.bindRenderModeButton(menu.getWire(), RenderMode.Wire);
        this.bindRenderModeButton(menu.getPoint(), RenderMode.Point);
        this.bindRenderModeButton(menu.getBv(), RenderMode.SolidBoundingVolume);
        this.bindRenderModeButton(menu.getBvwire(), RenderMode.WireBoundingVolume);
        this.bindRenderModeButton(menu.getBvt(), RenderMode.TransparentBoundingVolume);
        this.bindRenderModeButton(menu.getBvtol(), RenderMode.TransparentBoundingVolumeOutlined);
        this.bindRenderModeButton(menu.getSolidbvwire(), RenderMode.Solid_WireBoundingVolume);
        this.bindRenderModeButton(menu.getSolidbvt(), RenderMode.Solid_TransparentBoundingVolume);
        this.bindRenderModeButton(menu.getSolidbvtol(), RenderMode.Solid_TransparentBoundingVolumeOutlined);
        this.bindRenderModeButton(menu.getTbn(), RenderMode.TBN);
        this.bindRenderModeButton(menu.getSolidtbn(), RenderMode.Solid_TBN);
        this.bindRenderModeButton(menu.getSolidoltbn(), RenderMode.SolidOutlined_TBN);
        // The four bounding-volume buttons use the ViewerSettings constants as both map keys and
        // the option value written on selection.
        this.bindBoundingVolumeButton(menu.getBbox(), ViewerSettings.boxVolume);
        this.bindBoundingVolumeButton(menu.getBsphere(), ViewerSettings.sphereVolume);
        this.bindBoundingVolumeButton(menu.getBcylinder(), ViewerSettings.cylinderVolume);
        this.bindBoundingVolumeButton(menu.getBcapsule(), ViewerSettings.capsuleVolume);
        menu.getGpureload().addActionListener(event -> {
            ViewerController.this.actionController.requestContextReload();
        });
        menu.getShadergen().addActionListener(event -> {
            ViewerController.this.showModelPanel(true);
        });
        menu.getAnimate().addChangeListener(event -> {
            new AnimationActiveCommand(menu.getAnimate().isSelected()).applyActive(ViewerController.this.viewerState);
        });
        menu.getSkeleton().addChangeListener(event -> {
            // The skeleton, joint-axis, joint-names, joint-bounding-volume and frustum items write
            // wireframe, normals, grid, skeleton and bounds visibility in that order;
            // syncMenuState reads the same pairs back into the items.
            ViewerController.this.renderSettings.setWireframe(menu.getSkeleton().isSelected());
        });
        menu.getJointaxis().addChangeListener(event -> {
            ViewerController.this.renderSettings.setNormalsVisible(menu.getJointaxis().isSelected());
        });
        menu.getJointnames().addChangeListener(event -> {
            ViewerController.this.renderSettings.setGridVisible(menu.getJointnames().isSelected());
        });
        menu.getJointbv().addChangeListener(event -> {
            ViewerController.this.renderSettings.setSkeletonVisible(menu.getJointbv().isSelected());
        });
        menu.getFrustum().addChangeListener(event -> {
            ViewerController.this.renderSettings.setBoundsVisible(menu.getFrustum().isSelected());
        });
        menu.getLighteditor().addActionListener(event -> {
            ViewerController.this.togglePanel();
        });
        menu.getAlpha().addChangeListener(event -> {
            // The alpha control's percent value becomes the render options' transparent alpha;
            // updateMenu sets the control from that value again.
            ViewerController.this.renderSettings.getRenderOptions().setTransparentAlpha(menu.getAlpha().getPercent());
        });
        menu.getTooglealpha().addActionListener(event -> {
            // Unlike the on and off items below, this flips each material's default-surface
            // diffuse-alpha flag on its own, so materials with mixed flags stay mixed but
            // inverted. The set is viewed as MaterialStandard so each entry's default surface can
            // be read.
            HashSet<MaterialStandard> materials = (HashSet<MaterialStandard>) (HashSet) Utils.listMaterials(ViewerController.this.viewerState.getModel(), true);
            for (MaterialStandard mat : materials) {
                SurfaceStandard sf = mat.getSurfaceDefault();
                sf.setUseDiffuseAlpha(!sf.isUseDiffuseAlpha());
            }
        });
        menu.getAlphaoff().addActionListener(event -> {
            Utils.setMaterialsUseDiffuseAlpha(ViewerController.this.viewerState.getModel(), false);
        });
        menu.getAlphaon().addActionListener(event -> {
            Utils.setMaterialsUseDiffuseAlpha(ViewerController.this.viewerState.getModel(), true);
        });
        menu.getTexautoassign().addActionListener(event -> {
            Model model = ViewerController.this.viewerState.getModel();
            int numAssigned = TextureEditor.assignTextureAdvancedMaps(model);
            // Textures are reread only when at least one map was assigned, so a click that assigns
            // nothing leaves loaded textures alone.
            if (numAssigned > 0) {
                model.assets.readTextures(model);
            }
        });
        menu.getBvorig().addActionListener(event -> {
            // The three move items differ only in the box position passed to moveToOrigin; all
            // three also pass the symmetric setting, which the z-up item below writes.
            Utils.moveToOrigin(ViewerController.this.viewerState.getModel(), Utils.BoxPosition.Origin, ViewerController.this.renderSettings.isSymmetric());
        });
        menu.getBvcenter().addActionListener(event -> {
            Utils.moveToOrigin(ViewerController.this.viewerState.getModel(), Utils.BoxPosition.Center, ViewerController.this.renderSettings.isSymmetric());
        });
        menu.getBvbotcenter().addActionListener(event -> {
            Utils.moveToOrigin(ViewerController.this.viewerState.getModel(), Utils.BoxPosition.BottomCenter, ViewerController.this.renderSettings.isSymmetric());
        });
        menu.getRemoveanim().addActionListener(event -> {
            // Each optimisation item builds a ModelOptimizeCommand from the current model through
            // a different factory and runs it against the viewer state.
            ModelOptimizeCommand.createWithoutAnimation(ViewerController.this.viewerState.getModel()).run(ViewerController.this.viewerState);
        });
        menu.getBestopti().addActionListener(event -> {
            ModelOptimizeCommand.createBestOptimized(ViewerController.this.viewerState.getModel()).run(ViewerController.this.viewerState);
        });
        menu.getOpti1().addActionListener(event -> {
            ModelOptimizeCommand.createCleanup(ViewerController.this.viewerState.getModel()).run(ViewerController.this.viewerState);
        });
        menu.getOpti2().addActionListener(event -> {
            ModelOptimizeCommand.createTransformed(ViewerController.this.viewerState.getModel()).run(ViewerController.this.viewerState);
        });
        menu.getOpti3().addActionListener(event -> {
            ModelOptimizeCommand.createFlattened(ViewerController.this.viewerState.getModel()).run(ViewerController.this.viewerState);
        });
        menu.getRmtexnotloaded().addActionListener(event -> {
            int numMapsRemoved = Utils.removeMapsNotLoaded(ViewerController.this.viewerState.getModel());
            // Logging and the texture refresh happen only when something was removed, so a no-op
            // click leaves the tree and material editor as they were.
            if (numMapsRemoved > 0) {
                Log.println("Num maps removed: " + numMapsRemoved);
                ViewerController.this.updateTextures2();
            }
        });
        menu.getRmunusedmat().addActionListener(event -> {
            int remamterials = Utils.removeUnusedMaterials(ViewerController.this.viewerState.getModel());
            if (remamterials > 0) {
                Log.println("Num materials removed: " + remamterials);
                // After materials are removed or merged, the material nodes are rebuilt and the
                // material editor is cleared, so it is not left showing a material that may have
                // been removed.
                ViewerController.this.treeModel.refreshMaterials();
                ViewerController.this.setMaterial(null);
            }
        });
        menu.getMergemat().addActionListener(event -> {
            int rematerials = Utils.mergeDuplicatedMaterials(ViewerController.this.viewerState.getModel());
            if (rematerials > 0) {
                Log.println("Num materails removed: " + rematerials);
                ViewerController.this.treeModel.refreshMaterials();
                ViewerController.this.setMaterial(null);
            }
        });
        menu.getDestructiveanimcomp1().addActionListener(event -> {
            // The three compression items differ only in the level argument passed to
            // createCompressed.
            ModelOptimizeCommand.createCompressed(ViewerController.this.viewerState.getModel(), 0).run(ViewerController.this.viewerState);
        });
        menu.getDestructiveanimcomp2().addActionListener(event -> {
            ModelOptimizeCommand.createCompressed(ViewerController.this.viewerState.getModel(), 1).run(ViewerController.this.viewerState);
        });
        menu.getDestructiveanimcomp3().addActionListener(event -> {
            ModelOptimizeCommand.createCompressed(ViewerController.this.viewerState.getModel(), 3).run(ViewerController.this.viewerState);
        });
        menu.getZup().addChangeListener(event -> {
            // The z-up item writes the symmetric setting and then resets the view, so the camera
            // is rebuilt for the new setting straight away.
            ViewerController.this.renderSettings.setSymmetric(menu.getZup().isSelected());
            ViewerController.this.actionController.resetView();
        });
        menu.getResetview().addActionListener(event -> {
            ViewerController.this.actionController.resetView();
        });
        menu.getAdjustview().addActionListener(event -> {
            ViewerController.this.actionController.fitView();
        });
        menu.getMoveviewtocenter().addActionListener(event -> {
            VolumeManipulator vm = ViewerController.this.manipulatorHolder.getVolumeManipulator();
            // With no manipulator the user gets the not-supported dialog and the view stays where
            // it is.
            if (vm == null || !(vm instanceof VolumeManipulator)) {
                ViewerController.this.session.getDialogs().show(DialogAction.notSupportedDialog);
                return;
            }
            vm.moveToCenter();
        });
        menu.getPersp().addChangeListener(event -> {
            // Only the item that becomes selected acts: perspective sets hidden to true and
            // orthographic sets it to false. syncMenuState selects perspective from isHidden and
            // orthographic from isVisible.
            if (menu.getPersp().isSelected()) {
                ViewerController.this.renderSettings.setHidden(true);
            }
        });
        menu.getOrtho().addChangeListener(event -> {
            if (menu.getOrtho().isSelected()) {
                ViewerController.this.renderSettings.setHidden(false);
            }
        });
        menu.getFrustum().setEnabled(true);
    }

    /**
     * Records the button for updateMenu and writes the option only when the button becomes
     * selected, so the change event of the button being deselected does not overwrite the new
     * choice.
     */
    private void bindBoundingVolumeButton(final RadioButton button, final int option) {
        this.boundingVolumeButtons.put(option, button);
        button.addChangeListener(event -> {
            if (button.isSelected()) {
                ViewerController.this.renderSettings.getRenderOptions().setBoundingVolumeOptions(option);
            }
        });
    }

    /**
     * Writes the mode's integer value into the render options only on selection, for the same
     * reason as the bounding-volume buttons.
     */
    private void bindRenderModeButton(final RadioButton button, final RenderMode mode) {
        this.renderModeButtons.put(mode, button);
        button.addChangeListener(event -> {
            if (button.isSelected()) {
                ViewerController.this.renderSettings.getRenderOptions().setRenderMode(mode.mode);
            }
        });
    }

    /**
     * Every editor starts with no content (null model and target) and the animation slides with no
     * model; refresh and the set* methods fill them in later. The light editor is the exception
     * and gets the lights list from the settings.
     */
    private void initPanels() {
        this.panels.getExtensiblePanel().init(this.session);
        this.panels.getPrompt().init(this.viewerState);
        this.panels.getModelInfoToggle().init(this.session);
        this.panels.getModelToggle().init(this.session);
        this.panels.getMeshToggle().init(this.session);
        this.panels.getMaterialToggle().init(this.session);
        this.panels.getTextureToggle().init(this.session);
        this.panels.getShaderGenToggle().init(this.session);
        this.panels.getLightEditorToggle().init(this.session);
        this.panels.getModelEditor().init(this.session, null, null);
        this.panels.getMeshEditor().init(this.session, null, null);
        this.panels.getMaterialEditor().init(this.session, null, null);
        this.panels.getTextureEditor().init(this.session, null, null);
        this.panels.getShaderGenPanel().init(this.session, null, true);
        this.panels.getAnimationSlides().init(null);
        this.panels.getLightEditor().init(this.session, this.renderSettings.getLights());
    }

    /**
     * Returns true only when one of the listed key and modifier combinations matched and its menu
     * item or the prompt was triggered; shortcuts run through ui.performAction on the menu items,
     * so they behave as if the item had been used.
     */
    public boolean keyPressed(KeyEvent event) {
        boolean handled = false;
        UI ui = this.session.getUi();
        ViewerMenu menu = this.panels.getMenu();
        boolean ctrlDown = event.isControlDown();
        boolean shiftDown = event.isShiftDown();
        switch (event.getKeyCode()) {
            case 32: {
                // Code 32 with neither Ctrl nor Shift toggles the animate item; with any modifier
                // it is left unhandled.
                if (ctrlDown || shiftDown) break;
                ui.performAction(menu.getAnimate(), event, null);
                handled = true;
                break;
            }
            case 70: {
                // Code 70 needs Ctrl without Shift and triggers the frustum item.
                if (!ctrlDown || shiftDown) break;
                ui.performAction(menu.getFrustum(), event, null);
                handled = true;
                break;
            }
            case 79: {
                // Code 79 is checked with Ctrl and Shift first for quick open; Ctrl alone then
                // gives the normal open, and other combinations fall through unhandled.
                if (ctrlDown && shiftDown) {
                    ui.performAction(menu.getQuickopen(), event, null);
                    handled = true;
                    break;
                }
                if (!ctrlDown || shiftDown) break;
                ui.performAction(menu.getOpen(), event, null);
                handled = true;
                break;
            }
            case 83: {
                // Code 83 with Ctrl and no Shift triggers save, which updateMenu disables while no
                // model is loaded.
                if (!ctrlDown || shiftDown) break;
                ui.performAction(menu.getSave(), event, null);
                handled = true;
                break;
            }
            case 113: {
                // Code 113 shows the prompt whatever modifiers are held.
                this.panels.getPrompt().show();
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Pushes stored settings into the widgets: browser folder and filter, the visibility check
     * items, the projection radio pair, and a fresh light editor initialised with the settings'
     * lights.
     */
    private void syncMenuState() {
        this.browser.setFolder(this.renderSettings.getTitle());
        this.browser.setFileFilterText(this.renderSettings.getFilter());
        ViewerMenu menu = this.panels.getMenu();
        menu.getFrustum().setSelected(this.renderSettings.isBoundsVisible());
        menu.getSkeleton().setSelected(this.renderSettings.isWireframe());
        menu.getJointaxis().setSelected(this.renderSettings.isNormalsVisible());
        menu.getJointnames().setSelected(this.renderSettings.isGridVisible());
        menu.getJointbv().setSelected(this.renderSettings.isSkeletonVisible());
        menu.getPersp().setSelected(this.renderSettings.isHidden());
        menu.getOrtho().setSelected(this.renderSettings.isVisible());
        this.panels.getLightEditor().init(this.session, this.renderSettings.getLights());
    }

    public void updateViewerPanel() {
        // The camera box is visible only when a model is loaded and the viewer options are
        // enabled; its camera always comes from cameraHolder.
        this.panels.getCameraBox().setVisible(this.viewerState.getModel() != null && this.viewerState.getOptions().isEnabled());
        this.panels.getCameraBox().setCamera(this.cameraHolder.getVolumeManipulator());
        this.panels.updateDebugInfo();
    }

    /**
     * Only the prompt is checked, so this returns true just when the prompt was visible and has
     * been hidden.
     */
    public boolean closeOpenPanel() {
        boolean closed = false;
        if (this.panels.getPrompt().isVisible()) {
            this.panels.getPrompt().hide();
            closed = true;
        }
        return closed;
    }

    /**
     * The resource loader is reset before the panels are rebuilt, and the tree state is restored
     * only after updatePanels has cleared every editor selection; menu and title then follow the
     * model now held by the viewer state.
     */
    public void refresh() {
        this.resourceLoader.reset();
        this.updatePanels();
        this.treeModel.restoreTreeState();
        this.updateMenu();
        this.updateTitle();
    }

    /**
     * Clears all four editors plus the shader-gen panel and animation slides, leaving each toggle
     * disabled and minimized.
     */
    private void clearSelection() {
        this.setModel((Model)null);
        this.setMesh((Mesh)null);
        this.setMaterial((IMaterial)null);
        this.setTexture((Texture)null);
        this.showModelPanel(false);
        this.clearModelPanel();
    }

    /**
     * Starts from a cleared selection, then enables the model-dependent toggles and panels from
     * whether a model is loaded. The shader-gen panel is given the renderer's shader support.
     */
    private void updatePanels() {
        this.clearSelection();
        Model model = this.viewerState.getModel();
        boolean hasModel = model != null;
        boolean hasShaderSupport = this.session.getRenderer().isShaderSupported();
        // Both alpha prompts are hidden so a prompt from the previous model never stays open.
        this.panels.getDiffuseAlphaChoice().setVisible(false);
        this.panels.getCancelDiffuseAlphaChoice().setVisible(false);
        this.panels.getModelInfoToggle().setEnabled(hasModel);
        this.panels.getAnimationSlides().init(model);
        this.panels.getShaderGenToggle().setEnabled(hasModel);
        this.panels.getShaderGenPanel().init(this.session, model, hasShaderSupport);
        this.panels.getShowHidePanelButton().setEnabled(hasModel);
        this.panels.getExtensiblePanel().setEnabled(hasModel);
        // With no model the extensible panel is hidden outright; otherwise its visibility is taken
        // from the show/hide button state.
        if (!hasModel) {
            this.panels.setExtensiblePanelVisible(false);
        } else {
            this.panels.syncShowHideButton();
        }
        this.panels.refreshLodChoices();
    }

    private void updateTitle() {
        String title;
        Model model = this.viewerState.getModel();
        // With no model a fixed title is shown; otherwise the model name is formatted in front of
        // the viewer name.
        if (model == null) {
            title = "Bonzai Engine Viewer - viewer.example - Alex Martin";
        } else {
            title = String.format("%s - Bonzai Engine Viewer", model.name);
        }
        this.session.getWindow().setTitle(title);
    }

    /**
     * Recomputes enablement and check states from three facts: whether a model is loaded, whether
     * it or its children have animations (getNumAnimationsRec), and whether it has a skeleton.
     */
    private void updateMenu() {
        Model model = this.viewerState.getModel();
        RenderOptions rodirect = this.renderSettings.getRenderOptions();
        boolean hasModel = model != null;
        boolean hasAnimation = hasModel && model.getNumAnimationsRec() > 0;
        boolean hasSkeleton = hasModel && model.skeleton != null;
        SceneRenderer sr = this.session.getRenderer();
        boolean shaderSupport = sr.isShaderSupported();
        sr.isFixedPipelineSupported();
        ViewerMenu menu = this.panels.getMenu();
        menu.getDisplaymenu().setEnabled(hasModel);
        menu.getRendermenu().setEnabled(hasModel);
        menu.getViewmenu().setEnabled(hasModel);
        menu.getToolsmenu().setEnabled(hasModel);
        menu.getOptimenu().setEnabled(hasModel);
        menu.getPluginmenu().setEnabled(hasModel);
        menu.getSave().setEnabled(hasModel);
        menu.getOpen().setEnabled(true);
        menu.getQuickopen().setEnabled(true);
        menu.getGpureload().setEnabled(hasModel);
        menu.getAnimmenu().setEnabled(hasAnimation);
        // Animate is ticked exactly when the model has animations, so loading an animated model
        // starts with animate on.
        menu.getAnimate().setSelected(hasAnimation);
        menu.getSkeleton().setEnabled(hasSkeleton);
        menu.getJointaxis().setEnabled(hasSkeleton);
        menu.getJointnames().setEnabled(hasSkeleton);
        menu.getJointbv().setEnabled(hasSkeleton);
        menu.getShadergen().setEnabled(hasModel && shaderSupport);
        menu.getShowbv().setSelected(rodirect.isDrawBoundingVolume());
        menu.getZup().setSelected(this.renderSettings.isSymmetric());
        menu.getShowaxis().setSelected(this.renderSettings.isSmoothShading());
        // The clipping item is hidden when clipping is disabled in AppContext, and ticked whenever
        // the render options hold at least one clip plane.
        menu.getClipping().setVisible(!AppContext.clippingDisabled);
        menu.getClipping().setSelected(!rodirect.getClipPlanes().isEmpty());
        menu.getCullback().setSelected(hasModel && model.isCullBackFace());
        menu.getCullfront().setSelected(hasModel && model.isCullFrontFace());
        menu.getLight().setSelected(hasModel && Utils.isMaterialsReceiveLighting(model));
        menu.getTwosided().setSelected(hasModel && Utils.isMaterialsTwoSided(model));
        menu.getAlpha().setPercent(rodirect.getTransparentAlpha());
        int boundingVolume = rodirect.getBoundingVolumeOptions();
        // Reduces the bounding-volume option to one choice: the first constant whose bits are all
        // set wins, checked in the order box, sphere, cylinder, capsule. The reduced value is
        // written back, so settings and the radio group agree. When none match the value is kept
        // as is.
        if ((boundingVolume & ViewerSettings.boxVolume) == ViewerSettings.boxVolume) {
            boundingVolume = ViewerSettings.boxVolume;
        } else if ((boundingVolume & ViewerSettings.sphereVolume) == ViewerSettings.sphereVolume) {
            boundingVolume = ViewerSettings.sphereVolume;
        } else if ((boundingVolume & ViewerSettings.cylinderVolume) == ViewerSettings.cylinderVolume) {
            boundingVolume = ViewerSettings.cylinderVolume;
        } else if ((boundingVolume & ViewerSettings.capsuleVolume) == ViewerSettings.capsuleVolume) {
            boundingVolume = ViewerSettings.capsuleVolume;
        }
        rodirect.setBoundingVolumeOptions(boundingVolume);
        // A value with no matching button leaves the radio group unchanged.
        RadioButton selectedBoundingVolume = this.boundingVolumeButtons.get(boundingVolume);
        if (selectedBoundingVolume != null) {
            selectedBoundingVolume.setSelected(true);
        }
        // strip the flag bits to get the base render mode
        int ordinal = rodirect.getRenderMode();
        // Clears bits 0x2000, 0x4000, 0x8000 and 0x20000. For example a stored value of 0x2005
        // becomes 0x5 before it is looked up as a RenderMode.
        ordinal &= 0xFFFFDFFF;
        ordinal &= 0xFFFFBFFF;
        ordinal &= 0xFFFF7FFF;
        ordinal &= 0xFFFDFFFF;
        RenderMode renderMode = RenderMode.valueOf(ordinal);
        // A value that valueOf cannot map falls back to Solid, so the render-mode radio group
        // always has a selected button.
        if (renderMode == null) {
            renderMode = RenderMode.Solid;
        }
        this.renderModeButtons.getOrDefault(renderMode, menu.getSolid()).setSelected(true);
    }

    public void updateShaders2() {
        this.treeModel.refreshShaders();
        this.panels.getMaterialEditor().updateShaders();
    }

    public void updateTextures2() {
        // After texture maps change, the model nodes are rebuilt and the material editor's texture
        // lists are updated.
        this.treeModel.refreshModels();
        this.panels.getMaterialEditor().updateTextures();
    }

    public void refreshTree() {
        this.treeModel.refreshMaterials();
    }

    public void refreshScene() {
        this.treeModel.refreshMeshes();
    }

    /**
     * A LOD change rebuilds mesh nodes, lets the model editor react, and restarts the info timer
     * so the displayed info is refreshed.
     */
    public void onLodChanged2() {
        this.treeModel.refreshMeshes();
        this.panels.getModelEditor().onLodChanged();
        this.panels.resetInfoTimer();
    }

    private void clearModelPanel() {
        this.panels.getAnimationSlides().init(null);
    }

    /**
     * The model editor always gets the render options together with the model. A null model
     * disables and minimizes the toggle; a non-null one also opens the extensible panel, which is
     * never closed here.
     */
    public void setModel(Model model) {
        boolean hasModel = model != null;
        this.panels.getModelEditor().init(this.session, model, this.renderSettings.getRenderOptions());
        this.panels.getModelToggle().setEnabled(hasModel);
        this.panels.getModelToggle().setMinimized(!hasModel);
        if (hasModel) {
            this.panels.setExtensiblePanelVisible(true);
        }
    }

    public void selectGeometry(GeometryData geometry) {
        Mesh mesh;
        // Geometry with no owning mesh in the loaded model is ignored, so the mesh editor keeps
        // its current selection.
        if ((mesh = this.findMesh(geometry)) != null) {
            this.setMesh(mesh);
        }
    }

    private Mesh findMesh(GeometryData geometry) {
        // Searches the loaded model for the mesh that owns this geometry; callers treat a null
        // result as not found.
        return Utils.getMeshParent(this.viewerState.getModel(), geometry);
    }

    public void setMesh(Mesh mesh) {
        boolean hasMesh = mesh != null;
        // The mesh editor is given the model that owns the mesh, looked up from the loaded root
        // model, rather than always the root; with a null mesh it gets no model.
        Model model = hasMesh ? Utils.getModelParent(this.viewerState.getModel(), mesh) : null;
        this.panels.getMeshEditor().init(this.session, model, mesh);
        this.panels.getMeshToggle().setEnabled(hasMesh);
        this.panels.getMeshToggle().setMinimized(!hasMesh);
        if (hasMesh) {
            this.panels.setExtensiblePanelVisible(true);
        }
    }

    public void setMaterial(IMaterial mat) {
        Model model = this.viewerState.getModel();
        boolean hasMat = mat != null;
        // The material editor is always given the loaded model, even when the material is null, so
        // it is cleared but still bound to the model.
        this.panels.getMaterialEditor().init(this.session, model, mat);
        this.panels.getMaterialToggle().setEnabled(hasMat);
        this.panels.getMaterialToggle().setMinimized(!hasMat);
        if (hasMat) {
            this.panels.setExtensiblePanelVisible(true);
        }
    }

    public void setTexture(Texture texture) {
        Model model = this.viewerState.getModel();
        // The texture editor works on the model's asset manager; with no model it gets null assets
        // as well.
        AssetManager assets = model != null ? model.assets : null;
        boolean hasTex = texture != null;
        this.panels.getTextureEditor().init(this.session, assets, texture);
        this.panels.getTextureToggle().setEnabled(hasTex);
        this.panels.getTextureToggle().setMinimized(!hasTex);
        if (hasTex) {
            this.panels.setExtensiblePanelVisible(true);
        }
    }

    /**
     * With visible false the panel is initialised with no model, which disables and minimizes its
     * toggle; with true it gets the loaded model, and an absent model gives the same result as
     * false.
     */
    private void showModelPanel(boolean visible) {
        Model model = null;
        if (visible) {
            model = this.viewerState.getModel();
        }
        boolean hasModel = model != null;
        this.panels.getShaderGenPanel().init(this.session, model, true);
        this.panels.getShaderGenToggle().setEnabled(hasModel);
        this.panels.getShaderGenToggle().setMinimized(!hasModel);
        if (hasModel) {
            this.panels.setExtensiblePanelVisible(true);
        }
    }

    private void togglePanel() {
        PanelToogle toggle = this.panels.getLightEditorToggle();
        // Flips only the light editor toggle but always opens the extensible panel, so pressing
        // the item while the panel is hidden shows it.
        toggle.setMinimized(!toggle.isMinimized());
        this.panels.setExtensiblePanelVisible(true);
    }

    public void showQuestionDialog() {
        // The prompt hides itself again in its listener set up in bindEvents, once the user
        // answers.
        this.panels.getDiffuseAlphaChoice().setVisible(true);
    }

    public void selectObjects(Array<Object> objects) {
        // Each geometry entry that belongs to a mesh in the loaded model is replaced by that mesh,
        // so tree selection can match mesh nodes; other objects pass through unchanged into a new
        // Array.
        objects = (Array) objects.stream().map(o -> {
            Mesh mesh;
            if (o instanceof GeometryData && (mesh = this.findMesh((GeometryData)o)) != null) {
                return mesh;
            }
            return o;
        }).collect(Collectors.toCollection(Array::new));
        this.treeModel.selectNodes(objects);
    }

    public void addItems(Iterable<Object> targets) {
        this.actionController.setTargets(targets);
    }

    public void setTree(Tree<Object> tree) {
        // Passes the given node to the tree object's removeTreeNode.
        this.treeModel.removeTreeNode(tree);
    }

    public Tree<Object> getTree() {
        // Returns the tree object's currently selected node.
        return this.treeModel.getSelectedNode();
    }

    public int getCount() {
        return this.treeModel.getSelectedCount();
    }

    /**
     * Only stores the collaborators; nothing is bound until bindEvents runs.
     */
    private ViewerController(AppContext session, ModelViewer viewerState, ViewerSceneRenderer manipulatorHolder, ModelViewController actionController, ViewerSettings renderSettings, ViewerPanel panels, ModelTreeListener treeModel, ModelTreeActions resourceLoader, ViewerSceneRenderer cameraHolder, FileBrowserController browser) {
        this.session = session;
        this.viewerState = viewerState;
        this.manipulatorHolder = manipulatorHolder;
        this.actionController = actionController;
        this.renderSettings = renderSettings;
        this.panels = panels;
        this.treeModel = treeModel;
        this.resourceLoader = resourceLoader;
        this.cameraHolder = cameraHolder;
        this.browser = browser;
    }
}
