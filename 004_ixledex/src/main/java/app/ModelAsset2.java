/*
 * Tracks one model source in the asset repository and builds a converted model file for each
 * platform. Each platform has a build task that reads the source, applies material settings,
 * creates or finds texture assets, writes the output and rebuilds the motion list. A separate load
 * task reads the converted file for the owner's current platform into an AsyncModel, which is
 * registered with the owner's asset manager. Up-to-date checks compare the timestamp stored on the
 * output with the latest timestamp of the sources and the JSON file. Invalidation deletes outputs
 * and resets tasks, while the textures, motions and empty fields are written by builds and
 * serialized by createStream.
 */
package app;

import com.ixledex.IxleDex;
import com.ixledex.animation.Animation;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.io.format.TagUtil;
import com.ixledex.io.log.Check;
import com.ixledex.material.Map;
import com.ixledex.material.MapList;
import com.ixledex.material.Material;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.util.Optimizer;
import com.ixledex.model.util.Utils;
import com.ixledex.model.writer.IModelWriter;
import com.ixledex.model.writer.ModelWriterSettings;
import com.ixledex.model.writer.bonzai.JmaWriter;
import com.ixledex.model.writer.bonzai.JmfWriter;
import com.ixledex.model.writer.ds3.Ds3Writer;
import com.ixledex.model.writer.obj.ObjWriter;
import com.ixledex.threading.Task;
import com.ixledex.util.Array;
import ixledex.tool.io.FileTimestamps;
import ixledex.tool.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.TreeSet;

public class ModelAsset2 extends AssetEntry {

    /**
     * Source reader settings. setSettings replaces them only when they differ, and that also
     * clears empty.
     */
    private ModelReaderSettings settings;
    private ModelBuildOptionsSet config;
    /**
     * Texture assets found in the last build. Each build sorts them so they can be compared with
     * Arrays.equals.
     */
    private TextureAsset[] textures;
    /**
     * Motion assets for the model's motion outputs. updateMotions compares a sorted new list
     * against this one.
     */
    private MotionFromStream[] motions;
    /**
     * True when the first mesh list is empty, there are no child nodes and motions exist. Changing
     * it goes through setEmpty, which also unloads.
     */
    private boolean empty;
    /**
     * Volatile so that loops on another thread see the latest task assigned by setPreloadTask.
     */
    private volatile Task<Boolean> preloadTask;
    /**
     * One build task per platform, keyed by platform name. The map is filled once in the
     * constructor, and createLoadTask looks the tasks up here.
     */
    private final HashMap<String, Task<Boolean>> tasks;
    /**
     * Reads the converted file for the owner's current platform. The AsyncModel is created around
     * this task.
     */
    private final Task<Model> loadTask3;
    /**
     * Holds the in-memory model. It replaces any AsyncModel that was registered earlier under the
     * same name.
     */
    private final AsyncModel asyncModel;
    /**
     * Guards release2 so the AsyncModel is released only once.
     */
    private boolean released;

    ModelAsset2(AssetRepository repository, ModelReaderSettings readerSettings, ModelBuildOptionsSet config) {
        // Starts with no textures, no motions and a non-empty state. A later build fills these in.
        this(repository, readerSettings, config, new TextureAsset[0], new Stream[0], false);
    }

