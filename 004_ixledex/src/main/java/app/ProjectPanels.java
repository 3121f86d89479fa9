/*
 * Coordinates the editor's full-screen tools and the inspector for the open project. Most public
 * methods load or configure one screen, such as the asset browser, retarget mapper or material
 * graph editor, then queue it on the shared ScreenStack. The inspect methods fill one editor of
 * the inspector panel and bring the inspector forward. As a project-state listener it clears
 * inspectors and history when the level, the assets or the project change, and re-queues the
 * inspector when a project opens.
 */
package app;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.EditorEventDispatcher;
import ixledex.editor.Project;
import ixledex.editor.gl.level.LevelsPanel;
import ixledex.editor.gl.versioning.history.HistoryPanel;
import ixledex.editor.gl.versioning.user.UserPanel;
import ixledex.editor.ui.screen.animation.AnimGraphScreen;
import ixledex.editor.ui.screen.asset.AssetsPanel;
import ixledex.editor.ui.screen.asset.browser.AssetBrowserController;
import ixledex.editor.ui.screen.asset.material.MaterialPanel;
import ixledex.editor.ui.screen.asset.model.ModelOptionsPanel;
import ixledex.editor.ui.screen.asset.motion.MotionOptionsPanel;
import ixledex.editor.ui.screen.asset.spline.SplineEditor;
import ixledex.editor.ui.screen.asset.texture.ImportRequest;
import ixledex.editor.ui.screen.asset.texture.TextureEditor;
import ixledex.editor.ui.screen.asset.texture.TextureImportController;
import ixledex.editor.ui.screen.editor.EditorScreen;
import ixledex.editor.ui.screen.editor.InspectorPanel;
import ixledex.editor.ui.screen.material.MaterialGraphScreen;
import ixledex.editor.ui.screen.model.collision.CollisionScreen;
import ixledex.editor.ui.screen.model.material.ModelMaterialScreen;
import ixledex.editor.ui.screen.motion.retargermapper.MotionRetargetScreen;
import ixledex.editor.ui.screen.motion.retargetpreview.MotionRetargetPreviewScreen;

import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.io.Stream;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.spline.ControlPoint;
import com.ixledex.spline.Spline;
import com.ixledex.util.Array;

public final class ProjectPanels implements EditorEventDispatcher.ProjectStateListener, IDestroyable {

    private final BonzaiEditor editor;
    private final ScreenStack selectionManager;
    private final AnimGraphScreen animationPanel;
    private final AssetBrowserController assetsBrowser;
    private final EditorScreen inspector;
    private final MaterialGraphScreen materialEditor;
    private final CollisionScreen collisionEditor;
    private final FbxImportPlugin modelSettingsPanel;
    private final ModelMaterialScreen modelMaterialPanel;
    private final MotionRetargetScreen retargetMapperPanel;
    private final MotionRetargetPreviewScreen retargetPreview;
    private final TextureImportController textureBrowser;

    @PostConstruct
    private void registerListener() {
        // Registering in the @PostConstruct method means events reach the instance only after
        // every screen field has been set by the constructor.
        editor.getEventDispatcher().addListener(this);
        applySelection();
    }

    public final void applySelection() {
        selectionManager.queueScreen(inspector);
    }

    @Override
    public final void destroy(IGLApi gl) {
        // The inspector is queued first, then the eight screens are destroyed in this order.
        applySelection();
        retargetMapperPanel.destroy(gl);
        retargetPreview.destroy(gl);
        animationPanel.destroy(gl);
        materialEditor.destroy(gl);
        modelMaterialPanel.destroy(gl);
        collisionEditor.destroy(gl);
        assetsBrowser.destroy(gl);
        inspector.destroy(gl);
    }

