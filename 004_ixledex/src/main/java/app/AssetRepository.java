/*
 * Keeps models, textures, motions, materials, material and animation graphs, splines, retarget
 * infos and bank nodes in TreeMaps keyed by normalised path, and keeps levels in a list. Every map
 * access holds the repository's monitor. Most mutators change a map inside a synchronized block
 * and then fire the manipulators' event outside it. Model import and reload run as Tasks on the
 * single WorkerQueue and report through a ModelLoadTask's error, finished and done fields. load
 * fills the maps through the Loader callbacks that AssetRepo.forEachAsset drives. save walks the
 * maps back out, writing one descriptor per asset and then the repository file.
 */
package app;

import ixledex.editor.BonzaiEditor;
import ixledex.tool.io.FileUtils;

import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.material.graph.MaterialGraph;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.writer.ModelWriterSettings;
import com.ixledex.model.writer.WriterSettings;
import com.ixledex.serialize.api.Serializer;
import com.ixledex.spline.Spline;
import com.ixledex.texture.TextureID;
import com.ixledex.texture.TextureLoader;
import com.ixledex.threading.Task;
import com.ixledex.threading.WorkerQueue;
import com.ixledex.util.Array;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.UnaryOperator;

/**
 * The assets of one project in memory: models, textures, motions, materials, material and
 * animation graphs, splines, retarget infos, the game-object bank and the levels, keyed by their
 * normalised asset path ("/folder/name"). Sources and descriptor files live in the project
 * directory, built outputs in assets-build/PLATFORM. The list of assets is the assetrepo file
 * (AssetRepo); each asset has its own descriptor file, written as JSON when the repository is
 * bundled, as XML otherwise. Asset work runs on the repository's own queue; changes are told to
 * the editor's event dispatcher.
 */
public final class AssetRepository {

    /** Built outputs go under this folder of the project, one sub-folder per platform. */
    private static final String BUILD_DIR = "assets-build";
    /**
     * The platform a new repository starts with. Loader.setPlatforms also falls back to it when
     * the repository file lists none, so the platform list is not left empty by construction or
     * load.
     */
    private static final String DEFAULT_PLATFORM = "default";

    /** Sorts streams by path. */
    public static final Comparator<Stream> PATH_ORDER = Comparator.comparing(Stream::getPath);

    /** Receives the assets read from the project files, in the order AssetRepo.forEachAsset gives them. */
    public interface RepositoryWriter {
        /**
         * The Loader implements these. For each asset callback it treats a null argument as a
         * missing asset and skips it; only the two texture and model callbacks also log the name.
         */
        void setPlatforms(String[] platforms);

        void addModel(String name, TextureDescriptorWriter texture);

        void addPrefab(String name, ModelAsset model);

        void addSpline(RetargetAsset retargetInfo);

        void addTexture(MotionRetargetAsset motion);

        void addAnimGraph(AnimGraphAsset graph);

        void addMaterial(MaterialGraphAsset graph);

        void addNode(MaterialAsset material);

        void addSplineEntry(SplineAsset spline);

        void addComponentRef(GameObjectAsset gameObject);

        void addComponentSet(LevelAsset level);
    }

    /** Frees GPU textures on the GL thread. */
    final class GlContext {
        /**
         * Passes the unload to the application's runInGl, which supplies the GL API. loader and
         * texture are captured by the lambda, so they must still be valid whenever it runs.
         */
        void unloadTexture(TextureLoader loader, TextureID texture) {
            editor.getApplication().runInGl(api -> loader.unloadTexture(api, texture));
        }
    }

    /** Frees the GL state of models that are no longer used, on the GL thread. */
    final class ModelReleaser {
        /**
         * Like GlContext, the destroy is handed to runInGl with the GL API it supplies, so the
         * model is not destroyed on the calling thread.
         */
        void release(Model model) {
            editor.getApplication().runInGl(api -> model.destroy(api));
        }
    }

    private final BonzaiEditor editor;
    private final File root;
    private String configName = "project";
    /**
     * Chooses JSON (true) or XML descriptors. isBundled, isJson and useJson all read it, and
     * setLocation is its only writer.
     */
    private boolean bundled = true;
    private final Array<String> platforms = new Array<>();
    /**
     * The platform the editor shows. The Loader sets it to the first listed platform. Build, load
     * and compile reports for any other platform are dropped by isPlatform checks.
     */
    private String platform = DEFAULT_PLATFORM;
    /**
     * The one queue for asset tasks. cleanTasks polls isBusy on it before scanning files, and
     * unloadAll stops it.
     */
    private final WorkerQueue queue = new WorkerQueue("asset-repository");
    /**
     * Set together by setImportListeners. With no selector, every map an OBJ's libraries name is
     * copied on import. With no listener, missing libraries and maps are skipped.
     */
    private UnaryOperator<Set<String>> referenceSelector;
    private StreamNotFoundListener notFoundListener;

    final AssetManager assetManager = createAssetManager();
    final String textureFormat = "tex";
    final String modelFormat = "jmf";
    final ModelWriterSettings modelWriterSettings = new ModelWriterSettings();
    final WriterSettings writerSettings = new WriterSettings();
    /** Motions are written beside their model in the platform folder. */
    final boolean configured = true;
    /**
     * One instance each, made with the repository. Both reach the editor's application through the
     * outer instance.
     */
    final GlContext context = new GlContext();
    final ModelReleaser modelReleaser = new ModelReleaser();

    /**
     * TreeMaps, so iteration and every getter built from values() follow path order.
     */
    private final TreeMap<String, ModelAsset2> models = new TreeMap<>();
    private final TreeMap<String, TextureAsset> textures = new TreeMap<>();
    private final TreeMap<String, BaseMotionAsset> motions = new TreeMap<>();
    private final TreeMap<String, MaterialPlatformAsset> materials = new TreeMap<>();
    private final TreeMap<String, MaterialAsset2> materialGraphs = new TreeMap<>();
    private final TreeMap<String, AnimGraph> animGraphs = new TreeMap<>();
    private final TreeMap<String, Spline> splines = new TreeMap<>();
    private final TreeMap<String, RetargetInfo> retargetInfos = new TreeMap<>();
    /**
     * Bank game objects, keyed by the name of the root node the Loader or addSceneNode stores.
     */
    private final TreeMap<String, SceneNode> nodes = new TreeMap<>();
    /**
     * Levels are kept in insertion order and are not keyed, so two levels may share a name.
     */
    private final Array<SceneGraph> scenes = new Array<>();

    public AssetRepository(BonzaiEditor editor, File directory) {
        this.editor = editor;
        this.root = directory;
        // The default platform is added here, so createModel, createTexture, createMaterial and
        // createPlatformMap give new assets at least one platform entry before any project is
        // loaded.
        platforms.add(DEFAULT_PLATFORM);
    }

    // ---- paths