    ModelAsset2(AssetRepository repository, ModelReaderSettings readerSettings, ModelBuildOptionsSet config,
                TextureAsset[] textures, Stream[] motions, boolean empty) {
        // The repository key is the directory form of the source stream's path. setSettings later
        // requires any new stream to map to the same key.
        super(repository, AssetRepository.toDirPath(readerSettings.stream.getPath()), true);
        if (config == null) {
            throw new IllegalArgumentException();
        }

        tasks = new HashMap<String, Task<Boolean>>();
        for (final String platform : owner.getPlatforms()) {
            // The build task body matches loadInternal. A maintainer changing one should keep both
            // in step.
            tasks.put(platform, new Task<Boolean>(task -> {
                // When the output is already up to date, the task skips all work and still returns
                // true.
                if (!isUpToDate(platform)) {
                    long sourceTime;
                    long checksum;
                    boolean prependTexturePath;
                    ModelReaderSettings sourceSettings;
                    Model model;

                    checkNotStopped();

                    // Deletes the old output and resets state before rebuilding, so a failed build
                    // cannot leave a stale file with a matching timestamp.
                    unload(platform);

                    //model reader settings for the source
                    sourceSettings = owner.buildSettings(ModelAsset2.this);
                    sourceSettings.id = getName4();
                    final String ext = sourceSettings.getFormatExtension();
                    // A prepend path is applied to texture names only when the source format
                    // extension is jmf or jma.
                    prependTexturePath = ext.equals("jmf") || ext.equals("jma");

                    //checksum of modeldata
                    checksum = computeChecksum();

                    //timestamp of the source and its json
                    sourceTime = computeSourceChecksum();

                    ///////////////////////
                    ////do time costy oper
                    AssetManager assetManager = AssetRepository.createAssetManager();

                    //read the model
                    model = assetManager.loadModelSync(sourceSettings);
                    // Passing true applies the material overrides, aliases and mesh material
                    // assignments as well as the map usages.
                    applyMaterials(model, platform, true);

                    HashSet<TextureAsset> usedTextures = new HashSet<TextureAsset>();
                    HashSet<Map> maps = Utils.listMaps(Utils.listMaterials(model, true));
                    for (Map map : maps) {
                        String texture = map.getTextureName();
                        if (texture != null) {
                            // When the prefix is used, the lookup path and the source path of a
                            // new texture both include it.
                            if (prependTexturePath && sourceSettings.prependTexturePath != null) {
                                texture = Stream.appendsSeparator(sourceSettings.prependTexturePath) + texture;
                            }

                            // The marker suffixes are checked before trimming. A name ending in
                            // the DOT3 marker becomes the lowercased trimmed path plus "_n", then
                            // "." and owner.textureFormat.
                            boolean isdot3 = texture.endsWith("#DOT3#");
                            boolean iscube = texture.endsWith("#CUBE#");
                            String str = new Stream(texture).trimExtension().getPath().toLowerCase();
                            if (isdot3) str += "_n";
                            if (iscube) str += "_c3";

                            map.setTexture(assetManager, str + "." + owner.textureFormat);

                            // An existing texture asset is looked up by the normalised name, so
                            // two maps that only differ in case or extension share one asset. The
                            // name the model gives is relative to its folder, where the texture is made.
                            TextureAsset textureAsset = owner.findTexture(getFilePath() + str);
                            // Only when no asset exists for the normalised name is a texture
                            // stream made in the texture directory and a new asset created. A
                            // normal-type map makes a normal-map texture.
                            if (textureAsset == null) {
                                Stream tex = owner.makeTextureStream(owner.getTextureDir(), new Stream(getFilePath(), texture));
                                boolean dot3 = map.type == Map.MapType.Normal;
                                textureAsset = owner.createTexture(getFilePath(), tex, dot3);
                            }

                            // If createTexture returns null, the map still gets its renamed
                            // texture but no asset is tracked for it.
                            if (textureAsset != null) {
                                usedTextures.add(textureAsset);
                                assert (isdot3 == textureAsset.isNormalMap());
                            }
                        }
                    }

                    //register the texture folder
                    assetManager.getTextureFinder().addFolder(owner.getTextureDir().getAbsolutePath());
                    //モデルが変換される
                    ModelWriterSettings writerSettings;
                    File normalDir = owner.getPlatformFile(platform);

                    // The model is written here. The returned settings carry the output stream and
                    // the motion outputs read below.
                    writerSettings = createWriterSettings(platform, model, normalDir);
                    // Stamps the output with the same value computeChecksum returns, so isUpToDate
                    // is true until a source or the JSON file changes.
                    FileTimestamps.setTimestamp(writerSettings.stream, checksum);
                    //モデルが変換される

                    TextureAsset[] uniqueTextures = new TextureAsset[usedTextures.size()];
                    usedTextures.toArray(uniqueTextures);
                    // Sorting gives a fixed order, so Arrays.equals detects a changed texture set
                    // and not just a different HashSet iteration order.
                    Arrays.sort(uniqueTextures);

                    TextureAsset[] oldTextures = ModelAsset2.this.textures;
                    ModelAsset2.this.textures = uniqueTextures;
                    if (!Arrays.equals(uniqueTextures, oldTextures)) {
                        // A reload is scheduled only when the texture set actually changed.
                        scheduleLoad(checksum);
                    }

                    //motion outputs

                    int size = writerSettings.motionsOut.size();
                    // A model is empty when it has no first-level meshes or children but does
                    // write motions. The load task recomputes this from the motion list.
                    setEmpty(model.getMeshes(0).isEmpty() && model.getNumChilds() == 0 && size > 0);

                    MotionFromStream[] newMotions = new MotionFromStream[size];
                    for (int i = 0; i < newMotions.length; i++) {
                        Stream stream = writerSettings.motionsOut.get(i);
                        // Motion outputs get the narrower source time rather than the full
                        // checksum.
                        FileTimestamps.setTimestamp(stream, sourceTime);

                        Stream streamfor = owner.motionStreamFor(stream, normalDir);
                        newMotions[i] = owner.createMotion(ModelAsset2.this, streamfor, false);
                    }
                    // Sorted so updateMotions can compare against the previous sorted array.
                    Arrays.sort(newMotions);
                    updateMotions(newMotions, checksum);

                    AssetRepository.notifyLoaded(ModelAsset2.this, platform);
                }
                return true;
            }));
        }


        {


            loadTask3 = new Task<Model>(task -> {
                // The load task always reads the owner's current platform output, whatever
                // platform was built.
                String platform = owner.getPlatform();

                checkNotStopped();
                AssetManager assetManager = owner.assetManager;
                ModelReaderSettings readerSettings2 = new ModelReaderSettings();

                readerSettings2.id = getName4();
                readerSettings2.stream = resolveStream(platform);
                // Uses the key from the owner's writer settings, so the reader matches how the
                // file was written.
                readerSettings2.key = owner.modelWriterSettings.key;

                Model model = IxleDex.get().read(assetManager, readerSettings2);
                // This recomputes empty from the loaded file. When the value changes, listeners
                // get a refresh before the asset-changed notice.
                boolean value = model.getMeshes(0).isEmpty() && model.getNumChilds() == 0 && !getMotions(false).isEmpty();
                if (ModelAsset2.this.empty != value) {
                    setEmpty(value);
                    owner.notifyChanged(ModelAsset2.this, AssetChangeListener.ChangeType.refresh);
                }
                owner.notifyAssetChanged(ModelAsset2.this, platform);
                return model;
            });

            // Registers the load task as a dependency of this asset.
            addDependency(loadTask3);


            // Removes any AsyncModel already registered under this name. If it had a loaded model,
            // that model is carried over so it is not read again.
            AsyncModel asyncModel2 = owner.assetManager.models.remove(getName4());

            asyncModel = new AsyncModel(owner.assetManager, assetName, loadTask3);
            if (asyncModel2 != null) {
                Model model;
                if ((model = asyncModel2.getIfLoaded()) != null) {
                    asyncModel.set(model);
                }
            }
        }


        // Both input arrays are sorted in place. Motions use the repository's path order, and each
        // motion stream is wrapped as a MotionFromStream.
        Arrays.sort(textures);
        Arrays.sort(motions, AssetRepository.PATH_ORDER);
        MotionFromStream[] newMotions = new MotionFromStream[motions.length];
        for (int i = 0; i < motions.length; i++) {
            newMotions[i] = owner.createMotion(this, motions[i], true);
        }
        this.settings = readerSettings;
        this.config = config;
        this.textures = textures;
        this.motions = newMotions;
        this.empty = empty;

        // Marks the new async model as in use (which starts its load, reading the settings and
        // lists assigned above) before it is published to the asset manager.
        asyncModel.use();

        owner.assetManager.models.add(readerSettings, asyncModel);

        // Runs after registration, once all fields are set.
        unloadIfMissing();
    }