    @Override
    public final void onProjectStateChanged(EditorEventDispatcher.ProjectState state) {
        // Only these five states have cases. Any other state, such as GameObjectComponents sent by
        // the component registry, falls through the switch and is ignored.
        switch (state) {
            case Level:
                // A level change resets the editor history, then passes null to inspectGameObject.
                // That empties the game object editor and hides its inspector kind without
                // changing panel visibility.
                editor.getHistory().reset();
                inspectGameObject((SceneNode) null, false);
                break;
            case Assets:
                // Null for each asset kind clears every asset editor, and inspectTexture gets -1
                // so no tab is chosen.
                inspectModel((ModelAsset2) null, false);
                inspectMotion((BaseMotionAsset) null, false);
                inspectMaterial((MaterialPlatformAsset) null, false);
                inspectTexture(null, -1, false);
                inspectSpline(null, false, false);
                break;
            case Closed:
                inspectGameObject((SceneNode) null, false);
                inspectModel((ModelAsset2) null, false);
                inspectMotion((BaseMotionAsset) null, false);
                inspectMaterial((MaterialPlatformAsset) null, false);
                inspectTexture(null, -1, false);
                inspectSpline(null, false, false);
                // Closing clears the same inspectors as Level and Assets together, then resets the
                // inspector's layers.
                inspector.resetLayers();
                break;
            case Opened:
                applySelection();
                break;
            case Restored:
                // After a restore the controllers are rebuilt, and the active one is switched on
                // again.
                inspector.resetControllers();
                inspector.getActiveController().setActive(true);
                break;
        }
    }

    public final void selectPath(NamedPath path) {
        // The single path is wrapped in a one-element array so the browser's multi-selection call
        // can be reused.
        Array<NamedPath> array = new Array();
        array.add(path);
        assetsBrowser.selectAssets(array);
        selectionManager.queueScreen(assetsBrowser);
    }

    public final void selectPaths(Array<? extends NamedPath> paths) {
        assetsBrowser.selectAssets(paths);
        selectionManager.queueScreen(assetsBrowser);
    }

    public final void filterModels(String pathFilter) {
        // The flags after the filter string are, in order: models, motions, splines, anim graphs,
        // material graphs, materials, textures and game objects. filterMotions is the only
        // shortcut that sets two flags, motions and splines.
        applyFilters(pathFilter, true, false, false, false, false, false, false, false);
    }

    public final void filterMotions(String pathFilter) {
        applyFilters(pathFilter, false, true, true, false, false, false, false, false);
    }

    public final void filterAnimGraphs(String pathFilter) {
        applyFilters(pathFilter, false, false, false, true, false, false, false, false);
    }

    public final void filterMaterialGraphs(String pathFilter) {
        applyFilters(pathFilter, false, false, false, false, true, false, false, false);
    }

    public final void filterMaterials(String pathFilter) {
        applyFilters(pathFilter, false, false, false, false, false, true, false, false);
    }

    public final void filterTextures(String pathFilter) {
        applyFilters(pathFilter, false, false, false, false, false, false, true, false);
    }

    public final void filterGameObjects(String pathFilter) {
        applyFilters(pathFilter, false, false, false, false, false, false, false, true);
    }

    private void applyFilters(String filter, boolean models, boolean motions, boolean splines, boolean animGraphs, boolean materialGraphs, boolean materials, boolean textures, boolean gameObjects) {
        // Every filter shortcut and both selectPath methods end with the asset browser queued, so
        // it is shown only after its state is set.
        assetsBrowser.applyFilters(filter, models, motions, splines, animGraphs, materialGraphs, materials, textures, gameObjects);
        selectionManager.queueScreen(assetsBrowser);
    }

    public final <T extends NamedPath> void selectPathsWithCallback(Array<T> selection, ValidCallback<T> callback) {
        // Unlike the choose methods, no filters are applied here, so the browser keeps whatever
        // filters it had.
        assetsBrowser.selectAssets(selection);
        wrapCallback(callback);
    }

