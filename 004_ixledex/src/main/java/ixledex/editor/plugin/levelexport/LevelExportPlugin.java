/*
 * Exports the level open in the editor into an output directory. attach stores the hub, creates
 * the menu and fetches the dialog; runExport then runs exportLevel on a background task behind a
 * wait dialog. exportLevel passes one ExportRegistry through its steps in a fixed order: collect
 * model instances, load models and motions into outputDir/assets, bake shared static transforms
 * into model files, generate and test the scene class and texture library, then optionally encrypt
 * the assets. Every step reads editorHub, so an export may only start between attach and detach.
 */
package ixledex.editor.plugin.levelexport;

import app.AssetFacade;
import app.AssetLoader;
import app.AssetRepository;
import app.AttachableComponent;
import app.BaseMotionAsset;
import app.EditorHub;
import app.ModelAsset2;
import app.ResourceClassLoader2;
import app.SceneNode;
import app.TextureAsset;

import ixledex.editor.EditorText;
import ixledex.security.AssetSecureProtector;
import ixledex.security.SceneClassGenerator;
import ixledex.tool.io.FileUtils;
import ixledex.tool.io.FileWalker;

import com.ixledex.IxleDex;
import com.ixledex.gamekit.component.AnimationComponent;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.AsyncMotion;
import com.ixledex.model.asset.ModelLibrary;
import com.ixledex.model.asset.TextureLibrary;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.util.Utils;
import com.ixledex.model.writer.ModelWriterSettings;
import com.ixledex.model.writer.bonzai.JmfWriter;
import com.ixledex.serialize.TextureLibraryIO;
import com.ixledex.texture.TextureParam;
import com.ixledex.threading.Task;
import com.ixledex.threading.TaskQueue;
import com.ixledex.util.Array;
import com.ixledex.util.Reflection;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;

public final class LevelExportPlugin implements AttachableComponent {

    /**
     * Non-null only between attach and detach; isAttached and every export step depend on this.
     */
    private EditorHub editorHub;
    private PluginMenu menu;
    private ExportDialog dialog;

    final EditorHub getEditorHub() {
        return editorHub;
    }

    //**************************************************************************

    @Override
    public final boolean isAttached() {
        return editorHub != null;
    }

    @Override
    public final void attach(EditorHub editorHub) {
        // The hub is stored first so the plugin already counts as attached while its menu and
        // dialog are set up.
        this.editorHub = editorHub;

        // create menu
        menu = new PluginMenu(this);

        // create dialog
        dialog = (ExportDialog) editorHub.getWidget("/ixledex/editor/plugin/levelexport/export-dialog.ui.xml");
        dialog.init(this);

        // open menu
        editorHub.openMenu(menu);
    }

    @Override
    public final void detach() {
        // close menu
        editorHub.closeMenu(menu);

        // disconnect plugin
        editorHub = null;

        menu = null;
        dialog = null;
    }

    //**************************************************************************

    final void showDialog() {
        editorHub.showMessageBox(dialog);
    }

    /**
     * Any Throwable from exportLevel is caught and passed to reportError, so the success message
     * appears only when every export step finished. The task returns true in both cases.
     */
    final void runExport(ExportSettings settings) {
        editorHub.runTask(new Task<Boolean>(task -> {
            try {
                editorHub.runWithWaitDialog(EditorText.waitLevelExport, () -> {
                    exportLevel(settings);
                    return null;

                });
                editorHub.showMessage(EditorText.exportSuccessfull);
            } catch (Throwable e) {
                editorHub.reportError(e);
            }
            return true;
        }));
    }

    /**
     * The order is required: bakeTransforms rewrites the .jmf files that loadAssets wrote and
     * changes entry transforms that writeScene then places, and protectAssets runs last so
     * encryption covers every written file.
     */
    private void exportLevel(ExportSettings settings) {
        // collect map entries
        ExportRegistry entries = collectEntries();

        // make assets fully local copy which can be encrypted
        loadAssets(settings, entries);

        // flush all non static transforms, only to optimized models
        bakeTransforms(settings, entries);

        // write map
        writeScene(settings, entries);

        // encrypt files
        protectAssets(settings);
    }