    final Stream resolveStream(String platform) {
        // Returns the converted output path for a platform, as used by builds, up-to-date checks,
        // unloads and copies.
        return fileToStream(owner.getPlatformFile(platform));
    }

    private Stream fileToStream(File file) {
        // Maps the source stream into the given directory and swaps the extension for
        // owner.modelFormat.
        Stream relocated = owner.relocate(file, settings.stream);
        return relocated.withExtension(owner.modelFormat);
    }

    public final void invalidate(Array<String> platforms, boolean allPlatforms) {
        // The base unload runs first. Then either every platform output is dropped or only the
        // listed ones.
        unload();

        // Captured before unloading, so a model that was loaded or loading is read again
        // afterwards.
        boolean modelLoaded = asyncModel.isLoaded() || asyncModel.isLoading();

        boolean refresh = false;
        if (allPlatforms) {
            // With allPlatforms, a loaded model is always refreshed. In the listed case, a refresh
            // happens only if some listed platform passes owner.isPlatform.
            refresh |= modelLoaded;
            invalidateAll();
        } else {
            for (String platform : platforms) {
                if (owner.isPlatform(platform)) {
                    refresh |= modelLoaded;
                }
                unload(platform);
            }
        }

        if (refresh) {
            refreshModel();
        }
    }

    /**
     * Points every mesh material mapping that equals source at newSource. Nothing is unloaded when
     * no mapping matches.
     */
    final void replaceSource(String newSource, String source) {
        // Read before any change, so the refresh decision reflects the state before the unload.
        boolean refresh = asyncModel.isLoaded() || asyncModel.isLoading();
        boolean physical = false;
        Iterator<java.util.Map.Entry<ModelBuildOptionsSet.Geometry, String>> ite = config.meshPaths.entrySet().iterator();
        while (ite.hasNext()) {
            java.util.Map.Entry<ModelBuildOptionsSet.Geometry, String> mapping = ite.next();
            ModelBuildOptionsSet.Geometry key = mapping.getKey();
            String mat = mapping.getValue();
            if (source.equals(mat)) {
                mapping.setValue(newSource);
                physical |= true;
            }
        }

        if (physical) {
            unload();
            if (refresh) {
                refreshModel();
            }
        }
    }

    final void updateSource(String source) {
        // Only a model that is loaded or loading is refreshed. The model is refreshed when any
        // mesh mapping uses the changed source.
        boolean refresh = asyncModel.isLoaded() || asyncModel.isLoading();
        if (!refresh) {
            return;
        }

        boolean physical = false;
        for (String set : config.meshPaths.values()) {
            if (set.equals(source)) {
                physical = true;
                break;
            }
        }

        if (physical) {
            refreshModel();
        }
    }

    /**
     * Rewires the material dependencies of every platform's build task. Only the material tasks
     * for localPlatform are started.
     */
    private void refreshTasks(String localPlatform) {
        Task<?> task;
        boolean is;
        HashSet<MaterialPlatformAsset> dependencies = getDependencies();
        for (String platform : owner.getPlatforms()) {
            is = platform.equals(localPlatform);
            task = createLoadTask(platform);

            // Clears every dependency of the task, including one added by setPreloadTask, before
            // the material assets are linked.
            task.removeDependencies();
            for (MaterialPlatformAsset asset : dependencies) {
                // Called on the material asset with the model's task as the argument, once for
                // each referenced material platform asset.
                asset.addDependency(task);
                if (is) {
                    asset.startTask(platform);
                }
            }
        }
    }

    final void setSettings(ModelReaderSettings settings) {
        // Precondition: the new stream must map to the same directory-form name this asset is
        // keyed by.
        Check.checkArgument(getName4().equals(AssetRepository.toDirPath(settings.stream.getPath())));
        if (!Objects.equals(this.settings, settings)) {
            this.settings = settings;
            empty = false;
            unload();
        }

        // Every platform output is invalidated even when the settings are equal.
        invalidateAll();
    }

    /**
     * The base unload runs only on an actual change, so setting the same value twice does nothing.
     */
    private void setEmpty(boolean empty) {
        if (this.empty != empty) {
            this.empty = empty;
            unload();
        }
    }

    public final void setPreloadTask(Task<Boolean> task) {
        Task<?> ltask;

        // The preload task is queued, then made the only dependency of every platform build task.
        preloadTask = task;
        owner.queueTask(task, false, false);

        for (Task<Boolean> boolTask : tasks.values()) {
            ltask = boolTask;
            ltask.removeDependencies();
            ltask.addDependency(task);
        }
    }