    public final void chooseModel(ValidCallback<ModelAsset2> callback) {
        // Each choose method passes a null filter string with one kind enabled; chooseMotion
        // enables motions and splines together. wrapCallback then installs the callback and queues
        // the browser. For example, chooseTexture sets only the seventh flag, textures.
        assetsBrowser.applyFilters(null, true, false, false, false, false, false, false, false);
        wrapCallback(callback);
    }

    private void chooseMotion(ValidCallback<BaseMotionAsset> callback) {
        assetsBrowser.applyFilters(null, false, true, true, false, false, false, false, false);
        wrapCallback(callback);
    }

    public final void chooseTexture(ValidCallback<TextureAsset> callback) {
        assetsBrowser.applyFilters(null, false, false, false, false, false, false, true, false);
        wrapCallback(callback);
    }

    public final void chooseMaterialGraph(ValidCallback<MaterialAsset2> callback) {
        assetsBrowser.applyFilters(null, false, false, false, false, true, false, false, false);
        wrapCallback(callback);
    }

    public final void chooseMaterial(ValidCallback<MaterialPlatformAsset> callback) {
        assetsBrowser.applyFilters(null, false, false, false, false, false, true, false, false);
        wrapCallback(callback);
    }

    public final void chooseGameObject(ValidCallback<SceneNode> callback) {
        assetsBrowser.applyFilters(null, false, false, false, false, false, false, false, true);
        wrapCallback(callback);
    }

    private <T> void wrapCallback(ValidCallback<T> callback) {
        // The raw adapter casts the picked object to NamedPath and then, unchecked, to T. Only the
        // filters set before this call keep picks to the caller's type. A cancel is passed on
        // unchanged.
        assetsBrowser.setSelectionCallback(new ValidCallback() {

            @Override
            public final void onCancel() {
                callback.onCancel();
            }

            @Override
            public final void onValid(Object object) {
                NamedPath path = (NamedPath) object;
                callback.onValid((T) path);
            }
        });
        // The browser is queued only after its callback is in place.
        selectionManager.queueScreen(assetsBrowser);
    }

    public final void openRetarget(RetargetedMotionAsset retarget) {
        // Each of the following screens is given its data before it is queued on the stack.
        retargetMapperPanel.openMotion(retarget);
        selectionManager.queueScreen(retargetMapperPanel);
    }

    public final void previewRetarget(RetargetedMotionAsset retarget) {
        retargetPreview.setRetarget(retarget);
        selectionManager.queueScreen(retargetPreview);
    }

    public final void showAnimGraph(NamedValue<AnimGraph> animGraph) {
        animationPanel.setAnimGraph(animGraph);
        selectionManager.queueScreen(animationPanel);
    }

    public final void showMaterialGraph(MaterialAsset2 materialGraph) {
        materialEditor.initPanel(materialGraph);
        selectionManager.queueScreen(materialEditor);
    }

    public final void showModelMaterial(ModelAsset2 model) {
        modelMaterialPanel.loadModel(model);
        selectionManager.queueScreen(modelMaterialPanel);
    }

    public final void requestCollision(SceneNode gameObject, ColliderShape[] colliders, ValidCallback<ColliderShape[]> callback) {
        collisionEditor.setCollisionRequest(gameObject, colliders, callback);
        selectionManager.queueScreen(collisionEditor);
    }

    public final void openModelImport(ModelReaderSettings settings, ValidCallback<ModelReaderSettings> callback) {
        // Without settings, a clone of Project.defaultSettings is passed, so the shared defaults
        // object is not the one handed to the importer. The adapter casts the result back to
        // ModelReaderSettings for the typed callback.
        modelSettingsPanel.getImporter().open(settings == null ? Project.defaultSettings.clone() : settings, new ValidCallback() {

            @Override
            public final void onCancel() {
                callback.onCancel();
            }

            @Override
            public final void onValid(Object object) {
                ModelReaderSettings file = (ModelReaderSettings) object;
                callback.onValid(file);
            }
        }, null);
        selectionManager.queueScreen(modelSettingsPanel);
    }