    /**
     * Builds one LevelEntry for each node that holds a model instance, and maps each model asset
     * to the union of motions used by all of its instances. Duplicate motions collapse in the
     * HashSet.
     */
    private ExportRegistry collectEntries() {
        final AssetLoader loader = editorHub.getLoader();
        ExportRegistry ret = new ExportRegistry();

        // parse each model instance to entries
        for (SceneNode node : loader.getCurrentLevelData().getNodes(null)) {
            // skip if no model inside
            ModelInstance modelInstance = node.getModelInstance();
            if (modelInstance == null)
                continue;

            // get model info(e.g. scene, animations)
            String name = node.getName();
            ModelAsset2 scene = editorHub.getAssets().findModel(node.getModelResourcePath());
            // computeIfAbsent gives a model with no animation an empty set, and bakeTransforms
            // later treats such models as static.
            HashSet<BaseMotionAsset> animations = ret.sceneAssets.computeIfAbsent(scene, k -> new HashSet<>());
            AnimationComponent animationComponent = node.getGameObject().animation;
            if (animationComponent != null && animationComponent.motions != null) {
                for (AsyncMotion motion : animationComponent.motions) {
                    animations.add(editorHub.getAssets().findMotion(motion.getID()));
                }
            }

            // calculate world transform of the instance
            Transform localTrans = new Transform();
            node.getGameObject().getWorldTransform(localTrans);
            Transform instanceTrans = new Transform();
            modelInstance.getTransform(instanceTrans);
            // The result is world times instance transform, written back into localTrans; the
            // operand order matters because transform multiplication is not commutative.
            localTrans.multiply(localTrans, instanceTrans);

            // collect
            ret.entries.add(new LevelEntry(name, scene, localTrans));
        }
        return ret;
    }

    /**
     * Every model and motion load is queued before the single wait, so the loads can run together;
     * the texture walk starts only after the queue is empty, so it sees every file written to the
     * assets directory.
     */
    private void loadAssets(ExportSettings settings, ExportRegistry entries) {
        final AssetLoader loader = editorHub.getLoader();
        final AssetFacade assets = editorHub.getAssets();

        // load models
        final File assetsDir = new File(settings.outputDir, ASSETS_DIR);
        TaskQueue tasks = new TaskQueue();
        for (Map.Entry<ModelAsset2, HashSet<BaseMotionAsset>> e : entries.sceneAssets.entrySet()) {
            // schedule model loading
            tasks.queue(loader.loadModel(e.getKey(), settings.platform, assetsDir), null);

            // schedule animation loading
            for (BaseMotionAsset motion : e.getValue()) {
                tasks.queue(loader.loadMotion(motion, settings.platform, assetsDir), null);
            }
        }
        tasks.waitQueueEmpty();

        // collect texture names
        new FileWalker(assetsDir.toPath(), new FileWalker.FileListener() {
            @Override
            public final void onFile(Path file, String dirPath) {
                String name = FileUtils.getFileName(file);
                // The extension test ignores case, so both "a.tex" and "a.TEX" are recorded.
                if (new Stream(name).getExtension().equalsIgnoreCase("tex"))
                    entries.names.add(AssetRepository.toDirPath(dirPath + File.separatorChar + name));
            }

            @Override
            public final void onFinished() {
                // empty
            }
        }).getTask().run();
    }