    /**
     * Reads the source with the same texture renaming a build uses. It does not apply materials,
     * create texture assets or write anything.
     */
    public final Model loadModel(AssetManager assetManager) throws IOException {
        ModelReaderSettings readerSettings2 = owner.buildSettings(this);
        readerSettings2.id = getName4();
        String ext = readerSettings2.getFormatExtension();
        boolean prependTexturePath = ext.equals("jmf") || ext.equals("jma");

        Model model = assetManager.loadModelSync(readerSettings2);

        HashSet<Map> maps = Utils.listMaps(Utils.listMaterials(model, true));
        for (Map map : maps) {
            final String texture = map.getTextureName();
            if (texture != null) {
                String str = texture;
                if (prependTexturePath && readerSettings2.prependTexturePath != null) {
                    str = Stream.appendsSeparator(readerSettings2.prependTexturePath) + str;
                }

                boolean isdot3 = str.endsWith("#DOT3#");
                boolean iscube = str.endsWith("#CUBE#");
                str = new Stream(str).trimExtension().getPath().toLowerCase();
                if (isdot3) str += "_n";
                if (iscube) str += "_c3";

                // For example, with a prepend path and a jmf source, the map's texture becomes the
                // prefixed, trimmed, lowercased name plus "." and owner.textureFormat.
                map.setTexture(assetManager, str + "." + owner.textureFormat);
            }
        }
        return model;
    }

    /**
     * Queues a build only if the current platform task is not already running and the output is
     * stale. It then waits on that task with a timeout and returns the result.
     */
    public final boolean ensureLoaded() {
        String platform = owner.getPlatform();
        Task<?> task = createLoadTask(platform);
        if (!task.isComputing()) {
            if (!isUpToDate(platform)) {
                load(platform);
            }
        }
        return TaskWaiter.waitWithTimeout(task);
    }

    @Override
    protected final Task<?> createLoadTask(String platform) {
        return tasks.get(platform);
    }

    /**
     * Order matters: notify, wait until ready, check for stop, delete the old output and reset the
     * task, rewire materials, then queue the task.
     */
    public final void load(String platform) {
        AssetRepository.notifyLoading(this, platform);
        waitReady();
        checkNotStopped();
        unload(platform);
        refreshTasks(platform);
        owner.queueTask(createLoadTask(platform), true, false);
    }

    /**
     * Performs the same steps as the per-platform build task in the constructor, but as a direct
     * call.
     */
    private void loadInternal(String platform) throws IOException {
        long checksum;
        long sourceTime;
        boolean prependTexturePath;
        ModelReaderSettings readerSettings;
        Model model;

        checkNotStopped();

        unload(platform);

        //model reader settings for the source
        readerSettings = owner.buildSettings(this);
        readerSettings.id = getName4();
        final String ext = readerSettings.getFormatExtension();
        // As in the build task, the prefix is used only for jmf or jma sources.
        prependTexturePath = ext.equals("jmf") || ext.equals("jma");

        //checksum of modeldata
        checksum = computeChecksum();

        //timestamp of the source and its json
        sourceTime = computeSourceChecksum();

        ///////////////////////
        ////do time costy oper
        AssetManager assetManager = AssetRepository.createAssetManager();

        //read the model
        model = assetManager.loadModelSync(readerSettings);
        applyMaterials(model, platform, true);

        HashSet<TextureAsset> usedTextures = new HashSet<TextureAsset>();

        HashSet<Map> maps = Utils.listMaps(Utils.listMaterials(model, true));
        for (Map map : maps) {
            String texture = map.getTextureName();
            if (texture != null) {
                if (prependTexturePath && readerSettings.prependTexturePath != null) {
                    texture = Stream.appendsSeparator(readerSettings.prependTexturePath) + texture;
                }

                boolean isdot3 = texture.endsWith("#DOT3#");
                boolean iscube = texture.endsWith("#CUBE#");
                String str = new Stream(texture).trimExtension().getPath().toLowerCase();
                if (isdot3) str += "_n";
                if (iscube) str += "_c3";

                map.setTexture(assetManager, str + "." + owner.textureFormat);

                // The lookup key is the asset's file path plus the normalised name, without the
                // texture format extension.
                TextureAsset textureAsset = owner.findTexture(getFilePath() + str);
                if (textureAsset == null) {
                    Stream tex = owner.makeTextureStream(owner.getTextureDir(), new Stream(getFilePath(), texture));
                    boolean dot3 = map.type == Map.MapType.Normal;
                    textureAsset = owner.createTexture(getFilePath(), tex, dot3);
                }

                if (textureAsset != null) {
                    usedTextures.add(textureAsset);
                    assert (isdot3 == textureAsset.isNormalMap());
                }
            }
        }

        //register the texture folder
        assetManager.getTextureFinder().addFolder(owner.getTextureDir().getAbsolutePath());

        //モデルが変換される
        ModelWriterSettings writerSettings;
        File normalDir = owner.getPlatformFile(platform);

        writerSettings = createWriterSettings(platform, model, normalDir);
        // Keeps the output timestamp equal to computeChecksum, which isUpToDate compares against.
        FileTimestamps.setTimestamp(writerSettings.stream, checksum);
        //モデルが変換される

        TextureAsset[] uniqueTextures = new TextureAsset[usedTextures.size()];
        usedTextures.toArray(uniqueTextures);
        // Sorted so the comparison below ignores HashSet order.
        Arrays.sort(uniqueTextures);

        TextureAsset[] oldTextures = textures;
        textures = uniqueTextures;

        if (!Arrays.equals(uniqueTextures, oldTextures)) {
            scheduleLoad(checksum);
        }

        //motion outputs

        int size = writerSettings.motionsOut.size();
        // Uses the writer's motion output count, not the current motion list.
        setEmpty(model.getMeshes(0).isEmpty() && model.getNumChilds() == 0 && size > 0);


        MotionFromStream[] newMotions = new MotionFromStream[size];
        for (int i = 0; i < newMotions.length; i++) {
            Stream stream = writerSettings.motionsOut.get(i);
            FileTimestamps.setTimestamp(stream, sourceTime);

            Stream streamfor = owner.motionStreamFor(stream, normalDir);
            newMotions[i] = owner.createMotion(this, streamfor, false);
        }
        Arrays.sort(newMotions);
        updateMotions(newMotions, checksum);

        AssetRepository.notifyLoaded(this, platform);
    }