    public final void openTextureImport(ValidCallback<ImportRequest> callback, Stream stream) {
        // Unlike the other openers, this one queues no screen. The stream and the adapted callback
        // go straight to the texture import controller.
        textureBrowser.open(new ValidCallback() {

            @Override
            public final void onCancel() {
                callback.onCancel();
            }

            @Override
            public final void onValid(Object result) {
                ImportRequest request = (ImportRequest) result;
                callback.onValid(request);
            }
        }, stream);
    }

    public final void refreshEditors() {
        inspector.showFirstTab();
    }

    public final void logError(Throwable throwable) {
        inspector.getExceptionPanel().log(throwable);
    }

    public final void clearLog() {
        inspector.getExceptionPanel().clear();
    }

    public final void inspectGameObject(SceneNode instance, boolean focus) {
        // All inspect methods follow one pattern: the asset, possibly null, is loaded into its
        // editor, and its inspector kind is shown only when it is non-null. Only a shown asset
        // un-minimizes the panel toggle, reveals the right panels when focus is set, and queues
        // the inspector. Passing null therefore clears the editor without changing what is
        // visible.
        boolean show = instance != null;
        inspector.getGameObjectEditor().setGameObject(instance);
        inspector.getInspectorPanel().inspect(InspectorPanel.InspectorKind.GameObject, show);
        if (show) {
            inspector.getPanelToggle().setMinimized(false);
            if (focus) {
                inspector.setRightPanelsVisible(true);
            }
            applySelection();
        }
    }

    public final void inspectSpline(Spline spline, boolean activate, boolean focus) {
        boolean show = spline != null;
        // The spline editor, reached through getSplineEditor2, also receives null when the spline
        // is cleared.
        getSplineEditor2().setSpline(spline);
        inspector.getInspectorPanel().inspect(InspectorPanel.InspectorKind.Spline, show);
        if (show) {
            inspector.getPanelToggle().setMinimized(false);
            if (focus) {
                inspector.setRightPanelsVisible(true);
            }
            applySelection();
            // Showing a spline also turns on spline visibility in the world model. activate
            // additionally selects it in the inspector's active state; neither happens for null.
            editor.getWorldModel().setSplineVisible(true);
            if (activate) {
                inspector.getActiveState().selectSpline(spline);
            }
        }
    }

    public final void selectControlPoint(ControlPoint point) {
        getSplineEditor2().selectControlPoint(point);
    }

    public final void inspectModel(ModelAsset2 asset, boolean focus) {
        boolean show = asset != null;
        modelOptions().init(asset);
        inspector.getInspectorPanel().inspect(InspectorPanel.InspectorKind.Model, show);
        if (show) {
            inspector.getPanelToggle().setMinimized(false);
            if (focus) {
                inspector.setRightPanelsVisible(true);
            }
            applySelection();
        }
    }

    public final void inspectMotion(BaseMotionAsset asset, boolean focus) {
        boolean show = asset != null;
        motionOptions().init(asset);
        inspector.getInspectorPanel().inspect(InspectorPanel.InspectorKind.Motion, show);
        if (show) {
            inspector.getPanelToggle().setMinimized(false);
            if (focus) {
                inspector.setRightPanelsVisible(true);
            }
            applySelection();
        }
    }

    public final void inspectMaterial(MaterialPlatformAsset asset, boolean focus) {
        boolean show = asset != null;
        materialPanel().init(asset);
        inspector.getInspectorPanel().inspect(InspectorPanel.InspectorKind.Material, show);
        if (show) {
            inspector.getPanelToggle().setMinimized(false);
            if (focus) {
                inspector.setRightPanelsVisible(true);
            }
            applySelection();
        }
    }

    public final void inspectTexture(TextureAsset asset, boolean focus) {
        // -1 leaves the texture editor's tab unchanged, because a tab is only set for an index of
        // zero or more.
        inspectTexture(asset, -1, focus);
    }