    /**
     * Works only on models without animation. It merges the transforms of all instances of a model
     * into a shared part and bakes that part into the model file. Each instance then keeps only
     * the rest. For example, a model placed once with transform T is baked with T, and that
     * instance becomes the identity.
     */
    private void bakeTransforms(ExportSettings settings, ExportRegistry entries) {
        final File assetsDir = new File(settings.outputDir, ASSETS_DIR);

        for (Map.Entry<ModelAsset2, HashSet<BaseMotionAsset>> e : entries.sceneAssets.entrySet()) {
            final ModelAsset2 scene = e.getKey();

            // skip if have any animation
            if (!e.getValue().isEmpty())
                continue;

            Transform sceneTransform = null;
            Array<LevelEntry> linkedEntries = new Array<>();
            for (LevelEntry e2 : entries.entries) {
                // skip if point to other scene
                if (e2.scene != scene)
                    continue;

                // store
                linkedEntries.add(e2);

                // start calculating
                if (sceneTransform == null) {
                    // A clone is needed because mergeTransforms changes its first argument;
                    // without it the first entry's own transform would be altered.
                    sceneTransform = e2.transform.clone();
                    continue;
                }

                //compare and merge
                sceneTransform = mergeTransforms(sceneTransform, e2.transform);
                // Once the scales differ, no shared transform exists, so the remaining instances
                // are not checked and this model is skipped.
                if (sceneTransform == null)
                    break;
            }

            // skip if more than 1 piece, or if identity
            if (sceneTransform == null || sceneTransform.isIdentity())
                continue;

            // optimize assets, by moving them all to local space
            try {
                // load custom scene instance
                ModelReaderSettings readerSettings = new ModelReaderSettings();
                readerSettings.stream = new Stream(assetsDir.getPath(), builtName(scene) + ".jmf");
                AssetManager scenes = Utils.simpleAssets();
                Model optimizedScene = IxleDex.get().read(scenes, readerSettings);
                optimizedScene.transform(sceneTransform);

                // write scene instance
                ModelWriterSettings writerSettings = new ModelWriterSettings();
                // Reading and writing use the same stream, so the baked model overwrites the
                // loaded file in place; the texture writer is set to ignore textures.
                writerSettings.stream = readerSettings.stream;
                writerSettings.lzmaCompression = true;
                writerSettings.setTextureWriterIgnore();
                new JmfWriter().write(optimizedScene, writerSettings);
            } catch (Throwable e2) {
                editorHub.reportError(e2);
                // On failure the instance transforms are left untouched, so they still match the
                // unmodified file.
                continue;
            }

            // update all instances
            for (LevelEntry e2 : linkedEntries) {
                if (sceneTransform.equals(e2.transform)) {
                    // equal, so place them directly into origin
                    e2.transform.setIdentity();
                    continue;
                }

                // re-setup
                e2.transform.multiplyInverse(e2.transform, sceneTransform);
            }
        }
    }