    /**
     * With replace false, only missing maps from the usage settings are added. With true,
     * overrides, aliases and mesh material assignments follow.
     */
    public final void applyMaterials(Model model, String platform, boolean replace) {

        for (java.util.Map.Entry mapping : config.usages.entrySet()) {
            String mat = (String) mapping.getKey();
            TreeSet<ModelBuildOptionsSet.TextureMapKey> maps = (TreeSet<ModelBuildOptionsSet.TextureMapKey>) mapping.getValue();

            MaterialStandard material = model.getMaterial(mat);
            if (material != null) {
                MapList mapList = material.getSurfaceDefault().getMapList();
                for (ModelBuildOptionsSet.TextureMapKey mapEntry : maps) {
                    // The diffuse map's UV offset and tiling are copied onto each added map, so it
                    // lines up with the diffuse texture.
                    Map def = mapList.get(Map.MapType.Diffuse);
                    Map map = mapList.get(mapEntry.type);
                    // Maps that already exist are never replaced here. Only missing types are
                    // created.
                    if (map == null) {
                        map = new Map(mapEntry.type);
                        map.setTexture(model.assets, mapEntry.name + "." + owner.textureFormat);
                        if (def != null) {
                            map.uOffset = def.uOffset;
                            map.vOffset = def.vOffset;
                            map.uTile = def.uTile;
                            map.vTile = def.vTile;
                        }
                        mapList.put(map);
                    }
                }
            }
        }

        if (!replace) {
            return;
        }

        // Overrides run before mesh assignment, so an alias can remove a material before geometry
        // keys are set.
        applyMaterialOverrides(model);


        for (java.util.Map.Entry mapping : config.meshPaths.entrySet()) {
            ModelBuildOptionsSet.Geometry key = (ModelBuildOptionsSet.Geometry) mapping.getKey();
            String mat = (String) mapping.getValue();

            // Entries whose geometry cannot be resolved in this model, or whose material asset is
            // unknown, are skipped.
            GeometryData geometry = key.resolve(model);
            MaterialPlatformAsset materialAsset = owner.getMaterialPlatform(mat);
            if (geometry != null && materialAsset != null) {
                Material material = materialAsset.getMaterial(platform);
                // The membership check uses the material asset's name. When the model's material
                // collection is null, nothing is added but the geometry key is still set.
                if (model.assets.materials != null && !model.assets.materials.contains(materialAsset.getName4())) {
                    model.assets.materials.add(material);
                }
                geometry.setMaterialKey(material.getKey());
            }
        }
    }

    private void applyMaterialOverrides(Model model) {
        java.util.Map<String, String> properties = config.textureNames;
        for (java.util.Map.Entry mapping : properties.entrySet()) {
            String key = (String) mapping.getKey();
            String prop = (String) mapping.getValue();

            // Each key names a material group and a property. Both are parsed from the same key.
            MaterialStandard material = model.getMaterial(ModelBuildOptionsSet.MaterialProperty.parseGroup(key));
            if (material != null) {
                SurfaceStandard surface = material.getSurfaceDefault();
                switch (ModelBuildOptionsSet.MaterialProperty.parseProperty(key)) {
                    case ambient:
                        // Colour values are parsed with TagUtil.parseColor3, while scalar and flag
                        // values use ParserUtils.
                        surface.ambient.set(TagUtil.parseColor3(prop));
                        break;
                    case diffuse:
                        surface.diffuse.set(TagUtil.parseColor3(prop));
                        break;
                    case emission:
                        surface.emission.set(TagUtil.parseColor3(prop));
                        break;
                    case specular:
                        surface.specular.set(TagUtil.parseColor3(prop));
                        break;
                    case shininess:
                        surface.setShininess(ParserUtils.parseFloat(prop));
                        break;
                    case transparency:
                        surface.setTransparency(ParserUtils.parseFloat(prop));
                        break;
                    case twoSided:
                        surface.setTwoSided(ParserUtils.parseBool(prop));
                        break;
                    case receiveLight:
                        surface.setReceiveLight(ParserUtils.parseBool(prop));
                        break;
                    case forceAlphaTest:
                        surface.setForceAlphaTest(ParserUtils.parseBool(prop));
                        break;
                    case useDiffuseAlpha:
                        surface.setUseDiffuseAlpha(ParserUtils.parseBool(prop));
                        break;
                    case map:
                        // A decoded map with a texture name replaces the surface map of that type.
                        // Without one, any existing map of that type is removed and its asset
                        // references are dropped.
                        Map map = ModelBuildOptionsSet.MaterialProperty.decodeMap(model.assets, prop);
                        if (map.getTextureName() != null) {
                            surface.getMapList().put(map);
                        } else {
                            Map existing;
                            if ((existing = surface.getMapList().remove(map.type)) != null) {
                                existing.unreferenceAssets();
                            }
                        }
                }
            }
        }

        // Aliases run after the property overrides. Each key material is replaced by its value
        // material only when both exist in the model.
        properties = config.aliases;
        for (java.util.Map.Entry mapping : properties.entrySet()) {
            MaterialStandard preDeleteMaterial = model.getMaterial((String) mapping.getKey());
            MaterialStandard replacement = model.getMaterial((String) mapping.getValue());
            if (preDeleteMaterial != null && replacement != null) {
                Utils.removeAndReplaceMaterial(model, preDeleteMaterial, replacement);
            }
        }
    }