    /** Forward slashes, one leading slash, no doubled or trailing slash: "a\\b//c/" gives "/a/b/c". */
    public static String normalizePath(String path) {
        String p = path.replace('\\', '/');
        // The replace repeats until no "//" remains, because one pass turns "///" into "//". A
        // single replace would leave a doubled slash.
        while (p.contains("//")) {
            p = p.replace("//", "/");
        }
        // Empty input becomes "/" here. The trailing-slash loop below stops at length 1, so the
        // root itself is kept.
        if (!p.startsWith("/")) {
            p = "/" + p;
        }
        // Example: "a/" has become "/a/" by this point and leaves the loop as "/a".
        while (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    /** The asset name of a file path. */
    public static String toDirPath(String path) {
        return normalizePath(path);
    }

    /** A folder path with leading and trailing slash: "a/b" gives "/a/b/", "" gives "/". */
    public static String toDirectoryPath(String path) {
        // null is taken as the root folder. normalizePath only ends in "/" for the root itself, so
        // every other path gets the slash appended.
        String p = normalizePath(path == null ? "" : path);
        return p.endsWith("/") ? p : p + "/";
    }

    /** The folder of an asset name, as toDirectoryPath gives it: "/a/b/c" gives "/a/b/". */
    public static String getLocation2(String name) {
        String p = normalizePath(name);
        // For a top-level name "/c", lastIndexOf gives 0 and the substring is empty, so the result
        // is "/". "/" itself also gives "/".
        return toDirectoryPath(p.substring(0, p.lastIndexOf('/')));
    }

    /** The last part of an asset name: "/a/b/c" gives "c". */
    public static String getName3(String name) {
        String p = normalizePath(name);
        // For "/" the result is the empty string.
        return p.substring(p.lastIndexOf('/') + 1);
    }

    /** True for a normalised asset name that names a file (not a folder). */
    public static boolean isNormalizedFile(String name) {
        // Rejects null, "/" and any string that normalisation would change. "a/b" lacks the
        // leading slash and "/a/" has a trailing one, so both give false.
        return name != null && name.length() > 1 && name.equals(normalizePath(name));
    }

    public static AssetManager createAssetManager() {
        return AssetManager.create(true);
    }

    /** The settings and those of its levels of detail, and of the extra files it reads. */
    public static Array<ModelReaderSettings> collectSettings(ModelReaderSettings settings) {
        Array<ModelReaderSettings> result = new Array<>();
        collectInto(result, settings);
        return result;
    }

    /**
     * The walk is depth-first. First come the settings themselves, then one entry per extra
     * stream, then lod1, lod2 and lod3 in turn with their own streams. A null level ends its
     * branch, so settings with a texture stream and only lod1 give [settings, texture, lod1].
     */
    private static void collectInto(Array<ModelReaderSettings> result, ModelReaderSettings settings) {
        if (settings == null) {
            return;
        }
        result.add(settings);
        addStream(result, settings.animationStream);
        addStream(result, settings.textureStream);
        addStream(result, settings.weaponStream);
        if (settings.animationAdditional != null) {
            for (Stream stream : settings.animationAdditional) {
                addStream(result, stream);
            }
        }
        collectInto(result, settings.lod1);
        collectInto(result, settings.lod2);
        collectInto(result, settings.lod3);
    }

    private static void addStream(Array<ModelReaderSettings> result, Stream stream) {
        if (stream != null) {
            // A bare stream is wrapped in new settings, so callers can read every entry's stream
            // field alike.
            result.add(new ModelReaderSettings(stream));
        }
    }

    public final File getRoot() {
        return root;
    }

    /**
     * Models, textures and descriptors all share the project root, so asset name "/a/b" is the
     * file root/a/b.
     */
    public final File getModelDir() {
        return root;
    }

    public final File getTextureDir() {
        return root;
    }

    /** Descriptor files (.modelasset, .textureasset, ...) are kept beside the sources. */
    public final File getJsonDir() {
        return root;
    }

    public final File getOutputDir() {
        return getJsonDir();
    }

    public final File getDirectory() {
        return getJsonDir();
    }

    public final File getPlatformDir(String platform) {
        // Example: platform "pc" under root /p gives the folder /p/assets-build/pc.
        return new File(new File(root, BUILD_DIR), platform);
    }

    public final File getPlatformFile(String platform) {
        return getPlatformDir(platform);
    }

    public final String toLocalPath(String platform) {
        return getPlatformDir(platform).getPath();
    }

    public final Stream openStreamAt(String directory, Stream stream) {
        return new Stream(directory, stream.getPath());
    }

    /** The stream of an asset-relative path inside a folder. */
    public final Stream relocate(File directory, Stream stream) {
        // The stream's own path is kept as the asset-relative part below the folder.
        return new Stream(directory.getPath(), stream.getPath());
    }

    public final Stream resolveSource(File directory, Stream stream) {
        return relocate(directory, stream);
    }

    public final Stream resolveOutput(File directory, Stream stream) {
        return relocate(directory, stream);
    }

    public final Stream makeTextureStream(File directory, Stream texture) {
        return relocate(directory, texture);
    }

    /** A motion written into a platform folder, as the asset-relative stream its asset is named after. */
    public final Stream motionStreamFor(Stream written, File platformDir) {
        // Takes the written motion's path relative to the platform folder and normalises it, so
        // the name has one leading slash and forward slashes.
        return new Stream(normalizePath(written.relativize(new Stream(platformDir.getPath())).getPath()));
    }

    public final String getConfigName() {
        return configName;
    }

    /** True when the project files are JSON. */
    public final boolean isBundled() {
        return bundled;
    }

    public final boolean isJson() {
        return bundled;
    }

    public final boolean useJson() {
        return bundled;
    }

    /** Serializer for component fields that refer to models and motions by asset name. */
    public final Serializer getSerializer() {
        // A new Serializer is built on each call. Both serializers are bound to this repository,
        // so names resolve against its maps at the time of use.
        Serializer serializer = new Serializer();
        serializer.registerSerializable(new ModelSerializer(this));
        serializer.registerSerializable(new MotionSerializer(this));
        return serializer;
    }

    public final AssetManager getAssetManager() {
        return assetManager;
    }

    // ---- platforms

    public final String[] getPlatforms() {
        // A new array is made on each call, so callers may change it without touching the platform
        // list.
        String[] result = new String[platforms.size()];
        platforms.toArray(result);
        return result;
    }

    /** The platform the editor shows. */
    public final String getPlatform() {
        return platform;
    }

    public final boolean isPlatform(String platform) {
        // Uses equals on the shown platform, so a null argument gives false.
        return this.platform.equals(platform);
    }

    /** The build options of a model for one platform (the model's config, per platform name). */
    public final ModelReaderSettings buildSettings(ModelAsset2 model) {
        // The clone is changed rather than the model's settings. Its stream is pointed at the
        // model file below the model folder, while the model keeps its asset-relative stream.
        ModelReaderSettings settings = model.getSettings().clone();
        settings.stream = new Stream(getModelDir().getPath(), model.getSettings().stream.getPath());
        return settings;
    }

    /** One export switch per platform, for a new retargeted motion. */
    public final MotionBuildOptionsSet createPlatformMap() {
        // Has one entry per platform listed now. A platform added later has no entry in this set.
        MotionBuildOptionsSet set = new MotionBuildOptionsSet();
        for (String platform : platforms) {
            set.entries.put(platform, new ExportSettings());
        }
        return set;
    }

    /** The built outputs of the platform are dropped, and every asset is rebuilt for it when next used. */
    public final void removePlatform(String platform) {
        // Deletes only that platform's build folder; the platform list itself is not changed here.
        // Each model, texture and retargeted motion then gets a one-element list, so only that
        // platform's outputs are invalidated.
        FileUtils.deleteRecursively(getPlatformDir(platform));
        Array<String> list = Array.of(platform);
        for (ModelAsset2 model : getModels()) {
            model.invalidate(list, false);
        }
        for (TextureAsset texture : getTextureAssets()) {
            texture.update(false, list);
        }
        for (RetargetedMotionAsset motion : getNodes()) {
            motion.reloadAssets(list);
        }
    }

    /** Deletes the build folder of every platform. */
    public final void cleanBuildDir() {
        // Deletes assets-build as a whole. After that, every model and texture drops all its built
        // state.
        FileUtils.deleteRecursively(new File(root, BUILD_DIR));
        for (ModelAsset2 model : getModels()) {
            model.invalidateAll();
        }
        for (TextureAsset texture : getTextureAssets()) {
            texture.invalidateAll();
        }
    }

    /**
     * Once the queued asset work is done, deletes the asset files of the project (model and image
     * sources, material libraries, asset descriptors) that no asset uses, such as a source left
     * after its model was deleted. The git, build and tmp folders and other files are left.
     */
    public final void cleanTasks() {
        // Polls every 10 ms until the queue is idle, so files a running task is still writing are
        // not judged unused. An interrupt ends the call before anything is deleted.
        while (queue.isBusy()) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
        // These are the extensions a deletion may touch: mtl, tex, dds, each importer's model
        // extension and each image suffix ImageIO can read, all in lower case.
        Set<String> kinds = new HashSet<>(Arrays.asList("mtl", "tex", "dds"));
        for (ixledex.tool.ui.importer.ModelFormat format : ixledex.tool.ui.importer.ModelFormat.formats) {
            kinds.add(format.extension.toLowerCase());
        }
        for (String suffix : javax.imageio.ImageIO.getReaderFileSuffixes()) {
            kinds.add(suffix.toLowerCase());
        }
        // The names of all assets plus level names, which listAssetNames leaves out. A file
        // matching one of these names is kept.
        Set<String> names = new HashSet<>(Arrays.asList(listAssetNames()));
        Set<File> used = new HashSet<>();
        for (SceneGraph scene : getScenes()) {
            names.add(scene.getName());
        }
        for (ModelAsset2 model : getModels()) {
            // Every source a model reads counts as used, including its LOD and extra streams. For
            // an OBJ, each library its mtllib lines name is also resolved beside the source and
            // counted as used.
            for (ModelReaderSettings each : collectSettings(model.getSettings())) {
                Stream source = relocate(getModelDir(), each.stream);
                used.add(source.toFile().getAbsoluteFile());
                try {
                    for (String library : each.getFormatExtension().equals("obj") && source.exists() ? referenced(source, "mtllib") : new Array<String>()) {
                        used.add(new File(source.toFile().getParentFile(), library).getAbsoluteFile());
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        for (TextureAsset texture : getTextureAssets()) {
            for (Stream source : texture.getSourceStreams()) {
                used.add(source.toFile().getAbsoluteFile());
            }
        }
        Array<File> files = new Array<>();
        // All regular files are collected first and the walk is closed before any deletion, so no
        // file is removed while the directory stream is open.
        try (java.util.stream.Stream<Path> walk = java.nio.file.Files.walk(root.toPath())) {
            walk.filter(java.nio.file.Files::isRegularFile).forEach(file -> files.add(file.toFile()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (File file : files) {
            String path = normalizePath(root.toPath().relativize(file.toPath()).toString());
            String extension = new Stream(path).getExtension().toLowerCase();
            // Descriptors end in a lower-case word followed by "asset" and then .json or .xml, as
            // in "/a/b.modelasset.json".
            boolean descriptor = path.matches(".*\\.[a-z]+asset\\.(json|xml)");
            // Skipped here: anything under /.git, /assets-build or /tmp; files that are neither
            // descriptors nor of a listed kind; and sources already marked used.
            if (path.matches("/(\\.git|" + BUILD_DIR + "|tmp)/.*") || !(descriptor || kinds.contains(extension)) || used.contains(file.getAbsoluteFile())) {
                continue;
            }
            boolean named = false;
            for (String name : names) {
                String asset = normalizePath(name);
                // A file is kept when its path equals an asset name, continues it with a dot, or
                // matches it once the extension is trimmed. For asset "/tex/wood", both
                // "/tex/wood.png" and "/tex/wood.textureasset.json" match.
                named |= path.equals(asset) || path.startsWith(asset + ".") || path.startsWith(new Stream(asset).trimExtension().getPath() + ".");
            }
            if (!named) {
                // The result of delete is not checked, so a file that cannot be removed stays in
                // place.
                file.delete();
            }
        }
    }

    // ---- tasks

    /**
     * Queues asset work on the repository's queue; with restart, a task that is running is
     * invalidated so it runs again instead of being queued twice.
     */
    public final void submit(Task<?> task, boolean async, boolean restart) {
        // When restart is set and the task is already computing, the task is only invalidated. In
        // every other case it is queued, including when it is already waiting.
        if (restart && task.isComputing()) {
            task.invalidate();
        } else {
            queue.queue(task);
        }
    }

    /**
     * enqueue, queueTask, schedule and runTask all pass their arguments unchanged to submit.
     */
    public final void enqueue(Task<?> task, boolean async, boolean restart) {
        submit(task, async, restart);
    }

    public final void queueTask(Task<?> task, boolean async, boolean restart) {
        submit(task, async, restart);
    }

    public final void schedule(Task<?> task, boolean async, boolean restart) {
        submit(task, async, restart);
    }

    public final void runTask(Task<?> task, boolean async, boolean restart) {
        submit(task, async, restart);
    }

    // ---- events

    private BonzaiEditor getEditor() {
        return editor;
    }

    /**
     * Static, so asset classes can report through their owner field without holding the
     * repository. notifyLoaded, notifyLoading and notifyReset all become the same refresh through
     * fireModel, which drops other platforms.
     */
    public static void notifyLoaded(ModelAsset2 model, String platform) {
        model.owner.fireModel(model, platform);
    }

    public static void notifyLoading(ModelAsset2 model, String platform) {
        model.owner.fireModel(model, platform);
    }

    public static void notifyReset(ModelAsset2 model, String platform) {
        model.owner.fireModel(model, platform);
    }

    public static void notifyReset(BaseMotionAsset motion, String platform) {
        // A motion refresh is sent only for the shown platform, and old is passed as null.
        if (motion.owner.isPlatform(platform)) {
            motion.owner.notifyChanged(motion, null, AssetChangeListener.ChangeType.refresh);
        }
    }

    public static void notifyBuilt(RetargetedMotionAsset motion, String platform) {
        notifyReset(motion, platform);
    }

    public static void notifyInvalidated(RetargetedMotionAsset motion, String platform) {
        notifyReset(motion, platform);
    }

    /**
     * Built, invalidated and rebuilding reports for a texture all become one refresh event, and
     * only for the shown platform.
     */
    public static void notifyBuilt(TextureAsset texture, String platform) {
        texture.owner.fireTexture(texture, platform);
    }

    public static void notifyInvalidated(TextureAsset texture, String platform) {
        texture.owner.fireTexture(texture, platform);
    }

    public static void notifyRebuilding(TextureAsset texture, String platform) {
        texture.owner.fireTexture(texture, platform);
    }

    private void fireModel(ModelAsset2 model, String platform) {
        if (isPlatform(platform)) {
            notifyChanged(model, AssetChangeListener.ChangeType.refresh);
        }
    }

    private void fireTexture(TextureAsset texture, String platform) {
        if (isPlatform(platform)) {
            fireChange(texture, AssetChangeListener.ChangeType.refresh);
        }
    }

    public final void notifyLoaded(TextureAsset texture, String platform) {
        fireTexture(texture, platform);
    }

    public final void notifyRead(BaseMotionAsset motion, String platform) {
        notifyReset(motion, platform);
    }

    public final void notifyAssetChanged(ModelAsset2 model, String platform) {
        fireModel(model, platform);
    }

    public final void notifyChanged(ModelAsset2 model, AssetChangeListener.ChangeType type) {
        // Goes straight to the manipulators with no platform check, so callers filter by platform
        // first where that matters.
        editor.getManipulators().fireModelUpdate(model, type);
    }

    public final void notifyChanged(BaseMotionAsset motion, BaseMotionAsset old, AssetChangeListener.ChangeType type) {
        editor.getManipulators().fireMotionUpdate(motion, old, type);
    }

    public final void notifyMotion(BaseMotionAsset motion, BaseMotionAsset old, AssetChangeListener.ChangeType type) {
        // Only an add stores the motion under its name, replacing any motion already there. Other
        // change types just forward the event, so a remove through here leaves the map unchanged.
        if (type == AssetChangeListener.ChangeType.add) {
            motions.put(motion.getName4(), motion);
        }
        notifyChanged(motion, old, type);
    }

    public final void fireChange(TextureAsset texture, AssetChangeListener.ChangeType type) {
        editor.getManipulators().fireTextureUpdate(texture, type);
    }

    public final void onMaterialChanged(MaterialAsset2 material, MaterialAsset2 old, AssetChangeListener.ChangeType type) {
        editor.getManipulators().fireMaterialGraphUpdate(material, old, type);
    }

    public final void onPlatformChanged(MaterialPlatformAsset material, MaterialPlatformAsset old, AssetChangeListener.ChangeType type) {
        editor.getManipulators().fireMaterialUpdate(material, old, type);
    }

    /** A material compiled for the shown platform is redrawn. */
    public final void onMaterialCompiled(MaterialPlatformAsset material, String platform) {
        // Compile reports for other platforms are dropped; the shown one becomes a refresh with no
        // old material.
        if (isPlatform(platform)) {
            onPlatformChanged(material, null, AssetChangeListener.ChangeType.refresh);
        }
    }

    /** Reloads everything shown for the current platform. */
    public final void refreshAll() {
        // Sends a refresh for each model and each texture. Motions, materials and graphs get no
        // event here.
        for (ModelAsset2 model : getModels()) {
            notifyChanged(model, AssetChangeListener.ChangeType.refresh);
        }
        for (TextureAsset texture : getTextureAssets()) {
            fireChange(texture, AssetChangeListener.ChangeType.refresh);
        }
    }

    // ---- models

    /** Copies the model source into the project at the folder and makes its asset. */
    public final ModelLoadTask createModel(ModelReaderSettings settings, String folder) {
        ModelLoadTask work = new ModelLoadTask(settings);
        // The asset name is the folder plus the source's file name, normalised: folder "chars" and
        // source hero.fbx give "/chars/hero.fbx".
        String name = toDirPath(new Stream(folder, settings.stream.getName()).getPath());
        // Runs on the repository queue. It copies the source into the project, then registers a
        // model whose stream is the asset name, with fresh build options for each platform.
        Task<Boolean> create = new Task<>(task -> {
            try {
                importSource(settings, name);
                ModelReaderSettings assetSettings = settings.clone();
                assetSettings.stream = new Stream(name);
                ModelBuildOptionsSet options = new ModelBuildOptionsSet();
                for (String each : platforms) options.assets.put(each, new ModelBuildOptions());
                ModelAsset2 model = new ModelAsset2(this, assetSettings, options);
                model.release();
                // The map is written under the lock because this runs on the queue thread while
                // the editor reads models.
                synchronized (this) {
                    models.put(model.getName4(), model);
                }
                work.loadedAsset = model;
                // Built by the read its constructor starts: a load here would delete what that build writes.
                work.finished = true;
                notifyChanged(model, AssetChangeListener.ChangeType.add);
            } catch (Throwable e) {
                work.error = e;
                throw e;
            } finally {
                work.done = true;
            }
            return Boolean.TRUE;
        });
        submit(create, true, false);
        // What the import waits for, off this queue (the build waits for work queued on it): a source
        // no reader reads builds nothing, so its model is not kept and the import reports it.
        work.task = new Task<>(task -> {
            // create.get() waits for the queued import. If it worked but the model read nothing,
            // the model is removed again and the work reports an IOException naming the source.
            // This task is returned without being submitted.
            if (create.get() && work.loadedAsset.getAsyncModel().get() == null) {
                removeModel(work.loadedAsset);
                work.error = new IOException("Cannot read model: " + settings.stream.getPath());
            }
            return Boolean.TRUE;
        });
        return work;
    }

    /** Replaces the source of a model; when the folder or the file name changes, the asset is made again. */
    public final ModelLoadTask reloadModel(ModelAsset2 model, ModelReaderSettings settings, String folder) {
        String name = toDirPath(new Stream(folder, settings.stream.getName()).getPath());
        // A new folder or file name cannot keep the asset, so the old model is removed, with its
        // unused textures, and a fresh import runs. Otherwise the same asset takes the new
        // settings in place.
        if (!name.equals(model.getName4())) {
            removeModel(model);
            return createModel(settings, folder);
        }
        ModelLoadTask work = new ModelLoadTask(settings);
        work.loadedAsset = model;
        work.task = new Task<>(task -> {
            try {
                importSource(settings, name);
                ModelReaderSettings assetSettings = settings.clone();
                assetSettings.stream = new Stream(name);
                // The settings are swapped before invalidateAll and load, so the rebuild reads the
                // new source. load runs for the shown platform only.
                model.setSettings(assetSettings);
                model.invalidateAll();
                model.load(platform);
                work.finished = true;
                notifyChanged(model, AssetChangeListener.ChangeType.refresh);
            } catch (Throwable e) {
                work.error = e;
                throw e;
            } finally {
                work.done = true;
            }
            return Boolean.TRUE;
        });
        // Unlike createModel, the work's own task is the one submitted, so the returned task is
        // already on the queue.
        submit(work.task, true, false);
        return work;
    }

    private void importSource(ModelReaderSettings settings, String name) throws IOException {
        // target is the file the asset name names below the model folder.
        File target = new File(getModelDir(), name);
        File source = new File(settings.stream.getPath());
        if (!source.exists()) {
            source = new File(getModelDir(), settings.stream.getPath()); // a reimport names the model's source as the project holds it
        }
        // Nothing is copied when the source already is the asset's file, as on a reimport in
        // place.
        if (!source.getAbsoluteFile().equals(target.getAbsoluteFile())) {
            FileUtils.createDirectories(target.getParentFile());
            Stream from = new Stream(source.getPath());
            from.copyTo(target, false);
            // An OBJ's material libraries go beside it, and the maps of them the user picks too (ModelAsset2 reads them in the model's folder).
            if (settings.getFormatExtension().equals("obj")) {
                // A LinkedHashMap keeps the maps in the order the libraries name them. A map named
                // twice keeps its first position but takes the stream of its last mention.
                Map<String, Stream> maps = new LinkedHashMap<>();
                for (String library : referenced(from, "mtllib")) {
                    // Libraries are looked up beside the source. A missing one goes to the
                    // not-found listener and is skipped if that yields nothing.
                    Stream mtl = located(new Stream(from.getLocation(), library), name);
                    if (mtl == null) continue;
                    mtl.copyTo(new File(target.getParentFile(), library), false);
                    for (String map : referenced(mtl, "map_")) maps.put(map, new Stream(mtl.getLocation(), map));
                }
                // With no maps or no selector, every map is picked. Otherwise the selector gets a
                // copy of the names and its answer decides, and a null answer picks none.
                Set<String> picked = maps.isEmpty() || referenceSelector == null ? maps.keySet() : referenceSelector.apply(new LinkedHashSet<>(maps.keySet()));
                for (String map : picked == null ? Set.<String>of() : picked) {
                    Stream image = located(maps.get(map), name);
                    // Each picked image keeps its referenced path below the model's folder: map
                    // "tex/a.png" of model "/m/x.obj" is copied to /m/tex/a.png under the texture
                    // folder.
                    if (image != null) image.copyTo(makeTextureStream(getTextureDir(), new Stream(getLocation2(name), map)).toFile(), false);
                }
            }
        }
    }

    /** The file, or the one the user locates for a missing file of the model (null when none). */
    private Stream located(Stream file, String model) {
        // The listener's answer is returned as is and may be null, which every caller here takes
        // as "skip".
        if (file.exists()) return file;
        return notFoundListener == null ? null : notFoundListener.onStreamNotFound(file.getPath(), model);
    }

    /** Who picks the textures a model's source references, and locates its missing files, on import (the editor's actions). */
    public final void setImportListeners(UnaryOperator<Set<String>> referenceSelector, StreamNotFoundListener notFoundListener) {
        this.referenceSelector = referenceSelector;
        this.notFoundListener = notFoundListener;
    }

    /** The files a source's lines name after the keyword: a library's whole rest, a map's last word (its options come first). */
    private static Array<String> referenced(Stream source, String keyword) throws IOException {
        Array<String> names = new Array<>();
        // The whole file is read as UTF-8 and split on "\n"; a "\r" left at a line's end is
        // removed by trim.
        for (String line : new String(source.readFully(), java.nio.charset.StandardCharsets.UTF_8).split("\n")) {
            String[] t = line.trim().split("\\s+");
            // Matching is by prefix, so "map_" covers map_Kd, map_Bump and similar keywords. For
            // mtllib, the name is everything after the six keyword letters, spaces included. For a
            // map it is the last token: "map_Kd -s 1 1 1 wood.png" gives "wood.png".
            if (t.length > 1 && t[0].startsWith(keyword)) names.add(keyword.equals("mtllib") ? line.trim().substring(6).trim() : t[t.length - 1]);
        }
        return names;
    }

    /** Gives the model its new full name (the options panel's name widget: its folder and the name typed). */
    public final ModelAsset2 renameModelAsset(ModelAsset2 model, String name) {
        // Splits the full name into folder and last part. The loaded asset is the renamed model,
        // or the same model when the name is unchanged.
        return renameModelTask(model, getLocation2(name), getName3(name)).getLoadedAsset();
    }

    /** Moves the model into another folder. */
    public final ModelLoadTask renameModelTask(ModelAsset2 model, String folder) {
        // Keeps the current file name and changes only the folder.
        return renameModelTask(model, folder, getName3(model.getName4()));
    }

    private ModelLoadTask renameModelTask(ModelAsset2 model, String folder, String fileName) {
        // Folder "/x" and file "a.obj" give "/x/a.obj"; toDirectoryPath ensures one slash between
        // them. All of the rename runs on the calling thread, not the queue.
        String name = toDirPath(toDirectoryPath(folder) + fileName);
        ModelLoadTask work = new ModelLoadTask(model.getSettings());
        // An unchanged name finishes at once with the same asset, and no file is touched.
        if (name.equals(model.getName4())) {
            work.loadedAsset = model;
            work.finished = true;
            work.done = true;
            return work;
        }
        File from = new File(getModelDir(), model.getName4());
        File to = new File(getModelDir(), name);
        try {
            FileUtils.createDirectories(to.getParentFile());
            // A missing source file still lets the asset be renamed. A failed move ends the file
            // work, but the asset is replaced all the same and the IOException is left in
            // work.error.
            if (from.exists() && !from.renameTo(to)) {
                throw new IOException("Cannot move " + from + " to " + to);
            }
            // An OBJ's material libraries go with it (ModelAsset2 reads them in the model's folder).
            if (model.getSettings().getFormatExtension().equals("obj") && to.exists()) {
                // Material libraries are copied, not moved, from the old folder once the OBJ has
                // moved, so the originals stay where they were.
                for (String library : referenced(new Stream(to.getPath()), "mtllib")) {
                    File mtl = new File(from.getParentFile(), library);
                    if (mtl.exists()) new Stream(mtl.getPath()).copyTo(new File(to.getParentFile(), library), false);
                }
            }
        } catch (IOException e) {
            work.error = e;
        }
        ModelReaderSettings settings = model.getSettings().clone();
        settings.stream = new Stream(name);
        // The new asset takes the old config and is made before the old one is removed.
        // removeModel also drops the old model's motions, and any of its textures no other model
        // uses.
        ModelAsset2 renamed = new ModelAsset2(this, settings, model.getConfig());
        renamed.release();
        removeModel(model);
        synchronized (this) {
            models.put(renamed.getName4(), renamed);
        }
        notifyChanged(renamed, AssetChangeListener.ChangeType.add);
        work.loadedAsset = renamed;
        work.finished = true;
        work.done = true;
        return work;
    }

    public final void removeModel(ModelAsset2 model) {
        // The model and its motions leave the maps in one locked step.
        synchronized (this) {
            models.remove(model.getName4());
            for (MotionFromStream motion : model.getMotions(false)) {
                motions.remove(motion.getName4());
            }
        }
        model.postLoad();
        notifyChanged(model, AssetChangeListener.ChangeType.remove);
        // Its textures go with it (the removal lists them), unless another model still uses them.
        for (TextureAsset texture : model.getTextures(false)) {
            if (texture.getUsers().isEmpty()) {
                removeTexture(texture);
            }
        }
    }

    public final synchronized ModelAsset2 findModelAsset(String name) {
        // Looks names up after normalising them, so "a\\b" and "/a/b/" both find "/a/b".
        return models.get(normalizePath(name));
    }

    public final ModelAsset2 findModel(String name) {
        return findModelAsset(name);
    }

    public final ModelAsset2 getModelAsset(String name) {
        // Checks for null before the lookup, because normalizePath dereferences its argument.
        return name == null ? null : findModelAsset(name);
    }

    public final synchronized Array<ModelAsset2> getModels() {
        return new Array<>(models.values());
    }

    /** Models directly in the folder, or (recursive) anywhere below it. */
    public final synchronized Array<ModelAsset2> findModelsIn(boolean direct, boolean recursive, String folder) {
        // Folder "a" gives dir "/a/". Without recursive only models whose folder equals dir match;
        // with it, "/a/b/m" matches as well as "/a/m".
        String dir = toDirectoryPath(folder);
        Array<ModelAsset2> result = new Array<>();
        for (ModelAsset2 model : models.values()) {
            String location = getLocation2(model.getName4());
            if (location.equals(dir) || (recursive && location.startsWith(dir))) {
                result.add(model);
            }
        }
        return result;
    }

    public final synchronized Array<ModelAsset2> getModelsUsing(MaterialPlatformAsset material) {
        Array<ModelAsset2> result = new Array<>();
        for (ModelAsset2 model : models.values()) {
            // Compares against each model's dependency collection, so only models listing this
            // material object are returned.
            if (model.getDependencies().contains(material)) {
                result.add(model);
            }
        }
        return result;
    }

    /** The folders that already hold an asset of this file name. */
    public final synchronized Array<String> getPathsFor(String fileName) {
        // Models compare the file name as given; textures compare it after textureName. So
        // "Wood.png" finds texture "/tex/wood" and reports "/tex/". A folder may appear twice when
        // a model and a texture there both match.
        Array<String> result = new Array<>();
        for (String name : models.keySet()) {
            if (getName3(name).equals(fileName)) {
                result.add(getLocation2(name));
            }
        }
        for (String name : textures.keySet()) {
            if (getName3(name).equals(getName3(textureName(fileName)))) {
                result.add(getLocation2(name));
            }
        }
        return result;
    }

    /** Copies the built model and its textures of the platform into the folder. */
    public final DefaultAsset exportModel(File folder, ModelAsset2 model, String platform) {
        return model.copyTextures(folder, platform);
    }

    public final DefaultAsset importModel(File folder, ModelAsset2 model, String platform) {
        return exportModel(folder, model, platform);
    }

    /** Copies the texture built for the platform into the folder. */
    public final DefaultAsset exportTexture(File folder, TextureAsset texture, String platform) {
        return texture.copyToCache(folder, platform);
    }

    // ---- textures

    /** Makes the texture asset of a source file placed in the folder. */
    public final TextureAsset createTexture(String folder, Stream source, boolean normalMap) {
        // Texture names are lower case with no extension, so "Wood.PNG" and "wood.png" in one
        // folder map to one asset, and the second call returns the first.
        String name = textureName(new Stream(folder, source.getName()).getPath());
        TextureAsset texture;
        synchronized (this) {
            // Lookup and insert happen under one lock, so two callers cannot make two assets with
            // one name. The add event below fires only for a new asset, outside the lock.
            if ((texture = textures.get(name)) != null) {
                return texture;
            }
            TextureSettingsProvider settings = new TextureSettingsProvider();
            for (String each : platforms) settings.settings.put(each, new TextureImportSettings());
            texture = new TextureAsset(this, name, textureSources(source, name), normalMap, settings);
            textures.put(name, texture);
        }
        fireChange(texture, AssetChangeListener.ChangeType.add);
        return texture;
    }

    /** A file's source, or the faces of a cube map: the files of a folder, kept in a folder of the texture's name. */
    private Stream[] textureSources(Stream source, String name) {
        // A folder source is a cube map. Each file list returns becomes one source, named under
        // the texture's name.
        if (!source.isDirectory()) {
            return new Stream[]{textureSource(source, name)};
        }
        Stream[] faces = source.list();
        for (int i = 0; i < faces.length; i++) {
            // Example: texture "/sky" with face px.png gives "/sky/px.png", so a copied face lands
            // in the folder /sky.
            faces[i] = textureSource(faces[i], name + '/' + faces[i].getName());
        }
        return faces;
    }

    /**
     * The source as the texture reads it, relative to the texture folder; a file from outside the
     * folder is first copied to the asset's place, as a model's source is.
     */
    private Stream textureSource(Stream source, String name) {
        // Paths are compared as absolute, so a relative source that lies inside the texture folder
        // is not copied.
        Path dir = getTextureDir().getAbsoluteFile().toPath();
        Path file = new File(source.getPath()).getAbsoluteFile().toPath();
        if (!file.startsWith(dir)) {
            // The copy keeps the source's own file name and case, in the folder of the asset name.
            File target = new File(new File(getTextureDir(), getLocation2(name)), source.getName());
            try {
                FileUtils.createDirectories(target.getParentFile());
                source.copyTo(target, false);
            } catch (IOException e) {
                // A failed copy is thrown as UncheckedIOException. In createTexture this happens
                // before the put, so no asset is made.
                throw new UncheckedIOException(e);
            }
            file = target.getAbsoluteFile().toPath();
        }
        // The result is relative to the texture folder with forward slashes and no leading slash:
        // root/tex/a.png gives "tex/a.png".
        return new Stream(dir.relativize(file).toString().replace('\\', '/'));
    }

    /** Points the texture at a new source, or makes a new asset when it moves to another name. */
    public final TextureAsset reloadTexture(TextureAsset texture, String folder, Stream source) {
        String name = textureName(new Stream(folder, source.getName()).getPath());
        // Moving to another name makes a new asset that keeps the normal-map flag but starts with
        // default settings.
        if (!name.equals(texture.getName4())) {
            removeTexture(texture);
            return createTexture(folder, source, texture.isNormalMap());
        }
        // For the same name, sources and settings are set in place, all built outputs are dropped
        // and the shown platform is reloaded.
        texture.setSources(name, new Stream[]{textureSource(source, name)}, texture.isNormalMap(), texture.getSettings());
        texture.invalidateAll();
        texture.reloadTexture(platform);
        fireChange(texture, AssetChangeListener.ChangeType.refresh);
        return texture;
    }

    /**
     * Whether the texture was registered is not checked; postLoad and the remove event run in any
     * case.
     */
    public final void removeTexture(TextureAsset texture) {
        synchronized (this) {
            textures.remove(texture.getName4());
        }
        texture.postLoad();
        fireChange(texture, AssetChangeListener.ChangeType.remove);
    }

    public final synchronized TextureAsset findTextureAsset(String name) {
        // Looks up through textureName, so callers may pass a source path with an extension and in
        // any case.
        return textures.get(textureName(name));
    }

    /** A texture's asset name, as ModelAsset2 and the built files give it: lower case, no extension ("Tex/Wood.png" gives "/tex/wood"). */
    static String textureName(String path) {
        return normalizePath(new Stream(path).trimExtension().getPath().toLowerCase());
    }

    public final TextureAsset findTexture(String name) {
        return findTextureAsset(name);
    }

    public final TextureAsset getTexture(String name) {
        return findTextureAsset(name);
    }

    public final synchronized Array<TextureAsset> getTextureAssets() {
        return new Array<>(textures.values());
    }

    // ---- motions

    public final MotionFromStream createMotion(ModelAsset2 model, Stream stream, boolean known) {
        // A motion already under that name is reused only if it is a MotionFromStream of this
        // model. Any other motion under the name is replaced by the new one.
        synchronized (this) {
            // The model's motion of that stream stays the same asset when the model is built again.
            BaseMotionAsset old = motions.get(normalizePath(toDirPath(stream.getPath())));
            if (old instanceof MotionFromStream && ((MotionFromStream) old).getParentModel() == model) return (MotionFromStream) old;
        }
        MotionFromStream motion = new MotionFromStream(model, stream);
        synchronized (this) {
            motions.put(motion.getName4(), motion);
        }
        return motion;
    }

    public final void releaseMotion(MotionFromStream motion) {
        synchronized (this) {
            motions.remove(motion.getName4());
        }
        motion.postLoad();
        notifyChanged(motion, null, AssetChangeListener.ChangeType.remove);
    }

    public final RetargetedMotionAsset addRetargetedMotion(String id, ModelAsset2 model, BaseMotionAsset motion, String retargetInfo,
                                                           MotionBuildOptionsSet options) {
        // Model and source motion are stored by name, and a null model or motion gives a null
        // name. A motion already under the id is replaced, with an add event and no remove event.
        RetargetedMotionAsset asset = new RetargetedMotionAsset(this, normalizePath(id), model == null ? null : model.getName4(),
                motion == null ? null : motion.getName4(), retargetInfo, options);
        synchronized (this) {
            motions.put(asset.getName4(), asset);
        }
        notifyChanged(asset, null, AssetChangeListener.ChangeType.add);
        return asset;
    }

    public final void updateRetargetedMotion(String id, ModelAsset2 model, BaseMotionAsset motion, String retargetInfo,
                                             MotionBuildOptionsSet options) {
        BaseMotionAsset asset = findMotion(id);
        // Ids that are unknown or that name another kind of motion are ignored, and no event is
        // sent.
        if (asset instanceof RetargetedMotionAsset) {
            ((RetargetedMotionAsset) asset).rebind(model, motion, retargetInfo, options);
            notifyChanged(asset, null, AssetChangeListener.ChangeType.refresh);
        }
    }

    /** The retargeted motion under a new id; the old one is removed. */
    public final RetargetedMotionAsset renameRetargetedMotion(String newId, String oldId) {
        BaseMotionAsset old = findMotion(oldId);
        if (!(old instanceof RetargetedMotionAsset)) {
            return null;
        }
        RetargetedMotionAsset motion = (RetargetedMotionAsset) old;
        // The new asset is built from the old motion's accessors and added (add event) before
        // removeMotion takes the old one out (remove event).
        RetargetedMotionAsset renamed = addRetargetedMotion(newId, motion.isLoaded2(), motion.getSkeletonAsset(), motion.getMotionName(),
                motion.getRetargetSettings());
        removeMotion(motion);
        return renamed;
    }

    public final void removeMotion(RetargetedMotionAsset motion) {
        synchronized (this) {
            motions.remove(motion.getName4());
        }
        motion.postLoad();
        notifyChanged(motion, null, AssetChangeListener.ChangeType.remove);
    }

    public final synchronized BaseMotionAsset findMotion(String name) {
        // A null name gives null.
        return name == null ? null : motions.get(normalizePath(name));
    }

    public final BaseMotionAsset getMotionAsset(String name) {
        return findMotion(name);
    }

    public final BaseMotionAsset getBaseMotionAsset(String name) {
        return findMotion(name);
    }

    public final synchronized Array<BaseMotionAsset> getMotions() {
        return new Array<>(motions.values());
    }

    /** The retargeted motions. */
    public final synchronized Array<RetargetedMotionAsset> getNodes() {
        // Filters the motion map down to retargeted motions, in name order.
        Array<RetargetedMotionAsset> result = new Array<>();
        for (BaseMotionAsset motion : motions.values()) {
            if (motion instanceof RetargetedMotionAsset) {
                result.add((RetargetedMotionAsset) motion);
            }
        }
        return result;
    }

    public final Array<RetargetedMotionAsset> nodes() {
        return getNodes();
    }

    public final DefaultAsset exportMotion(File folder, BaseMotionAsset motion, String platform) {
        return motion.exportTo(folder, platform);
    }

    public final DefaultAsset importMotion(File folder, BaseMotionAsset motion, String platform) {
        return exportMotion(folder, motion, platform);
    }

    // ---- retarget infos

    public final synchronized void addRetargetInfo(String name, RetargetInfo info) {
        // Unlike most mutators here, the add event fires while the lock is held. A replaced info
        // gets no remove event.
        retargetInfos.put(normalizePath(name), info);
        editor.getManipulators().fireRetargetInfoUpdate(new NamedValue<>(normalizePath(name), info), null, AssetChangeListener.ChangeType.add);
    }

    public final boolean removeRetargetInfo(String name) {
        RetargetInfo info;
        synchronized (this) {
            info = retargetInfos.remove(normalizePath(name));
        }
        if (info != null) {
            editor.getManipulators().fireRetargetInfoUpdate(new NamedValue<>(normalizePath(name), info), null, AssetChangeListener.ChangeType.remove);
        }
        return info != null;
    }

    public final synchronized RetargetInfo findRetargetInfo(String name) {
        return name == null ? null : retargetInfos.get(normalizePath(name));
    }

    public final RetargetInfo getRetargetInfo(String name) {
        return findRetargetInfo(name);
    }

    public final synchronized String getRetargetInfoName(RetargetInfo info) {
        // A linear reverse lookup by identity, so an equal but distinct object is not found and
        // gives null.
        return keyOf(retargetInfos, info);
    }

    public final String getRetargetId(RetargetInfo info) {
        return getRetargetInfoName(info);
    }

    public final String getAssetName(RetargetInfo info) {
        return getRetargetInfoName(info);
    }

    public final synchronized Iterable<Map.Entry<String, RetargetInfo>> getRetargetInfos() {
        // Returns the entries of a new TreeMap, so iterating them outside the lock does not touch
        // the live map.
        return new TreeMap<>(retargetInfos).entrySet();
    }

    /** The retargeted motions that use the retarget info. */
    public final synchronized Array<RetargetedMotionAsset> getMotionsFor(RetargetInfo info) {
        // Compares each motion's mapping with the info by identity. getNodes takes the same lock
        // again, which Java monitors allow on one thread.
        Array<RetargetedMotionAsset> result = new Array<>();
        for (RetargetedMotionAsset motion : getNodes()) {
            if (motion.getMapping() == info) {
                result.add(motion);
            }
        }
        return result;
    }

    // ---- animation graphs

    public final void addAnimGraph(String name, AnimGraph graph) {
        NamedValue<AnimGraph> old;
        synchronized (this) {
            // A replacement is reported as refresh with the previous graph as old; a new name is
            // reported as add.
            AnimGraph previous = animGraphs.put(normalizePath(name), graph);
            old = previous == null ? null : new NamedValue<>(normalizePath(name), previous);
        }
        editor.getManipulators().fireAnimGraphUpdate(new NamedValue<>(normalizePath(name), graph), old,
                old == null ? AssetChangeListener.ChangeType.add : AssetChangeListener.ChangeType.refresh);
    }

    public final boolean removeAnimGraph(String name) {
        AnimGraph graph;
        synchronized (this) {
            graph = animGraphs.remove(normalizePath(name));
        }
        if (graph != null) {
            // The descriptor file is deleted only when the graph was registered.
            AnimGraphAsset.deleteAsset(this, normalizePath(name));
            editor.getManipulators().fireAnimGraphUpdate(new NamedValue<>(normalizePath(name), graph), null, AssetChangeListener.ChangeType.remove);
        }
        return graph != null;
    }

    public final synchronized AnimGraph findAnimGraph(String name) {
        return name == null ? null : animGraphs.get(normalizePath(name));
    }

    public final synchronized String getAnimGraphName(AnimGraph graph) {
        return keyOf(animGraphs, graph);
    }

    public final synchronized Iterable<Map.Entry<String, AnimGraph>> getAnimGraphs() {
        return new TreeMap<>(animGraphs).entrySet();
    }

    /** Renames an animation graph (name, old name). */
    public final void renameGraph(String name, String oldName) {
        // The removal deletes the old descriptor first. No descriptor is written for the new name
        // here; save writes one.
        AnimGraph graph = findAnimGraph(oldName);
        if (graph != null) {
            removeAnimGraph(oldName);
            addAnimGraph(name, graph);
        }
    }

    // ---- material graphs

    public final MaterialAsset2 addMaterialGraph(String name, MaterialGraph graph) {
        MaterialAsset2 material;
        MaterialAsset2 old;
        synchronized (this) {
            // An existing entry keeps its MaterialAsset2 and only its graph is replaced, so
            // holders of the asset stay valid. That refresh passes null as old.
            old = materialGraphs.get(normalizePath(name));
            if (old != null) {
                old.setGraph(graph);
                material = old;
            } else {
                material = new MaterialAsset2(this, name, graph);
                materialGraphs.put(material.getName4(), material);
            }
        }
        onMaterialChanged(material, null, old == null ? AssetChangeListener.ChangeType.add : AssetChangeListener.ChangeType.refresh);
        return material;
    }

    public final void addMaterial(String name, MaterialGraph graph) {
        addMaterialGraph(name, graph);
    }

    public final boolean removeMaterialGraph(String name) {
        MaterialAsset2 material;
        synchronized (this) {
            material = materialGraphs.remove(normalizePath(name));
        }
        if (material != null) {
            // dispose, file deletion and the event run only for a graph that was registered.
            material.dispose();
            MaterialGraphAsset.delete(this, material.getName4());
            onMaterialChanged(material, null, AssetChangeListener.ChangeType.remove);
        }
        return material != null;
    }

    public final synchronized MaterialAsset2 findMaterialGraph(String name) {
        return name == null ? null : materialGraphs.get(normalizePath(name));
    }

    public final MaterialAsset2 getMaterialAsset(String name) {
        return findMaterialGraph(name);
    }

    public final synchronized Array<MaterialAsset2> getMaterialGraphs() {
        return new Array<>(materialGraphs.values());
    }

    /** Renames a material graph (name, old name). */
    public final void renameGraphAsset(String name, String oldName) {
        MaterialAsset2 material = findMaterialGraph(oldName);
        if (material != null) {
            // The graph is read before removeMaterialGraph disposes the asset. The new asset gets
            // the same graph object, and each platform material's references are moved from the
            // old name to the new one.
            MaterialGraph graph = material.getGraph();
            removeMaterialGraph(oldName);
            addMaterialGraph(name, graph);
            for (MaterialPlatformAsset platformMaterial : getMaterials()) {
                platformMaterial.renamePlatformReference(normalizePath(name), normalizePath(oldName));
            }
        }
    }

    // ---- materials

    /** A new material with an entry per platform, as a new model and texture have. */
    public final MaterialPlatformAsset createMaterial(String name) {
        PlatformMaterials entries = new PlatformMaterials();
        // Has one empty MaterialMap per platform listed now.
        for (String each : platforms) entries.entries.put(each, new MaterialMap());
        return addMaterial(name, entries);
    }

    public final MaterialPlatformAsset addMaterial(String name, PlatformMaterials platformMaterials) {
        MaterialPlatformAsset material;
        MaterialPlatformAsset old;
        synchronized (this) {
            // Unlike material graphs, a name already present gets a new MaterialPlatformAsset. The
            // old one is taken out, unreferenced outside the lock, and passed as old in the
            // refresh event.
            old = materials.remove(normalizePath(name));
            material = new MaterialPlatformAsset(this, name, platformMaterials);
            materials.put(material.getName4(), material);
        }
        if (old != null) {
            old.unreferenceAll();
        }
        onPlatformChanged(material, old, old == null ? AssetChangeListener.ChangeType.add : AssetChangeListener.ChangeType.refresh);
        return material;
    }

    public final boolean removeMaterial(MaterialPlatformAsset material) {
        boolean removed;
        synchronized (this) {
            // The entry under the material's name is removed, whatever object it holds; postLoad
            // and the event then run for the given material.
            removed = materials.remove(material.getName4()) != null;
        }
        if (removed) {
            material.postLoad();
            onPlatformChanged(material, null, AssetChangeListener.ChangeType.remove);
        }
        return removed;
    }

    public final synchronized MaterialPlatformAsset findMaterial(String name) {
        return name == null ? null : materials.get(normalizePath(name));
    }

    public final MaterialPlatformAsset getMaterialPlatform(String name) {
        return findMaterial(name);
    }

    public final synchronized Array<MaterialPlatformAsset> getMaterials() {
        return new Array<>(materials.values());
    }

    /** The materials whose maps use the material graph. */
    public final synchronized Array<MaterialPlatformAsset> getMaterialFor(MaterialAsset2 graph) {
        Array<MaterialPlatformAsset> result = new Array<>();
        for (MaterialPlatformAsset material : materials.values()) {
            // Matches by the graph's name among each material's root names.
            if (material.collectRootNames().contains(graph.getName4())) {
                result.add(material);
            }
        }
        return result;
    }

    public final Array<ModelAsset2> getMaterialUsers(MaterialPlatformAsset material) {
        return getModelsUsing(material);
    }

    /** Renames a material (name, old name) and the references of the models to it. */
    public final void renameAsset(String name, String oldName) {
        // The new material is added with the old one's per-platform data before the old one is
        // removed. Then every model replaces its references to the old name. One call may rename
        // both a material and a retarget info.
        MaterialPlatformAsset material = findMaterial(oldName);
        if (material != null) {
            addMaterial(name, material.getPlatform());
            removeMaterial(material);
            for (ModelAsset2 model : getModels()) {
                model.replaceSource(normalizePath(name), normalizePath(oldName));
            }
        }
        // A retarget info (its popup's Rename) keeps its value, and so its motions, under the new name.
        RetargetInfo info = findRetargetInfo(oldName);
        if (info != null && removeRetargetInfo(oldName)) {
            addRetargetInfo(name, info);
        }
    }

    // ---- splines

    public final void addSpline(String name, Spline spline) {
        Spline previous;
        synchronized (this) {
            previous = splines.put(normalizePath(name), spline);
        }
        // A replaced spline is passed as old with refresh; a new one is reported as add with a
        // null old.
        editor.getManipulators().fireSplineUpdate(new NamedValue<>(normalizePath(name), spline),
                previous == null ? null : new NamedValue<>(normalizePath(name), previous),
                previous == null ? AssetChangeListener.ChangeType.add : AssetChangeListener.ChangeType.refresh);
    }

    public final boolean removeSpline(String name) {
        Spline spline;
        synchronized (this) {
            spline = splines.remove(normalizePath(name));
        }
        if (spline != null) {
            // The descriptor file is deleted only when the spline was registered.
            SplineAsset.delete(this, normalizePath(name));
            editor.getManipulators().fireSplineUpdate(new NamedValue<>(normalizePath(name), spline), null, AssetChangeListener.ChangeType.remove);
        }
        return spline != null;
    }

    /** Renames a spline (name, old name). */
    public final void renameSpline(String name, String oldName) {
        // No descriptor is written here; the next save writes one under the new name.
        Spline spline = findSpline(oldName);
        if (spline != null) {
            removeSpline(oldName);
            addSpline(name, spline);
        }
    }

    public final synchronized Spline findSpline(String name) {
        return name == null ? null : splines.get(normalizePath(name));
    }

    public final Spline getSpline(String name) {
        return findSpline(name);
    }

    public final synchronized String getSplineName(Spline spline) {
        return keyOf(splines, spline);
    }

    public final String getSplinePath(Spline spline) {
        return getSplineName(spline);
    }

    public final synchronized Iterable<Map.Entry<String, Spline>> getSplineEntries() {
        return new TreeMap<>(splines).entrySet();
    }

    public final Iterable<Map.Entry<String, Spline>> getSplines() {
        return getSplineEntries();
    }

    // ---- game objects (bank) and levels

    public final void addSceneNode(SceneNode node) {
        synchronized (this) {
            // Keyed by the node's own name. A node already under that name is replaced, and only
            // an add event is sent.
            nodes.put(node.getName4(), node);
        }
        editor.getManipulators().fireGameObjectUpdate(node, AssetChangeListener.ChangeType.add);
    }

    public final void removeNode(SceneNode node) {
        boolean removed;
        synchronized (this) {
            removed = nodes.remove(node.getName4()) != null;
        }
        if (removed) {
            // The file is deleted and the event sent only when a node was registered under that
            // name.
            GameObjectAsset.deleteFile(this, node.getName4());
            editor.getManipulators().fireGameObjectUpdate(node, AssetChangeListener.ChangeType.remove);
        }
    }

    public final void renameNode(SceneNode node, String name) {
        synchronized (this) {
            // This order is needed. The old key and file go under the old name before setName2
            // changes getName4, and then the node is put back under the new name.
            nodes.remove(node.getName4());
        }
        GameObjectAsset.deleteFile(this, node.getName4());
        node.setName2(name);
        synchronized (this) {
            nodes.put(node.getName4(), node);
        }
        editor.getManipulators().fireGameObjectUpdate(node, AssetChangeListener.ChangeType.refresh);
    }

    /** True when the node is a bank object, or belongs to one. */
    public final synchronized boolean contains(SceneNode node) {
        SceneNode root = node;
        // Walks up to the root, so any descendant of a bank object counts. containsValue compares
        // with equals.
        while (root.getParentNode() != null) {
            root = root.getParentNode();
        }
        return nodes.containsValue(root);
    }

    public final synchronized SceneNode findNode(String name) {
        return name == null ? null : nodes.get(normalizePath(name));
    }

    public final SceneNode findGameObject(String name) {
        return findNode(name);
    }

    public final synchronized SceneNode[] getAssetNodes() {
        return nodes.values().toArray(new SceneNode[0]);
    }

    /** The bank objects that derive from the node, directly or through others. */
    public final synchronized Collection<SceneNode> getDependents(SceneNode node) {
        return SceneGraph.collectDependents(node, new Array<>(nodes.values()));
    }

    public final void addScene(SceneGraph scene) {
        synchronized (this) {
            scenes.add(scene);
        }
        editor.getManipulators().fireLevelChange(AssetChangeListener.ChangeType.add);
    }

    public final void removeScene(SceneGraph scene) {
        synchronized (this) {
            scenes.remove(scene);
        }
        // The scene leaves the list, and its level file is deleted by the scene's name.
        LevelAsset.delete(this, scene.getName());
        editor.getManipulators().fireLevelChange(AssetChangeListener.ChangeType.remove);
    }

    public final void renameScene(SceneGraph scene, String name) {
        // The old file is deleted before the rename. The list keeps the same object, so nothing is
        // reinserted, and save writes the new file.
        LevelAsset.delete(this, scene.getName());
        scene.setName(name);
        editor.getManipulators().fireLevelChange(AssetChangeListener.ChangeType.refresh);
    }

    public final synchronized SceneGraph[] getScenes() {
        return scenes.toArray(new SceneGraph[0]);
    }

    /** Any asset of that name, or null. */
    public final Object findAsset(String name) {
        Object asset;
        // The search order settles shared names: a model wins over a texture of the same name, and
        // so on down to bank nodes. The texture lookup goes through textureName, so "/a/B.png" can
        // find "/a/b". Each lookup takes the lock on its own.
        if ((asset = findModelAsset(name)) != null) return asset;
        if ((asset = findTextureAsset(name)) != null) return asset;
        if ((asset = findMotion(name)) != null) return asset;
        if ((asset = findMaterial(name)) != null) return asset;
        if ((asset = findMaterialGraph(name)) != null) return asset;
        if ((asset = findAnimGraph(name)) != null) return asset;
        if ((asset = findSpline(name)) != null) return asset;
        if ((asset = findRetargetInfo(name)) != null) return asset;
        return findNode(name);
    }

    /** The names of every asset. */
    public final synchronized String[] listAssetNames() {
        Array<String> names = new Array<>();
        // Levels are not listed, and a name found in two maps appears twice. The result is sorted
        // as plain strings.
        names.addAll(models.keySet());
        names.addAll(textures.keySet());
        names.addAll(motions.keySet());
        names.addAll(materials.keySet());
        names.addAll(materialGraphs.keySet());
        names.addAll(animGraphs.keySet());
        names.addAll(splines.keySet());
        names.addAll(retargetInfos.keySet());
        names.addAll(nodes.keySet());
        String[] result = new String[names.size()];
        names.toArray(result);
        Arrays.sort(result);
        return result;
    }

    private static <T> String keyOf(Map<String, T> map, T value) {
        for (Map.Entry<String, T> entry : map.entrySet()) {
            if (entry.getValue() == value) {
                return entry.getKey();
            }
        }
        return null;
    }

    // ---- files

    /** Where the project files are: the repository file name and the format. */
    public final void setLocation(String name, boolean json, boolean configured) {
        // Only the name and format are kept; nothing is read or written here.
        this.configName = name;
        this.bundled = json;
    }

    public final void setSource(String name, boolean json, boolean configured) {
        setLocation(name, json, configured);
    }

    /** Reads the repository file and every asset file it lists; a project without one has no assets. */
    public final void load(String name, boolean json) throws IOException {
        // The maps are not cleared first, so assets read are put over any with the same name.
        setLocation(name, json, true);
        AssetRepo.forEachAsset(this, new Loader());
    }

    /** Writes every asset file and the repository file listing them. */
    public final void save() throws IOException {
        // Each asset writes its own descriptor and is then listed. The repository file is written
        // last, so an exception from any asset ends the save before writeRepo.
        AssetRepo repo = new AssetRepo(configName);
        for (String platform : platforms) {
            repo.addPlatform(platform);
        }
        for (ModelAsset2 model : getModels()) {
            model.createStream();
            repo.getModels().add(model.getName4());
        }
        for (TextureAsset texture : getTextureAssets()) {
            texture.createStream();
            repo.getTextures().add(texture.getName4());
        }
        // Only retargeted motions are written and listed; motions of other kinds are not.
        for (RetargetedMotionAsset motion : getNodes()) {
            motion.createStream();
            repo.getMotionRetargets().add(motion.getName4());
        }
        for (MaterialPlatformAsset material : getMaterials()) {
            material.createStream();
            repo.getMaterials().add(material.getName4());
        }
        for (MaterialAsset2 material : getMaterialGraphs()) {
            new MaterialGraphAsset(material.getName4(), material.getGraph()).save(this);
            repo.getMaterialGraphs().add(material.getName4());
        }
        for (Map.Entry<String, AnimGraph> entry : getAnimGraphs()) {
            new AnimGraphAsset(entry.getKey(), entry.getValue()).save(this);
            repo.getAnimGraphs().add(entry.getKey());
        }
        for (Map.Entry<String, Spline> entry : getSplineEntries()) {
            new SplineAsset(entry.getKey(), entry.getValue()).save(this);
            repo.getSplines().add(entry.getKey());
        }
        for (Map.Entry<String, RetargetInfo> entry : getRetargetInfos()) {
            new RetargetAsset(entry.getKey(), entry.getValue()).save(this);
            repo.getRetargetInfos().add(entry.getKey());
        }
        // Bank objects are written through GameObjectAsset under their node names, and levels
        // through LevelAsset under their scene names.
        for (SceneNode node : getAssetNodes()) {
            new GameObjectAsset(node).save(this);
            repo.getGameObjects().add(node.getName4());
        }
        for (SceneGraph scene : getScenes()) {
            new LevelAsset(scene).save(this);
            repo.getLevels().add(scene.getName());
        }
        repo.writeRepo(this);
    }

    /** Stops the asset work and frees every loaded asset. */
    public final void unloadAll() {
        // The queue is stopped before any asset is freed. Models, textures and motions are then
        // flagged stopped, and nothing is removed from the maps.
        queue.stop();
        for (ModelAsset2 model : getModels()) {
            model.stopped = true;
            model.invalidateAll();
        }
        for (TextureAsset texture : getTextureAssets()) {
            texture.stopped = true;
        }
        for (BaseMotionAsset motion : getMotions()) {
            motion.stopped = true;
            motion.unloadMotion();
        }
        for (MaterialPlatformAsset material : getMaterials()) {
            material.unreferenceAll();
        }
        for (MaterialAsset2 material : getMaterialGraphs()) {
            material.dispose();
        }
    }

    /** Makes the assets of the descriptor files; the levels and bank objects are linked once all are read. */
    private final class Loader implements RepositoryWriter {
        @Override
        public void setPlatforms(String[] names) {
            // An empty list falls back to the default platform, and the shown platform becomes the
            // first one listed.
            platforms.clear();
            platforms.addAll(Arrays.asList(names));
            if (platforms.isEmpty()) {
                platforms.add(DEFAULT_PLATFORM);
            }
            platform = platforms.get(0);
        }

        @Override
        public void addModel(String name, TextureDescriptorWriter texture) {
            // Builds a texture asset from the descriptor: its streams become the sources and dot3
            // the normal-map flag. No event is fired during loading, and the key is
            // normalizePath(name) rather than textureName.
            if (texture == null) {
                Log.println("Missing texture asset : " + name);
                return;
            }
            Stream[] sources = new Stream[texture.streams.length];
            for (int i = 0; i < sources.length; i++) {
                sources[i] = new Stream(texture.streams[i]);
            }
            synchronized (AssetRepository.this) {
                textures.put(normalizePath(name), new TextureAsset(AssetRepository.this, name, sources, texture.dot3, texture.settings));
            }
        }

        @Override
        public void addPrefab(String name, ModelAsset model) {
            if (model == null) {
                Log.println("Missing model asset : " + name);
                return;
            }
            // Only textures already read when this runs are attached. Names the repository lacks
            // are dropped, so three names with one unknown give an array of two.
            TextureAsset[] used = new TextureAsset[model.textures.length];
            int count = 0;
            for (String texture : model.textures) {
                TextureAsset asset = findTextureAsset(texture);
                if (asset != null) {
                    used[count++] = asset;
                }
            }
            ModelAsset2 asset = new ModelAsset2(AssetRepository.this, model.settings, model.assetData, Arrays.copyOf(used, count),
                    model.motions, model.motionOnly);
            asset.release();
            synchronized (AssetRepository.this) {
                models.put(asset.getName4(), asset);
            }
        }

        @Override
        public void addSpline(RetargetAsset retargetInfo) {
            if (retargetInfo != null) {
                synchronized (AssetRepository.this) {
                    retargetInfos.put(normalizePath(retargetInfo.assetName), retargetInfo.retargetInfo);
                }
            }
        }

        @Override
        public void addTexture(MotionRetargetAsset motion) {
            if (motion != null) {
                RetargetedMotionAsset asset = new RetargetedMotionAsset(AssetRepository.this, normalizePath(motion.name), motion.model,
                        motion.motion, motion.retargetInfo, motion.options);
                synchronized (AssetRepository.this) {
                    motions.put(asset.getName4(), asset);
                }
            }
        }

        @Override
        public void addAnimGraph(AnimGraphAsset graph) {
            if (graph != null) {
                synchronized (AssetRepository.this) {
                    animGraphs.put(normalizePath(graph.name), graph.graph);
                }
            }
        }

        @Override
        public void addMaterial(MaterialGraphAsset graph) {
            if (graph != null) {
                MaterialAsset2 material = new MaterialAsset2(AssetRepository.this, graph.name, graph.graph);
                synchronized (AssetRepository.this) {
                    materialGraphs.put(material.getName4(), material);
                }
            }
        }

        @Override
        public void addNode(MaterialAsset material) {
            if (material != null) {
                MaterialPlatformAsset asset = new MaterialPlatformAsset(AssetRepository.this, material.name, material.materials);
                synchronized (AssetRepository.this) {
                    materials.put(asset.getName4(), asset);
                }
            }
        }

        @Override
        public void addSplineEntry(SplineAsset spline) {
            if (spline != null) {
                synchronized (AssetRepository.this) {
                    splines.put(normalizePath(spline.assetName), spline.spline);
                }
            }
        }

        @Override
        public void addComponentRef(GameObjectAsset gameObject) {
            if (gameObject != null) {
                SceneNode node = gameObject.findRoot();
                synchronized (AssetRepository.this) {
                    nodes.put(node.getName4(), node);
                }
            }
        }

        @Override
        public void addComponentSet(LevelAsset level) {
            // The level becomes a SceneGraph whose objects getObjects resolves against this
            // repository.
            if (level != null) {
                SceneGraph scene = new SceneGraph(level.getName(), level.getObjects(AssetRepository.this));
                synchronized (AssetRepository.this) {
                    scenes.add(scene);
                }
            }
        }
    }
}