    public final void inspectTexture(TextureAsset asset, int tabIndex, boolean focus) {
        boolean show = asset != null;
        texturePanel().init(asset);
        inspector.getInspectorPanel().inspect(InspectorPanel.InspectorKind.Texture, show);
        if (show) {
            // The tab is chosen after init has loaded the asset, and only for a shown asset. For
            // example, inspectTexture(t, 2, false) loads t, shows the Texture kind and selects tab
            // 2 without revealing the right panels.
            if (tabIndex >= 0) {
                texturePanel().setTabSelected(tabIndex);
            }
            inspector.getPanelToggle().setMinimized(false);
            if (focus) {
                inspector.setRightPanelsVisible(true);
            }
            applySelection();
        }
    }

    private ModelAsset2 getSelectedModel() {
        // The selection is read only while the asset browser is the top screen. Otherwise, or when
        // the selected asset is of another type, null is returned.
        if (selectionManager.getTopScreen() != assetsBrowser) {
            return null;
        }
        NamedPath asset = assetsBrowser.getSelectedAsset();
        return asset instanceof ModelAsset2 ? (ModelAsset2) asset : null;
    }

    private BaseMotionAsset getSelectedMotion() {
        if (selectionManager.getTopScreen() != assetsBrowser) {
            return null;
        }
        NamedPath asset = assetsBrowser.getSelectedAsset();
        return asset instanceof BaseMotionAsset ? (BaseMotionAsset) asset : null;
    }

    public final void selectGameObject(SceneNode gameObject) {
        // Objects the history finds in any scene go to the levels panel, and all others go to the
        // assets panel.
        if (editor.getHistory().isInAnyScene(gameObject)) {
            inspector.getLevelsPanel().selectGameObject(gameObject);
        } else {
            inspector.getAssetsPanel().selectGameObject(gameObject);
        }
    }

    public final void selectGameObjects(Array<SceneNode> objects) {
        // A null or empty list does nothing.
        if (objects == null || objects.isEmpty()) return;
        boolean isAsset = false;
        // This check uses isInScene rather than isInAnyScene, and one match sends the whole list
        // to the assets panel. With three objects of which only the second is in the scene, all
        // three are selected in the assets panel. With no match, all go to the levels panel.
        for (SceneNode scene : objects) {
            if (editor.getHistory().isInScene(scene)) {
                isAsset = true;
            }
        }
        if (isAsset) {
            inspector.getAssetsPanel().selectGameObjects(objects);
        } else {
            inspector.getLevelsPanel().selectGameObjects(objects);
        }
    }

    // The names the editor's callbacks use for the members beside them.

    public final void select(SceneNode gameObject) {
        selectGameObject(gameObject);
    }

    public final void select(BaseMotionAsset motion) {
        selectMotion(motion);
    }

    public final void select(Spline spline) {
        selectSpline(spline);
    }

    public final void select(RetargetInfo retargetInfo) {
        selectRetargetInfo(retargetInfo);
    }

    public final void select(AnimGraph animGraph) {
        selectAnimGraph(animGraph);
    }

    public final void select(MaterialPlatformAsset material) {
        selectMaterial(material);
    }

    public final void openMaterial(MaterialAsset2 materialGraph) {
        showMaterialGraph(materialGraph);
    }

    public final void openSpline(Spline spline, boolean activate, boolean focus) {
        inspectSpline(spline, activate, focus);
    }

    public final void openMotionRetarget(RetargetedMotionAsset retarget) {
        previewRetarget(retarget);
    }

    public final void openMaterialEditor(ModelAsset2 model) {
        showModelMaterial(model);
    }

    public final void browseMaterial(ValidCallback<MaterialPlatformAsset> callback) {
        chooseMaterial(callback);
    }

    public final SplineEditor getSplineEditor() {
        return getSplineEditor2();
    }