    /**
     * Splits old and new motions into removed, added and kept. For example, old [a,b] and new
     * [b,c] give removed [a], added [c] and refreshed [b].
     */
    private void updateMotions(MotionFromStream[] newMotions,
                               long amodelTime) {
        MotionFromStream[] oldMotions = motions;
        Array<MotionFromStream> removeMotions = new Array<>();
        Array<MotionFromStream> addedMotions = new Array<>();
        Array<MotionFromStream> updatedMotions = new Array<>();

        // Starts with all old motions. Each new motion is struck off this list, which leaves only
        // motions no longer produced.
        removeMotions.addAll(Arrays.asList(oldMotions));

        for (MotionFromStream motion : newMotions) {
            removeMotions.remove(motion);
            addedMotions.add(motion);
            updatedMotions.add(motion);
        }

        for (MotionFromStream motion : oldMotions) {
            addedMotions.remove(motion);
        }

        // Keeps only motions present in both the old and new lists.
        updatedMotions.removeAll(removeMotions);
        updatedMotions.removeAll(addedMotions);

        motions = newMotions;
        // A reload is scheduled only when the sorted arrays differ.
        if (!Arrays.equals(newMotions, oldMotions)) {
            scheduleLoad(amodelTime);
        }

        //release assets
        for (MotionFromStream aremovedMotions : removeMotions) {
            // Released after the field is swapped, so motions no longer present are not served
            // afterwards.
            owner.releaseMotion(aremovedMotions);
        }

        //notify added motions
        for (MotionFromStream value : addedMotions) {
            owner.notifyMotion(value, null, AssetChangeListener.ChangeType.add);
        }

        //update changed
        for (MotionFromStream updatedMotion : updatedMotions) {
            owner.notifyMotion(updatedMotion, null, AssetChangeListener.ChangeType.refresh);
        }
    }

    /**
     * Stale when the output file is missing or its stored timestamp differs from computeChecksum.
     * Any difference, older or newer, counts as stale.
     */
    public final boolean isUpToDate(String platform) {
        Stream stream;
        File dstFile;
        long dstTime;
        long srcTime;

        stream = resolveStream(platform);
        if (!(dstFile = new File(stream.getPath())).exists()) {
            return false;
        }

        dstTime = FileTimestamps.getTimestamp(dstFile);
        srcTime = computeChecksum();

        if (dstTime != srcTime) {
            return false;
        }

        return true;
    }

    /**
     * Returns the latest timestamp over every settings stream collected from the built reader
     * settings and the JSON stream. runLoad is called first.
     */
    private long computeChecksum() {
        ModelReaderSettings readerSettings;
        Array<Stream> streams;

        runLoad();

        readerSettings = owner.buildSettings(this);
        Array<ModelReaderSettings> settingsList = AssetRepository.collectSettings(readerSettings);

        streams = new Array<>();
        for (ModelReaderSettings settings : settingsList) {
            streams.add(settings.stream);
        }

        return FileTimestamps.getLatestTimestamp(streams, openStream());
    }

    /**
     * Returns the latest timestamp of the primary source stream and the JSON stream only.
     */
    private long computeSourceChecksum() {
        ModelReaderSettings readerSettings;

        runLoad();

        readerSettings = owner.buildSettings(this);

        return FileTimestamps.getLatestTimestamp(new Stream[]{
                        readerSettings.stream, openStream()}
        );
    }

    public final void invalidateAll() {
        for (String platform : owner.getPlatforms()) {
            unload(platform);
        }
    }

    /**
     * Invalidates retargeted users and prepares motions for the platform, deletes its output and
     * resets its build task. The in-memory model is released only when owner.isPlatform accepts
     * the platform.
     */
    final void unload(String platform) {
        for (RetargetedMotionAsset user : findUsers(false)) {
            user.invalidate(platform);
        }

        for (BaseMotionAsset motion : getMotions(false)) {
            motion.prepareAsset(platform);
        }

        FileUtils.deleteStream(resolveStream(platform));

        // Resetting the task lets a later load or ensureLoaded run the build again.
        createLoadTask(platform).reset();
        AssetRepository.notifyReset(this, platform);
        //release the model only for the matching platform
        if (!owner.isPlatform(platform)) {
            return;
        }

        releaseModel();
    }

    public final Array<RetargetedMotionAsset> getUsers() {
        return findUsers(true);
    }

    /**
     * A retarget counts as a user when isLoaded2 returns this asset or its skeleton is one of this
     * model's motions. A true argument makes getMotions call ensureLoaded first.
     */
    private Array<RetargetedMotionAsset> findUsers(boolean reset) {
        Array<RetargetedMotionAsset> result = new Array<RetargetedMotionAsset>();
        Array<MotionFromStream> motions = getMotions(reset);
        for (RetargetedMotionAsset retarget : owner.getNodes()) {
            if (retarget.isLoaded2() == this || motions.contains(retarget.getSkeletonAsset())) {
                result.add(retarget);
            }
        }
        return result;
    }

    public final ModelReaderSettings createSettings() {
        return owner.buildSettings(this);
    }

    public final Model getModel() {
        return asyncModel.get();
    }

    /**
     * Drops the current model, then asks the AsyncModel again. With loadTask3 reset, the file can
     * be read anew.
     */
    final void refreshModel() {
        releaseModel();
        getModel();
    }

    public final boolean isLoaded() {
        Model loaded = asyncModel.getIfLoaded();
        if (loaded != null) {
            return true;
        }
        return false;
    }

