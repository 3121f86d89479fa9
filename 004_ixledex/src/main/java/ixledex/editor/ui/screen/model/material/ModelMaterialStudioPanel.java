/*
 * Hosts a model's material editing view: init builds a private asset manager, starts an
 * asynchronous load of the model, and gives a per-LOD key for each geometry to a MaterialLinker
 * session that tracks material replacements. The preview shows the geometries outside the current
 * selection with a translucent material. In the Standard tab the selection is the material chosen
 * in the combo; in the Advanced tab it is the geometry selected in the list. geometryRefs,
 * geometryMaterials, session, asyncModel and assetManager are shared by the load task, the widget
 * listeners and the teardown paths. On exit, each surface value that differs from the repository
 * material is written into the model config as a path-to-string mapping, and everything is
 * released through init(null, false).
 */
package ixledex.editor.ui.screen.model.material;

import app.AppContext;
import app.AssetRepository;
import app.Bound;
import app.LangListener;
import app.MaterialPlatformAsset;
import app.ModelAsset2;
import app.ModelBuildOptionsSet;
import app.Service;
import app.Strings;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.EditorText;
import ixledex.tool.plugin.ui.widget.ChangeListener2;
import ixledex.tool.ui.mateditor.MapListPanel;
import ixledex.tool.ui.mateditor.MaterialEditor;
import ixledex.tool.ui.mateditor.MaterialProperties;
import ixledex.tool.ui.modeleditor.ModelPreviewPanel;

import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseListener;
import com.ixledex.io.event.MouseMotionListener;
import com.ixledex.io.format.TagUtil;
import com.ixledex.material.IMaterial;
import com.ixledex.material.Map;
import com.ixledex.material.Material;
import com.ixledex.material.MaterialShader;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.Surface;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.material.graph.MaterialGraph;
import com.ixledex.material.graph.nodes.ConstantVec4;
import com.ixledex.math.Vec4;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.asset.AssetKey;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.asset.MaterialLibrary;
import com.ixledex.model.util.Utils;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.texture.TextureID;
import com.ixledex.threading.Task;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TabPanel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;

/**
 * Acts as the linker's listener (geometry selection and connection changes), as the change
 * listener of the parameter editor and the map list (beforeChange/afterChange), and as an
 * IDestroyable for GL teardown.
 */