    /** Lists in the asset browser the motions it does not show yet (those of a model, known once it is loaded). */
    public final void addMotions(Array<? extends BaseMotionAsset> motions) {
        assetsBrowser.getAssets().addAll(motions);
    }

    public final void selectModel(ModelAsset2 model) {
        // The select methods from here on forward to the inspector's assets panel, whatever screen
        // is on top.
        inspector.getAssetsPanel().selectModel(model);
    }

    public final void selectMotion(BaseMotionAsset motion) {
        inspector.getAssetsPanel().selectMotion(motion);
    }

    public final void selectTexture(TextureAsset textureAsset) {
        inspector.getAssetsPanel().selectTexture(textureAsset);
    }

    public final void selectSpline(Spline spline) {
        inspector.getAssetsPanel().selectSpline(spline);
    }

    public final void selectRetargetInfo(RetargetInfo retargetInfo) {
        inspector.getAssetsPanel().selectRetargetInfo(retargetInfo);
    }

    public final void selectAnimGraph(AnimGraph animGraph) {
        inspector.getAssetsPanel().selectAnimGraph(animGraph);
    }

    public final void selectMaterialGraph(MaterialAsset2 materialGraph) {
        inspector.getAssetsPanel().selectMaterialGraph(materialGraph);
    }

    public final void selectMaterial(MaterialPlatformAsset material) {
        inspector.getAssetsPanel().selectMaterial(material);
    }

    private ModelOptionsPanel modelOptions() {
        // These accessors look each panel up through the inspector on every call instead of
        // caching it.
        return inspector.getInspectorPanel().getModelEditor();
    }

    private MotionOptionsPanel motionOptions() {
        return inspector.getInspectorPanel().getMotionRetargetEditor();
    }

    private MaterialPanel materialPanel() {
        return inspector.getInspectorPanel().getMaterialEditor();
    }

    public final SplineEditor getSplineEditor2() {
        return inspector.getInspectorPanel().getSplineEditor();
    }

    private TextureEditor texturePanel() {
        return inspector.getInspectorPanel().getTextureEditor();
    }

    private UserPanel userPanel() {
        return inspector.getUserPanel();
    }

    private AssetsPanel assetsPanel() {
        return inspector.getAssetsPanel();
    }

    private LevelsPanel levelsPanel() {
        return inspector.getLevelsPanel();
    }

    private HistoryPanel historyPanel() {
        return inspector.getHistoryPanel();
    }

    private AssetManager assetManager() {
        return editor.getAssets2();
    }

    public final boolean isSelectionActive() {
        // Both checks compare the top of the screen stack, by identity, with the asset browser or
        // the inspector.
        return selectionManager.getTopScreen() == assetsBrowser;
    }

    public final boolean isSecondarySelectionActive() {
        return selectionManager.getTopScreen() == inspector;
    }

    private ProjectPanels(BonzaiEditor editor, ScreenStack panels, AnimGraphScreen animationPanel, AssetBrowserController assetsBrowser, EditorScreen inspector, MaterialGraphScreen materialEditor, CollisionScreen collisionEditor, FbxImportPlugin modelSettingsPanel, ModelMaterialScreen modelMaterialPanel, MotionRetargetScreen retargetMapperPanel, MotionRetargetPreviewScreen retargetPreview, TextureImportController textureBrowser) {
        this.editor = editor;
        // The screen stack arrives as panels and is stored as selectionManager, the stack that
        // every queueScreen call uses.
        this.selectionManager = panels;
        this.animationPanel = animationPanel;
        this.assetsBrowser = assetsBrowser;
        this.inspector = inspector;
        this.materialEditor = materialEditor;
        this.collisionEditor = collisionEditor;
        this.modelSettingsPanel = modelSettingsPanel;
        this.modelMaterialPanel = modelMaterialPanel;
        this.retargetMapperPanel = retargetMapperPanel;
        this.retargetPreview = retargetPreview;
        this.textureBrowser = textureBrowser;
    }
}