    /**
     * Performs the same read as loadTask3, as a method.
     */
    private Model readModel(String platform) throws Throwable {
        checkNotStopped();
        AssetManager assetManager = owner.assetManager;
        ModelReaderSettings readerSettings2 = new ModelReaderSettings();

        readerSettings2.id = getName4();
        readerSettings2.stream = resolveStream(platform);
        readerSettings2.key = owner.modelWriterSettings.key;

        Model model = IxleDex.get().read(assetManager, readerSettings2);
        boolean value = model.getMeshes(0).isEmpty() && model.getNumChilds() == 0 && !getMotions(false).isEmpty();
        if (empty != value) {
            setEmpty(value);
            owner.notifyChanged(this, AssetChangeListener.ChangeType.refresh);
        }
        owner.notifyAssetChanged(this, platform);
        return model;
    }

    /**
     * When the asset is stopped, its AsyncModel is also unregistered from the asset manager and
     * released. In every case loadTask3 is reset and the held model is cleared.
     */
    private void releaseModel() {
        boolean wasStopped;
        if (wasStopped = stopped) {
            owner.assetManager.models.remove(getName4());
            release2();
        }
        loadTask3.reset();
        Model model = asyncModel.set(null);
        // Listeners are notified when a model was actually held, or when the asset was stopped.
        if (wasStopped || model != null) {
            owner.notifyChanged(this, AssetChangeListener.ChangeType.refresh);
        }
        if (model != null) {
            // The cleared model is handed to the owner's releaser rather than dropped here.
            owner.modelReleaser.release(model);
        }
    }

    @Deprecated
    public final boolean isEmpty2() {
        return empty;
    }

    /**
     * Returns a new list built from the current array, so callers cannot change the field. A null
     * array gives an empty list.
     */
    public final Array<MotionFromStream> getMotions(boolean ensureLoaded) {
        if (ensureLoaded) {
            ensureLoaded();
        }

        MotionFromStream[] loaded = this.motions;
        Array<MotionFromStream> motionList;
        if (loaded != null) {
            motionList = new Array<MotionFromStream>(loaded.length);
            motionList.addAll(Arrays.asList(loaded));
        } else {
            motionList = new Array<MotionFromStream>(0);
        }
        return motionList;
    }

    /**
     * Like getMotions: with ensureLoaded true, the current platform build may run first, and a
     * copy is returned.
     */
    public final Array<TextureAsset> getTextures(boolean ensureLoaded) {
        Array<TextureAsset> assetList;
        if (ensureLoaded) {
            ensureLoaded();
        }

        TextureAsset[] loaded = this.textures;
        if (loaded != null) {
            assetList = new Array<TextureAsset>(loaded.length);
            assetList.addAll(Arrays.asList(loaded));
        } else {
            assetList = new Array<TextureAsset>(0);
        }
        return assetList;
    }

    /**
     * Collects the distinct material platform assets named by the mesh mappings. Unknown names are
     * skipped.
     */
    final HashSet<MaterialPlatformAsset> getDependencies() {

        Collection<String> materialPaths;
        MaterialPlatformAsset materialAsset;

        HashSet<MaterialPlatformAsset> result = new HashSet<>();

        materialPaths = config.meshPaths.values();
        for (String materialPath : materialPaths) {
            materialAsset = owner.getMaterialPlatform(materialPath);
            if (materialAsset != null) {
                result.add(materialAsset);
            }
        }

        return result;
    }

    /**
     * Copies the converted file for the platform into buildPath under the asset's path. The
     * returned DefaultAsset records the copied stream, any error and completion.
     */
    final DefaultAsset
    copyTextures(File buildPath, String platform) {
        Task<Boolean> task;
        DefaultAsset build;
        checkNotStopped();

        build = new DefaultAsset();
        // The copy task first rethrows the exception of any failed dependency, such as a texture
        // copy, so a copy never follows a failed texture.
        build.task = new Task<Boolean>(task1 -> {
            File targetFile;

            checkNotStopped();
            for (Task<?> t : build.task.getDependencies()) {
                if (t.getState() == Task.TaskState.Failed) {
                    throw t.getException();
                }
            }

            targetFile = new File(buildPath, getFilePath());

            FileUtils.createDirectories(targetFile);

            try {
                File stream = resolveStream(platform).copyTo(targetFile, false);
                build.readyStreams.add(new Stream(stream.getAbsolutePath()));
            } catch (Throwable exc) {
                build.error = exc;
                throw exc;
            } finally {
                // done is set whether the copy succeeds or fails. error holds the failure.
                build.done = true;
            }
            return true;
        });
        addDependency(build.task);

        //copy the used textures first
        task = new Task<Boolean>(task1 -> {
            checkNotStopped();
            AssetBuildInfo info;
            for (TextureAsset asset : getTextures(true)) {
                info = asset.copyToCache(buildPath, platform);
                build.task.addDependency(info.task);
            }
            return true;
        });

        owner.queueTask(task, false, false);
        // The texture task is queued before the copy task and made its dependency, so the copy
        // waits for the texture tasks to be added.
        build.task.addDependency(task);
        owner.queueTask(build.task, false, false);
        return build;
    }