@Service
@WidgetXml("/ixledex/editor/ui/screen/model/material/modelmaterialstudio-panel.ui.xml")
public class ModelMaterialStudioPanel extends Panel implements LangListener, MaterialLinker.MaterialLinkListener,
                                                               ChangeListener2, IDestroyable {

    /**
     * Passed as the AsyncModel name and offered as the first replace-with choice; the replace-with
     * listener turns that choice back into null, which clears the assignment.
     */
    private static final String EMPTY = "";

    /**
     * Supplies the GL-thread runner and the menu that receives this panel as a language listener.
     */
    @Bound
    private AppContext context;
    /**
     * Supplies the edit history, the active world's repository, world lights, the assets for the
     * map list, and the selection that is set on exit.
     */
    @Bound
    private BonzaiEditor services;
    /**
     * Only forwarded to the MaterialLinker constructor.
     */
    @Bound
    private ModelMaterialScreen materialContext;

    /**
     * Model being edited, or null when the panel is empty; onExitScreen reads and writes its
     * config.
     */
    private ModelAsset2 modelInRepo;
    /**
     * Created inside the load task, so it stays null until the model has loaded; listeners that
     * call it rely on the load having finished.
     */
    private MaterialLinker session;
    // Geometry key of each geometry of the loaded model.
    private final HashMap<GeometryData, ModelBuildOptionsSet.Geometry> geometryRefs = new HashMap<>();
    // Each geometry's own material, kept while the preview material is shown in its place.
    private final HashMap<GeometryData, IMaterial> geometryMaterials = new HashMap<>();

    /**
     * Asset manager owned by this panel; its identity also tells a load task whether init has
     * replaced it in the meantime.
     */
    private AssetManager assetManager;
    private Material previewMaterial;   // Translucent material drawn on geometries outside the selection
    /**
     * Holds a value only while init builds the preview material, and is nulled once the material
     * holds the shader.
     */
    private MaterialShader previewShader;

    /**
     * True between the first drag event over the preview and the mouse release; while true nothing
     * is dimmed. It is read inside the onLoad callback of refreshPreviewSelection.
     */
    private volatile boolean dragging = false;

    /**
     * Loaded model whose task fills the session and the widgets; destroyed on the GL thread when
     * replaced.
     */
    private AsyncModel asyncModel;
    /**
     * Instance of asyncModel shown in the preview; its onLoad callbacks drive the dimming and
     * reassignment.
     */
    private ModelInstance modelInstance;

    @BindToName("modelmatstudio-preview") private ModelPreviewPanel preview;
    @BindToName("modelmatstudio-model") private Label modelLabel;
    @BindToName("modelmatstudio-tabpane") private TabPanel tabPane;

    // Standard tab
    @BindToName("modelmatstudio-matlabel") private Label materialLabel;
    @BindToName("modelmatstudio-mat") private ComboBox<MaterialStandard> materialCombo;
    @BindToName("modelmatstudio-replace") private CheckBox replaceCheck;
    @BindToName("modelmatstudio-replacewith") private ComboBox<String> replaceWithCombo;
    @BindToName("modelmatstudio-mattabs") private TabPanel materialTabs;
    @BindToName("modelmatstudio-params") private MaterialProperties paramsEditor;
    @BindToName("modelmatstudio-maps") private MapListPanel mapList;
    @BindToName("modelmatstudio-revert") private Label revertButton;

    // Advanced tab
    @BindToName("modelmatstudio-listlabel") private Label listLabel;
    @BindToName("modelmatstudio-lodlabel") private Label lodLabel;
    @BindToName("modelmatstudio-lod") private ComboBox<Integer> lodCombo;
    @BindToName("modelmatstudio-list") private ModelMaterialList materialList;

    /**
     * Tears down any previous model, session and preview, resets every widget, and, for a non-null
     * model, starts an asynchronous load that later builds the session and fills the combos.
     * discardChanges is only forwarded to MaterialLinker. Calling init(null, ...) leaves an empty
     * panel.
     */
    public final void init (ModelAsset2 model, boolean discardChanges) {
        modelInRepo = model;

        // Release the previous session and preview.
        if (session != null) {
            // Released before the new load starts, so a new session never coexists with the old
            // one.
            session.releaseAssets();
            session = null;
        }
        // Detaches the preview from the old instance before that instance is destroyed.
        preview.init(context, null);
        geometryRefs.clear();
        geometryMaterials.clear();
        if (modelInstance != null) {
            // Unlike destroy(), which frees directly with the given api, this path uses
            // destroyAsync because it may not run on the GL thread.
            modelInstance.destroyAsync();
            modelInstance = null;
        }
        // Copied to a local because the field is cleared at once, while the lambda below runs
        // later on the GL thread.
        final AsyncModel retiredAsync = asyncModel;
        asyncModel = null;

        if (assetManager != null) {
            if (previewMaterial != null) {
                // Removed before the sweep of unreferenced shaders below.
                assetManager.materials.destroy(previewMaterial);
                previewMaterial = null;
            }
            assetManager.materials.destroyUnreferencedShader();
            // Nulling the field makes the block below build a fresh manager for the next model.
            assetManager = null;
        }

        // Destroy the previous model on the GL thread.
        context.runOnGLThread(api -> {
            if (retiredAsync != null) {
                Model m = retiredAsync.getIfLoaded();
                if (m != null) {
                    m.destroy(api);
                }
            }
        });

        // The combos and editors stay empty until the load task refills them.
        materialCombo.setElements((Object[]) null);
        // Texture edits made in the map list are reported to the editor history.
        mapList.setCallback(services.getHistory().getTextureListener());
        mapList.init(context, null, null);
        paramsEditor.init(null, null);
        lodCombo.setElements((Object[]) null);
        // Null session at LOD 0 shows an empty list.
        materialList.init(null, 0);

        // The label shows the new model, or is cleared when the model is null.
        modelLabel.setTextObject(model);

        if (modelInRepo != null) {
            AssetRepository repo = services.getActiveWorld().getRepository();

            // Private asset manager sharing the editor's textures, shaders, splines
            // and anim graphs, with a material library of its own.
            if (assetManager == null) {
                // Textures, shaders, splines and anim graphs are shared with the editor. Materials
                // go into a new library, so the preview material and the loaded model's materials
                // are added here and not to the repository's library.
                AssetManager src = repo.getAssetManager();
                assetManager = new AssetManager();
                assetManager.textures = src.textures;
                assetManager.shaders = src.shaders;
                assetManager.materials = new MaterialLibrary();
                // Copies each existing material so that references by key still resolve in the
                // private library.
                for (Material m : src.materials.assets()) {
                    assetManager.materials.add(m);
                }
                assetManager.splines = src.splines;
                assetManager.animGraphs = src.animGraphs;
                assetManager.setShaderGenerator(src.getShaderGenerator());
            }

            // Translucent white material used to dim the geometries outside the selection.
            if (previewMaterial == null) {
                ConstantVec4 colorNode = new ConstantVec4();
                // White with an alpha of 0.2, so dimmed geometry shows as a faint ghost.
                colorNode.setConstant(new Vec4(1, 1, 1, 0.2f));
                MaterialGraph graph = new MaterialGraph();
                graph.setFragColor(colorNode);
                com.ixledex.material.graph.compiler.Compiler compiler =
                    new com.ixledex.material.graph.compiler.Compiler(graph);
                // Compiled first, because the lambda passed to useShader reads the generated
                // vertex and fragment code.
                compiler.compile();
                // The shader is registered under this class's name, and the lambda fills in its
                // source.
                previewShader = assetManager.materials.useShader(assetManager,
                    getClass().getName(),
                    s -> s.set(compiler.getVertexShaderCode(), compiler.getFragmentShaderCode()));
                previewMaterial = new Material(previewShader.getName(), true);
                Surface surface = (Surface) previewMaterial.getSurface(null);
                // Alpha blending lets the 0.2 alpha show through instead of drawing opaque white.
                surface.setAlphaMode(TextureID.AlphaMode.AlphaBlend);
                surface.setShader(previewShader);
                assetManager.materials.add(previewMaterial);
                // Released once the material holds the shader; the field is nulled so a stale
                // reference is not kept.
                assetManager.materials.release(previewShader);
                previewShader = null;
            }

            // Captured so the task can compare it with the field later and detect that it has been
            // superseded.
            final AssetManager loadManager = assetManager;
            // Task body: loads the model, keys its geometries, and, if still current, builds the
            // session and fills the LOD and material combos before the model is returned for
            // instancing.
            asyncModel = new AsyncModel(loadManager, EMPTY, new Task(task -> {
                Model model2 = model.loadModel(loadManager);
                // Materials are applied once with false before keying, and again with true after
                // the session and combos are set up.
                model.applyMaterials(model2, repo.getPlatform(), false);
                // Pruned first, so listMaterials below returns only materials that some geometry
                // uses.
                Utils.removeUnusedMaterials(model2);

                // Key every geometry and remember its material key.
                Array<ModelBuildOptionsSet.Geometry> geometries = new Array<>();
                HashMap<ModelBuildOptionsSet.Geometry, Object> origMaterialNames = new HashMap<>();
                HashMap<GeometryData, ModelBuildOptionsSet.Geometry> loadedRefs = new HashMap<>();
                // Keys each geometry as (LOD, mesh path, index within mesh). For example, the
                // second geometry of a mesh at LOD 1 becomes Geometry(1, path, 1). Its current
                // material key is remembered as the original.
                for (int lodLevel = 0; lodLevel < model2.getNumLodLevels(); lodLevel++) {
                    HashSet<Mesh> meshes = Utils.listMeshes(model2, lodLevel, true);
                    for (Mesh m : meshes) {
                        for (int i = 0; i < m.getNumGeometries(); i++) {
                            GeometryData g = m.getGeometries().get(i);
                            ModelBuildOptionsSet.Geometry key = new ModelBuildOptionsSet.Geometry(lodLevel,
                                ModelBuildOptionsSet.Geometry.pathOf(model2, lodLevel, m), i);
                            geometries.add(key);
                            // Kept in a local map and merged into geometryRefs only if this load
                            // is still current.
                            loadedRefs.put(g, key);
                            origMaterialNames.put(key, g.getMaterialKey());
                        }
                    }
                }

                Array<MaterialStandard> usedMaterialsOrig = new Array<>();
                usedMaterialsOrig.addAll(Utils.listMaterials(model2, false));
                // Sorted by name so the material combo lists them alphabetically.
                usedMaterialsOrig.sort((a, b) -> a.getName().compareTo(b.getName()));

                Array<MaterialStandard> usedMaterials = new Array<>();
                for (MaterialStandard origMat : usedMaterialsOrig) {
                    // The clones are passed to the linker alongside the sorted originals; the
                    // combo receives the originals.
                    usedMaterials.add(origMat.clone());
                }

                // A later init has replaced this model, so the panel state is left untouched.
                if (assetManager != loadManager) {
                    return model2;
                }
                // Merged only after the staleness check, so a superseded load never mixes its
                // geometries into the current map.
                geometryRefs.putAll(loadedRefs);

                // The session gets every geometry key, the original material keys, and both
                // material lists, and reports back to this panel.
                session = new MaterialLinker(materialContext, model,
                    this, discardChanges, geometries, origMaterialNames,
                    usedMaterials, usedMaterialsOrig);

                // LOD dropdown, hidden when the model has no LOD level.
                Integer[] elements = new Integer[model2.getNumLodLevels()];
                for (int a = 0; a < elements.length; a ++) {
                    elements[a] = a;
                }
                lodCombo.setElements(elements);
                lodCombo.setSelectedElement(0);
                final boolean hasLods = elements.length > 0;
                this.lodLabel.setVisible(hasLods);
                this.lodCombo.setVisible(hasLods);

                // Fills the material combo with the sorted originals; its change listener then
                // drives refreshMaterialSelection.
                materialCombo.setElements(usedMaterialsOrig);

                model.applyMaterials(model2, repo.getPlatform(), true);

                return model2;
            }));

            // The instance is created right away from the still-loading model; callbacks wait on
            // its onLoad.
            modelInstance = new ModelInstance();
            modelInstance.instanciate(asyncModel, true, true,
                true);

            final RenderOptions options = new RenderOptions();
            // The preview is lit with the lights of the editor's world model.
            options.setLights(services.getWorldModel().getLights());
            modelInstance.renderOptions = options;
        }

        // Attaches the new instance, or nothing when the model is null.
        preview.init(context, modelInstance);
        onLangChanged();

        // Registers this panel as a language listener on the menu.
        context.getMenu().addListener(this);
    }

    /**
     * Runs only for a dirty session. For each combo material that has no replacement, it records
     * each surface value and each map that differs from the repository version. The record is
     * keyed by MaterialProperty path and holds the value encoded by TagUtil. The panel is then
     * torn down through init(null, false).
     */
    public final void onExitScreen () {
        if (session != null && session.isDirty()) {
            ModelBuildOptionsSet config = modelInRepo.getConfig();
            HashMap<String, String> newMapping = new HashMap<>();
            for (int a = 0; a < materialCombo.getNumElements(); a ++) {
                MaterialStandard matCfg = materialCombo.getElement(a);
                SurfaceStandard surface = matCfg.getSurfaceDefault();

                String name = matCfg.getName();
                // Materials replaced by another one are skipped, so their own edits are never
                // written.
                if (session.getAssignedName(matCfg) != null) {
                    continue;
                }
                // The repository material is the baseline. Only differences are stored, so a value
                // edited back to its default leaves no entry.
                SurfaceStandard defaultSurface = session.findRepoStandard(name).getSurfaceDefault();
                // Colors are compared with equals, and scalar values with != on their primitive
                // values.
                if (!surface.ambient.equals(defaultSurface.ambient)) {
                    newMapping.put(ModelBuildOptionsSet.MaterialProperty.ambient.toPath(name), TagUtil.writeColor3(surface.ambient));
                }
                if (!surface.diffuse.equals(defaultSurface.diffuse)) {
                    newMapping.put(ModelBuildOptionsSet.MaterialProperty.diffuse.toPath(name), TagUtil.writeColor3(surface.diffuse));
                }
                if (!surface.emission.equals(defaultSurface.emission)) {
                    newMapping.put(ModelBuildOptionsSet.MaterialProperty.emission.toPath(name), TagUtil.writeColor3(surface.emission));
                }
                if (!surface.specular.equals(defaultSurface.specular)) {
                    newMapping.put(ModelBuildOptionsSet.MaterialProperty.specular.toPath(name), TagUtil.writeColor3(surface.specular));
                }
                if (surface.getShininess() != defaultSurface.getShininess()) {
                    newMapping.put(ModelBuildOptionsSet.MaterialProperty.shininess.toPath(name), TagUtil.writeFloat(surface.getShininess()));
                }
                if (surface.getTransparency() != defaultSurface.getTransparency()) {
                    newMapping.put(ModelBuildOptionsSet.MaterialProperty.transparency.toPath(name), TagUtil.writeFloat(surface.getTransparency()));
                }
                if (surface.isTwoSided() != defaultSurface.isTwoSided()) {
                    newMapping.put(ModelBuildOptionsSet.MaterialProperty.twoSided.toPath(name), TagUtil.writeBool(surface.isTwoSided()));
                }
                if (surface.isReceiveLight() != defaultSurface.isReceiveLight()) {
                    newMapping.put(ModelBuildOptionsSet.MaterialProperty.receiveLight.toPath(name), TagUtil.writeBool(surface.isReceiveLight()));
                }
                if (surface.isForceAlphaTest() != defaultSurface.isForceAlphaTest()) {
                    newMapping.put(ModelBuildOptionsSet.MaterialProperty.forceAlphaTest.toPath(name), TagUtil.writeBool(surface.isForceAlphaTest()));
                }
                if (surface.isUseDiffuseAlpha() != defaultSurface.isUseDiffuseAlpha()) {
                    newMapping.put(ModelBuildOptionsSet.MaterialProperty.useDiffuseAlpha.toPath(name), TagUtil.writeBool(surface.isUseDiffuseAlpha()));
                }

                // Each map type is checked. Objects.equals covers a map missing on either side,
                // and the key is the map path plus "/" plus the type name, e.g. ".../diffuse" for
                // type diffuse.
                for (Map.MapType type : Map.MapType.valuesCached()) {
                    Map map = surface.getMapList().get(type);
                    Map defaultMap = defaultSurface.getMapList().get(type);
                    if (!Objects.equals(map, defaultMap)) {
                        newMapping.put(ModelBuildOptionsSet.MaterialProperty.map.toPath(name) + "/" + type.name(), ModelBuildOptionsSet.MaterialProperty.encodeMap(type, map));
                    }
                }
            }
            // The whole mapping is replaced, so overrides that no longer apply are dropped. The
            // model is invalidated only when something actually changed.
            if (!config.textureNames.equals(newMapping)) {
                config.textureNames.clear();
                config.textureNames.putAll(newMapping);
                modelInRepo.invalidate(new Array<>(), true);
            }
        }
        // Releases the session, the model and the preview, then makes this panel the editor's
        // selection.
        init(null, false);
        services.setSelection(this);
    }

    /**
     * Finds the key of the first stored geometry whose vertex data is the very same object as g's.
     * This lets a geometry object that is not itself a map key still resolve. The scan is linear
     * in the number of stored geometries. With no match, reference stays null, and the lookup
     * gives null because geometryRefs only ever receives the loaded geometries as keys.
     */
    private ModelBuildOptionsSet.Geometry findGeometryKey(GeometryData g) {
        GeometryData reference = null;
        for (GeometryData geom : geometryRefs.keySet()) {
            if (geom.getVertices() == g.getVertices()) {
                reference = geom;
                break;
            }
        }
        return geometryRefs.get(reference);
    }

    // Lists the geometries at the key's LOD whose key equals `selected`.
    private Array<GeometryData> listGeometriesFor (Model rootModel,
                                                   ModelBuildOptionsSet.Geometry selected) {
        Array<GeometryData> result = new Array<>();
        HashSet<Mesh> meshes = Utils.listMeshes(rootModel, selected.index, true);
        for (Mesh m : meshes) {
            for (int i = 0; i < m.getNumGeometries(); i++) {
                GeometryData g = m.getGeometries().get(i);
                if (selected.equals(findGeometryKey(g))) {
                    result.add(g);
                }
            }
        }
        return result;
    }

    public final ModelAsset2 getModelInRepo () {
        return modelInRepo;
    }

    /**
     * Rebuilds the replace-with choices for the selected material: EMPTY first, then every other
     * combo material that is not itself replaced. A material that already points elsewhere is
     * never offered as a target. The method then reinitialises the editors and the preview.
     */
    private void refreshMaterialSelection () {
        MaterialStandard rootMat = getSelectedMaterial();
        String assignedName = EMPTY;
        Array<String> allEligible = new Array<>();
        allEligible.add(EMPTY);
        if (rootMat != null) {
            // Returns null when the material has no replacement.
            assignedName = session.getAssignedName(rootMat);
            for (int a = 0; a < materialCombo.getNumElements(); a ++) {
                MaterialStandard possibility = materialCombo.getElement(a);
                String possibilityAssignment = session.getAssignedName(possibility);
                if (possibility != rootMat && possibilityAssignment == null) {
                    allEligible.add(possibility.getName());
                }
            }
        }
        // When a material is selected, the box is ticked only if the material has a replacement.
        // With no material selected, assignedName stays EMPTY, which is non-null.
        replaceCheck.setSelected(assignedName != null);
        replaceWithCombo.setElements(allEligible);
        replaceWithCombo.setSelectedElement(assignedName);

        // With a material selected, assignedName is either null or a name, and never EMPTY, so the
        // editors are shown. Only the no-selection case clears them.
        if (!Objects.equals(assignedName, EMPTY)) {
            // Only onMaterialChanged acts. It regenerates the loaded model's shaders so that
            // edited parameters show in the preview.
            paramsEditor.init(rootMat, new MaterialEditor.EditorCallback() {
                @Override
                public final void refreshMaterialTree () {
                }
                @Override
                public final void openShaderGenerator () {
                }
                @Override
                public final void openShaderEditor (MaterialShader shader,
                                                    IMaterial mat, boolean canEdit) {
                }
                @Override
                public final void openMeshDialog (Mesh mesh) {
                }
                @Override
                public final void onMaterialChanged () {
                    asyncModel.onLoad(o -> {
                        Model loaded = (Model) o;
                        loaded.assets.generateShadersAsync(loaded);
                    });
                }
            });
            // The map list edits the maps of the selected material's default surface.
            mapList.init(context, rootMat != null ? rootMat.getSurfaceDefault().getMapList() : null,
                services.getAssets2());
        } else {
            paramsEditor.init(null, null);
            mapList.init(context, null, null);
        }

        // The preview is refreshed in every case, since the selected material decides the dimming
        // in the Standard tab.
        refreshPreviewSelection();
    }

    /**
     * Sets each geometry's material key to either its own material or the translucent preview
     * material, following the current tab and selection. It then moves the LOD combo if the
     * requested level shows nothing. It does nothing until both the instance and the session
     * exist.
     */
    private void refreshPreviewSelection () {
        if (modelInstance == null ||
            session == null) {
            return;
        }

        // Tab, material and geometry are read before onLoad, so the callback works with the values
        // current at the time of the request.
        final boolean matTabSelected = tabPane.getTabSelectedIndex() == 0;
        final MaterialStandard rootMat = getSelectedMaterial();
        final ModelBuildOptionsSet.Geometry geomRef = session.getSelectedGeometry();

        modelInstance.onLoad(loaded -> {
            ModelInstance instance = (ModelInstance) loaded;
            Model rootModel = instance.getInternalModelIfLoaded();

            int requestedLod = lodCombo.getSelectedIndex();
            int newSelectedLod = -1;
            boolean requestedItemPainted = false;
            for (int lodLevel = 0; lodLevel < rootModel.getNumLodLevels(); lodLevel++) {
                boolean lodPainted = false;

                HashSet<Mesh> meshes = Utils.listMeshes(rootModel, lodLevel, true);
                for (Mesh m2 : meshes) {
                    for (int index = 0; index < m2.getNumGeometries(); index++) {
                        GeometryData g = m2.getGeometries().get(index);

                        // A geometry's own material is recorded only while it is not the preview
                        // material, so repeated refreshes never replace the stored original with
                        // the dim material.
                        if (g.getMaterial() != previewMaterial) {
                            geometryMaterials.put(g, g.getMaterial());
                        }
                        IMaterial originalMaterial = geometryMaterials.get(g);

                        // Outside of a drag, geometries outside the selection are dimmed
                        boolean dimmed;
                        // Standard tab: a geometry is dimmed when its own material is not the
                        // selected one. Advanced tab: it is dimmed when a geometry is selected and
                        // this one does not resolve to that key; with no selection nothing is
                        // dimmed. During a drag nothing is dimmed in either tab.
                        if (matTabSelected) {
                            dimmed = !dragging && originalMaterial != rootMat;
                        } else {
                            dimmed = !dragging &&
                                     geomRef != null &&
                                     !geomRef.equals(findGeometryKey(g));
                        }
                        // A LOD counts as painted once any of its geometries is shown with its own
                        // material.
                        lodPainted |= !dimmed;
                        g.setMaterialKey((Object) (dimmed ?
                                previewMaterial :
                                originalMaterial)
                            .getKey());
                    }
                }

                // Remembers the lowest LOD that shows something. It stays -1 when every geometry
                // is dimmed.
                if (lodPainted && newSelectedLod < 0) {
                    newSelectedLod = lodLevel;
                }
                if (lodLevel == requestedLod) {
                    requestedItemPainted = lodPainted;
                }
            }
            // If the requested LOD shows nothing, the combo jumps to the first painted LOD. For
            // example, with LOD 0 fully dimmed and LOD 2 painted, the combo moves to 2. With no
            // painted LOD it is set to -1, which the LOD listener ignores.
            if (!requestedItemPainted) {
                lodCombo.setSelectedIndex(newSelectedLod);
            }

            // Shaders are regenerated so the swapped material keys take effect.
            rootModel.assets.generateShadersAsync(rootModel);
        });
    }

    @Override
    public void onSelectGeometryChange(ModelBuildOptionsSet.Geometry geometry) {
        refreshPreviewSelection();
    }

    @Override
    public void onConnectChange (ModelBuildOptionsSet.Geometry geometry, MaterialPlatformAsset matId) {
        modelInstance.onLoad(loaded -> {
            Model rootModel = ((ModelInstance) loaded).getInternalModelIfLoaded();

            Object assignedMaterialName;
            if (matId != null) {
                matId.getMaterial(services.getActiveWorld().getRepository().getPlatform());
                assignedMaterialName = new AssetKey(matId.getName4());
            } else {
                assignedMaterialName = session.assignments.get(geometry);
            }

            Array<GeometryData> geoms = listGeometriesFor(rootModel, geometry);
            for (GeometryData g : geoms) {
                g.setMaterialKey(assignedMaterialName);
            }
        });
    }

    // Writes the surface values that differ from the repository materials into the model config.
    private void syncMaterialChanges () {
        ModelBuildOptionsSet config = modelInRepo.getConfig();
        HashMap<String, String> newMapping = new HashMap<>();
        for (int a = 0; a < materialCombo.getNumElements(); a ++) {
            MaterialStandard matCfg = materialCombo.getElement(a);
            SurfaceStandard surface = matCfg.getSurfaceDefault();

            String name = matCfg.getName();
            if (session.getAssignedName(matCfg) != null) {
                continue;
            }
            SurfaceStandard defaultSurface = session.findRepoStandard(name).getSurfaceDefault();
            if (!surface.ambient.equals(defaultSurface.ambient)) {
                newMapping.put(ModelBuildOptionsSet.MaterialProperty.ambient.toPath(name), TagUtil.writeColor3(surface.ambient));
            }
            if (!surface.diffuse.equals(defaultSurface.diffuse)) {
                newMapping.put(ModelBuildOptionsSet.MaterialProperty.diffuse.toPath(name), TagUtil.writeColor3(surface.diffuse));
            }
            if (!surface.emission.equals(defaultSurface.emission)) {
                newMapping.put(ModelBuildOptionsSet.MaterialProperty.emission.toPath(name), TagUtil.writeColor3(surface.emission));
            }
            if (!surface.specular.equals(defaultSurface.specular)) {
                newMapping.put(ModelBuildOptionsSet.MaterialProperty.specular.toPath(name), TagUtil.writeColor3(surface.specular));
            }
            if (surface.getShininess() != defaultSurface.getShininess()) {
                newMapping.put(ModelBuildOptionsSet.MaterialProperty.shininess.toPath(name), TagUtil.writeFloat(surface.getShininess()));
            }
            if (surface.getTransparency() != defaultSurface.getTransparency()) {
                newMapping.put(ModelBuildOptionsSet.MaterialProperty.transparency.toPath(name), TagUtil.writeFloat(surface.getTransparency()));
            }
            if (surface.isTwoSided() != defaultSurface.isTwoSided()) {
                newMapping.put(ModelBuildOptionsSet.MaterialProperty.twoSided.toPath(name), TagUtil.writeBool(surface.isTwoSided()));
            }
            if (surface.isReceiveLight() != defaultSurface.isReceiveLight()) {
                newMapping.put(ModelBuildOptionsSet.MaterialProperty.receiveLight.toPath(name), TagUtil.writeBool(surface.isReceiveLight()));
            }
            if (surface.isForceAlphaTest() != defaultSurface.isForceAlphaTest()) {
                newMapping.put(ModelBuildOptionsSet.MaterialProperty.forceAlphaTest.toPath(name), TagUtil.writeBool(surface.isForceAlphaTest()));
            }
            if (surface.isUseDiffuseAlpha() != defaultSurface.isUseDiffuseAlpha()) {
                newMapping.put(ModelBuildOptionsSet.MaterialProperty.useDiffuseAlpha.toPath(name), TagUtil.writeBool(surface.isUseDiffuseAlpha()));
            }
            for (Map.MapType type : Map.MapType.valuesCached()) {
                Map map = surface.getMapList().get(type);
                Map defaultMap = defaultSurface.getMapList().get(type);
                if (!Objects.equals(map, defaultMap)) {
                    newMapping.put(ModelBuildOptionsSet.MaterialProperty.map.toPath(name) + "/" + type.name(), ModelBuildOptionsSet.MaterialProperty.encodeMap(type, map));
                }
            }
        }
        if (!config.textureNames.equals(newMapping)) {
            config.textureNames.clear();
            config.textureNames.putAll(newMapping);
            modelInRepo.invalidate(new Array<>(), true);
        }
    }

    public final boolean onEscape() {
        return false;
    }

    @Override
    public void beforeChange() {
        session.markPending();
    }

    @Override
    public void afterChange() {
        session.refreshAssigned(getSelectedMaterial());
    }

    private MaterialStandard getSelectedMaterial () {
        return materialCombo.getSelectedElement();
    }

    @Override
    public void destroy(IGLApi api) {
        if (session != null) {
            session.releaseAssets();
            session = null;
        }
        preview.destroy(api);
        geometryRefs.clear();
        geometryMaterials.clear();
        if (modelInstance != null) {
            modelInstance.destroy(api);
            modelInstance = null;
        }
        if (asyncModel != null) {
            Model loaded = asyncModel.getIfLoaded();
            if (loaded != null) {
                loaded.destroy(api);
            }
            asyncModel = null;
        }
        if (assetManager != null) {
            if (previewMaterial != null) {
                assetManager.materials.destroy(previewMaterial);
                previewMaterial = null;
            }
            assetManager.materials.destroyUnreferencedShader();
            assetManager = null;
        }
    }

    /**
     * Repeats the teardown at the start of init without resetting the widgets; model destruction
     * is still deferred to the GL thread.
     */
    private void clearPreview() {
        if (session != null) {
            session.releaseAssets();
            session = null;
        }
        preview.init(context, null);
        geometryRefs.clear();
        geometryMaterials.clear();
        if (modelInstance != null) {
            modelInstance.destroyAsync();
            modelInstance = null;
        }
        final AsyncModel retiredAsync = asyncModel;
        asyncModel = null;
        if (assetManager != null) {
            if (previewMaterial != null) {
                assetManager.materials.destroy(previewMaterial);
                previewMaterial = null;
            }
            assetManager.materials.destroyUnreferencedShader();
            assetManager = null;
        }
        // Runs later on the GL thread and destroys the old model only if it had finished loading.
        context.runOnGLThread(api -> {
            if (retiredAsync != null) {
                Model m = retiredAsync.getIfLoaded();
                if (m != null) {
                    m.destroy(api);
                }
            }
        });
    }

    @BindAutoInit
    public final void widgetAutoInit () {
        bindTo(this);

        tabPane.setTabTitle(0, Strings.standard);
        tabPane.setTabTitle(1, Strings.advanced);

        materialTabs.setTabTitle(0, Strings.properties);
        materialTabs.setTabTitle(1, Strings.maps);

        listLabel.setTextObject(EditorText.geomMatAssociation);
        lodLabel.setTextObject(Strings.lod);
        materialLabel.setTextObject(Strings.material);
        replaceCheck.setTextObject(EditorText.replaceWith);
        revertButton.setTextObject(EditorText.revertChanges);

        preview.setShowLoading(true);
        preview.setFocusable(true);
        paramsEditor.setShowName(false);

        // A tab switch changes the dimming rule, so the preview is repainted.
        tabPane.addChangeListener(e -> refreshPreviewSelection());

        preview.addMouseMotionListener(new MouseMotionListener() {
            @Override
            public final boolean mouseMoved (MouseEvent ev) {
                return false;
            }

            @Override
            public final boolean mouseDragged(MouseEvent ev) {
                // Only the first drag event triggers a refresh; later moves reuse the undimmed
                // state until release.
                if (!dragging) {
                    dragging = true;
                    refreshPreviewSelection();
                }
                return false;
            }
        });
        preview.addMouseListener(new MouseListener() {
            @Override
            public final boolean mousePressed (MouseEvent ev) {
                return false;
            }

            @Override
            public final boolean mouseReleased (MouseEvent ev) {
                // On release the dimming comes back for the current selection.
                if (dragging) {
                    dragging = false;
                    refreshPreviewSelection();
                }
                return false;
            }

            @Override
            public final void mouseExited (MouseEvent ev) {
            }

            @Override
            public final void mouseEntered (MouseEvent ev) {
            }

            @Override
            public final boolean mouseClicked (MouseEvent e) {
                return false;
            }
        });

        materialCombo.addChangeListener(e -> {
            refreshMaterialSelection();
        });

        // While replacing, the replace-with combo is enabled and the material tabs are disabled.
        // Unticking clears the assignment and reloads the editors.
        replaceCheck.addChangeListener(e -> {
            boolean selected = replaceCheck.isSelected();
            replaceWithCombo.setEnabled(selected);
            materialTabs.setEnabled(!selected);
            if (!selected) {
                session.assign(getSelectedMaterial(), null);
                refreshMaterialSelection();
            }
        });
        replaceWithCombo.addChangeListener(e -> {
            if (replaceWithCombo.isValueAdjusting()) {
                MaterialStandard rootMat = getSelectedMaterial();
                String selectedMaterialName = replaceWithCombo.getSelectedElement();

                // The empty choice maps to null, which removes the replacement for the selected
                // material.
                if (Objects.equals(selectedMaterialName, EMPTY)) {
                    selectedMaterialName = null;
                }
                session.assign(rootMat, selectedMaterialName);
            }
        });
        // Edits in either editor reach beforeChange and afterChange on this panel.
        paramsEditor.addChangeEventListener(this);
        mapList.addChangeEventListener(this);

        revertButton.addActionListener(e -> {
            MaterialStandard rootMat = getSelectedMaterial();
            // Restores the selected material to its default, then reloads the editors and the
            // preview from it.
            session.restoreDefault(rootMat);
            refreshMaterialSelection();
        });

        lodCombo.addChangeListener(e -> {
            int selectedLodLevel = lodCombo.getSelectedIndex();
            // Skips -1, which appears when the combo is empty or was set to -1 by
            // refreshPreviewSelection.
            if (selectedLodLevel >= 0) {
                materialList.init(session, selectedLodLevel);
                modelInstance.setLodLevel(selectedLodLevel);
            }
        });
        // Standard tab: picking acts only on a dimmed geometry and selects its own material, which
        // then becomes highlighted. Advanced tab: the picked geometry's key, if found, is selected
        // in the list.
        preview.setPickCallback(g -> {
            if (tabPane.getTabSelectedIndex() == 0) {
                // Standard tab: select the material of the picked geometry.
                if (g.getMaterial() == previewMaterial) {
                    IMaterial m = geometryMaterials.get(g);
                    if (m instanceof MaterialStandard) {
                        materialCombo.setSelectedElement((MaterialStandard) m);
                    }
                }
            } else {
                // Advanced tab: select the picked geometry in the list.
                ModelBuildOptionsSet.Geometry selRef = findGeometryKey(g);
                if (selRef != null) {
                    materialList.select(selRef);
                }
            }
        });
    }

    @Override
    public final void onLangChanged () {
    }
}