    /**
     * Registers each built model name with its animation names, then each placement, and builds
     * the scene class into the assets directory. It then loads the generated class and calls its
     * static load method on empty texture and model libraries as a smoke test. Any failure here
     * aborts the export with a RuntimeException.
     */
    private void writeScene(ExportSettings settings, ExportRegistry entries) {
        final AssetFacade assets = editorHub.getAssets();
        final File assetsDir = new File(settings.outputDir, ASSETS_DIR);

        // add entries
        SceneClassGenerator creator = new SceneClassGenerator();
        for (Map.Entry<ModelAsset2, HashSet<BaseMotionAsset>> e : entries.sceneAssets.entrySet()) {
            Array<String> animations = new Array<>();
            for (BaseMotionAsset animationAsset : e.getValue()) {
                animations.add(animationAsset.getName());
            }
            String[] animationsArray = new String[animations.size()];
            animations.toArray(animationsArray);
            creator.addDependencies(builtName(e.getKey()), animationsArray);
        }
        for (LevelEntry e : entries.entries) {
            creator.addPlacement(e.name, builtName(e.scene), e.transform);
        }

        // build and pack class
        Stream mapInfo = creator.buildClass(assetsDir, settings.sceneClass);

        // test
        Log.print("Testing scene loader:");
        // The class path uses two relative bin directories written with backslashes, so the test
        // depends on the working directory and path style.
        Class<?> classLoaderTest = new ResourceClassLoader2(new File[]{
                new File("..\\bonzaiengine-core-graphic\\bin"),
                new File("..\\bonzaiengine-core-model\\bin")},
                settings.sceneClass, mapInfo).loadMainClass();
        try {
            AssetManager scene = Utils.simpleAssets();
            scene.textures.setTextureLibrary(new TextureLibrary());
            scene.models = new ModelLibrary();
            ModelInstance[] result = (ModelInstance[]) Reflection.invoke(null,
                    Reflection.getMethod(classLoaderTest, "load", new Class[]{AssetManager.class}), new Object[]{scene});
            Log.print(" Found " + result.length + " instances.");
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
        Log.println(" ok.");

        // write texture library, skipping unknown textures
        TextureLibrary textures = new TextureLibrary();
        // Texture names with no matching TextureAsset are left out; a texture that is found is
        // stored under its asset name plus ".tex".
        for (String name : entries.names) {
            TextureAsset texture = assets.findTexture(name);

            if (texture != null) {
                TextureParam param = texture.getSettings().textureParam;
                name = texture.getName() + ".tex";
                textures.add(name, param);
            }
        }

        // write
        try {
            TextureLibraryIO serializator = new TextureLibraryIO("", textures);
            String assetPath = "texture.json";
            serializator.write(mapInfo.withExtension(assetPath).openOut(), assetPath);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void protectAssets(ExportSettings settings) {
        // No key store class (allowed by isValid): the assets stay readable as written.
        if (settings.keystoreClass == null)
            return;
        // Both directories are derived from outputDir in the same way as in the earlier steps, so
        // encryption works on the files just written.
        final File assetsDir = new File(settings.outputDir, ASSETS_DIR);
        final File classDir = new File(settings.outputDir, SOURCE_DIR);
        AssetSecureProtector creator = new AssetSecureProtector(assetsDir, assetsDir, classDir, settings.keystoreClass);
        creator.encryptAssets();
    }

    /** The asset's name as its built file is named: the source extension gives way to the built one. */
    private static String builtName(ModelAsset2 asset) {
        // For example, an asset named "rock.fbx" gives "rock", which bakeTransforms opens as
        // rock.jmf and writeScene registers as the model name.
        return new Stream(asset.getName()).trimExtension().getPath();
    }

    /**
     * Returns the part two transforms share, accumulated into t1 across repeated calls, or null
     * when none can be shared. Equal transforms return t1 as is. A differing scale or scale
     * rotation returns null. A differing rotation or inverse-axis flag drops rotation, flag and
     * position and keeps only the scale. Otherwise a differing position drops just the position.
     */
    private static Transform mergeTransforms(Transform t1, Transform t2) {
        // skip if equals
        if (t1.equals(t2)) {
            return t1;
        }

        // if not same scaling, then place to unique position
        if (!(t1.getScale(new Vec3()).equals(t2.getScale(new Vec3())) && t1.getScaleRotate(new Quat()).equals(t2.getScaleRotate(new Quat())))) {
            return null;
        }

        // if multiple rotations found, move position to instance
        if (!(t1.getRotation(new Quat()).equals(t2.getRotation(new Quat())) && t1.isInverseAxis() == t2.isInverseAxis())) {
            t1.setRotation(null);
            t1.setInverseAxis(false);
            t1.setPosition(null);
        } else {
            // if multiple positions found, move position to instance
            if (!(t1.getPosition(new Vec3()).equals(t2.getPosition(new Vec3()))))
                t1.setPosition(null);
        }
        return t1;
    }

    /**
     * Each export step resolves this directory under settings.outputDir, so all steps read and
     * write the same asset files.
     */
    private static final String ASSETS_DIR = "assets";
    private static final String SOURCE_DIR = "src";
    private static final boolean ENABLED = true;
}