    /**
     * Writes the model with settings cloned from the owner and adjusted per platform and build
     * options. The returned settings give the output stream and motion outputs.
     */
    private ModelWriterSettings createWriterSettings(String platform, Model model, File normalDir) throws IOException {
        if (model == null) {
            throw new IOException();
        }

        String animationPostfix = AssetRepository.getName3(assetName);
        // Slashes are removed from the postfix. If the postfix is "hero", an animation "Run"
        // becomes "run.hero" while "Hero" stays as "hero".
        animationPostfix = animationPostfix.replace("/", "");

        for (int i = 0; i < model.getNumAnimations(); i++) {
            Animation animation = model.getAnimation(i);
            if (!animation.name.equalsIgnoreCase(animationPostfix)) {
                animation.name += "." + animationPostfix;
            }
            animation.name = animation.name.toLowerCase();
        }

        ModelBuildOptions buildOptions = config.getAsset(platform);
        ModelWriterSettings writerSettings = owner.modelWriterSettings.clone();

        // If the owner configures an optimizer, it is replaced by the best options for this model,
        // with the owner's optimization flags added.
        if (writerSettings.optimizer != null) {
            writerSettings.optimizer = Optimizer.getBestOptions(model);
            writerSettings.optimizer.setOptimizations(writerSettings.optimizer.getOptimizations()
                    | owner.modelWriterSettings.optimizer.getOptimizations());
        }

        writerSettings.setTextureWriterIgnore();
        writerSettings.lzmaCompression = buildOptions.lzma;
        writerSettings.stream = fileToStream(normalDir);
        // Motions get their own output directory only when the owner is configured. Otherwise
        // motionsDir is null.
        writerSettings.motionsDir = owner.configured ? new Stream(normalDir.getAbsolutePath(), getFilePath()) : null;

        // For a model with no meshes and no children, unused skeleton attributes are kept.
        if (model.getMeshes().isEmpty() && model.getNumChilds() == 0 && writerSettings.optimizer != null) {
            writerSettings.optimizer.setRemoveUnusedSkeletonAttributes(false);
        }

        String lcast = owner.modelFormat.toLowerCase();

        IModelWriter writer;
        // The writer is chosen by the owner's model format, ignoring case. Any format other than
        // jmf, jma, 3ds or obj throws IllegalStateException.
        if (lcast.equalsIgnoreCase("jmf")) writer = new JmfWriter();
        else if (lcast.equalsIgnoreCase("jma")) writer = new JmaWriter();
        else if (lcast.equalsIgnoreCase("3ds")) writer = new Ds3Writer();
        else if (lcast.equalsIgnoreCase("obj")) writer = new ObjWriter();
        else throw new IllegalStateException();

        writer.write(model, writerSettings);
        return writerSettings;
    }

    /**
     * Spins, yielding each pass, until no platform build task, no load task and no preload task is
     * computing.
     */
    private void waitForTasks() {
        while (true) {
            boolean computing = false;
            for (Task<Boolean> task : tasks.values()) {
                if (task.isComputing()) {
                    computing = true;
                    break;
                }
            }
            if (!computing
                    && !loadTask3.isComputing()
                    && (preloadTask == null || !preloadTask.isComputing())) {
                break;
            }
            ParserUtils.yield();
        }
    }

    /**
     * True while any platform build task is computing. The load and preload tasks are not checked.
     */
    private boolean isComputing2() {
        for (Task<Boolean> task : tasks.values()) {
            if (task.isComputing()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Waits for all tasks and for each motion's load, marks the asset stopped, then starts each
     * motion's reload.
     */
    private void finishLoad() {
        while (true) {

            boolean computing = false;
            for (Task<Boolean> task : tasks.values()) {
                if (task.isComputing()) {
                    computing = true;
                    break;
                }
            }
            if (!computing
                    && !loadTask3.isComputing()
                    && (preloadTask == null || !preloadTask.isComputing())) {
                break;
            }
            ParserUtils.yield();
        }
        for (BaseMotionAsset asset : getMotions(false)) {
            asset.waitForLoad();
        }
        // stopped is set before the motions reload, so a later releaseModel also unregisters and
        // releases the AsyncModel.
        stopped = true;
        for (BaseMotionAsset asset : getMotions(false)) {
            asset.beginReload();
        }
    }

    @Override
    protected final void postLoad() {
        while (true) {
            boolean computing = false;
            for (Task<Boolean> task : tasks.values()) {
                if (task.isComputing()) {
                    computing = true;
                    break;
                }
            }
            if (!computing
                    && !loadTask3.isComputing()
                    && (preloadTask == null || !preloadTask.isComputing())) {
                break;
            }
            ParserUtils.yield();
        }
        for (BaseMotionAsset asset : getMotions(false)) {
            asset.waitForLoad();
        }
        stopped = true;
        for (BaseMotionAsset asset : getMotions(false)) {
            asset.beginReload();
        }
        invalidateAll();
        closeStream();
    }

    final void release2() {
        // A second call throws, so releaseModel must not reach this twice on a stopped asset.
        if (released) {
            throw new IllegalStateException();
        }
        asyncModel.release();
        released = true;
    }

    @Override
    protected final Stream openStream() {
        // The asset's JSON lives in the owner's JSON directory as assetName plus
        // ".modelasset.json". Its timestamp is part of both timestamp values.
        return new Stream(owner.getJsonDir().getPath(), assetName + ".modelasset.json");
    }

    @Override
    protected final Stream createStream() throws IOException {
        Array<TextureAsset> _textures;
        Array<MotionFromStream> _motions;

        String name = getName4();

        String[] textures = new String[(_textures = getTextures(false)).size()];
        for (int i = 0; i < textures.length; i++) {
            textures[i] = _textures.get(i).getName4();
        }

        Stream[] motions = new Stream[(_motions = getMotions(false)).size()];
        for (int i = 0; i < motions.length; i++) {
            motions[i] = _motions.get(i).settings.stream;
        }

        return new ModelAsset(name, settings, config, empty, textures, motions).write(owner);
    }

    public final ModelReaderSettings getSettings() {
        return settings;
    }

    public final ModelBuildOptionsSet getConfig() {
        return config;
    }

    final Task<Model> getLoadTask() {
        return loadTask3;
    }

    public final AsyncModel getAsyncModel() {
        return asyncModel;
    }
}
