/*
 * Checks the level export's helpers and the level viewer, each test working under a fresh JUnit
 * temporary directory. A helper uses SceneClassGenerator to compile a scene class for two
 * placements of one model. The tests run the viewer in a child JVM to check its usage output, call
 * the exporter's transform merge by reflection, load thirty JMF models into an in-process viewer,
 * and load a generated class from a jar through ResourceRoots and ResourceClassLoader.
 */
package ixledex.editor.plugin;

import app.ResourceClassLoader;
import app.ResourceRoots;
import com.ixledex.math.Transform;
import com.ixledex.io.Stream;
import com.ixledex.math.Vec3;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.ObjReader;
import com.ixledex.model.writer.ModelWriterSettings;
import com.ixledex.model.writer.bonzai.JmfWriter;
import com.ixledex.scene.Scene;
import ixledex.editor.plugin.levelexport.viewer.LevelViewer;
import ixledex.security.SceneClassGenerator;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The rules the level export and its viewer rest on (the export itself: LevelExportJobTest).
 */
class LevelExportTest
{
    /**
     * JUnit injects a new temporary directory here, and every file a test writes resolves under
     * it.
     */
    @TempDir
    Path root;

    /** Writes what the exporter writes into out/assets for a level of two boxes: the scene class. */
    private Path exportTwoBoxes(String sceneClass)
    {
        Path assets = root.resolve("out/assets");
        SceneClassGenerator generator = new SceneClassGenerator();
        // The model "box" is registered, with an empty dependency list, before the placements that
        // name it.
        generator.addDependencies("box", new String[0]);
        Transform moved = new Transform();
        moved.setPosition(new Vec3(1, 2, 3));
        // The first placement has a null transform and the second is moved to (1, 2, 3), so the
        // class holds one untransformed instance and one moved instance.
        generator.addPlacement("first", "box", null);
        generator.addPlacement("second", "box", moved);
        // The class file ends up at its package path under assets, which is why the jar test reads
        // gen/Jarred.class from there.
        generator.buildClass(assets.toFile(), sceneClass);
        return assets;
    }

    @Test
    void levelViewerPrintsUsageAndExitsWithoutAssetDirAndScene() throws Exception
    {
        // The argument sets are empty, asset dir only and scene only, and each one lacks at least
        // one required option.
        for (String args : new String[] {"", "-assetDir=" + root, "-scene=gen.Level"})
        {
            // Running the viewer in a separate JVM with the same java binary and classpath lets
            // the test check its exit status, and merging stderr into stdout captures the usage
            // text whichever stream it is printed on.
            Process viewer = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
                    LevelViewer.class.getName(), args).redirectErrorStream(true).start();
            // Reading all output before waitFor keeps the child from blocking on a full pipe.
            String printed = new String(viewer.getInputStream().readAllBytes());
            assertEquals(1, viewer.waitFor(), printed);
            assertTrue(printed.contains("Usage: LevelViewer -assetDir=<asset_dir> -scene=<scene_loader_class>"), printed);
        }
    }

    /** Instances of one static model share the transform parts they agree on; the rest stays per instance. */
    @Test
    void sharedStaticTransformsAreMergedForBaking() throws Exception
    {
        // The method is invoked with a null target, so it is static, and setAccessible is needed
        // because it is not public.
        java.lang.reflect.Method merge = Class.forName("ixledex.editor.plugin.levelexport.LevelExportPlugin").getDeclaredMethod("mergeTransforms", Transform.class, Transform.class);
        merge.setAccessible(true);
        Transform a = new Transform(), b = new Transform();
        a.setPosition(new Vec3(1, 2, 3));
        b.setPosition(new Vec3(1, 2, 3));
        assertTrue(((Transform) merge.invoke(null, a, b)).getPosition(new Vec3()).equals(new Vec3(1, 2, 3)), "equal placements are baked whole");
        b.setPosition(new Vec3(4, 5, 6));
        // With positions (1, 2, 3) and (4, 5, 6), nothing is shared, so the merged transform is
        // the identity and each instance keeps its own position.
        assertTrue(((Transform) merge.invoke(null, a, b)).isIdentity(), "different positions stay with the instances");
        b.setScale(new Vec3(2, 2, 2));
        // Once the scales also differ, merge returns null instead of a transform.
        assertNull(merge.invoke(null, a, b), "different scales: nothing is baked");
    }

    /** The viewer loads a level's models at once: each load adds its folder to the finder the others look textures up in. */
    @Test
    void levelViewerLoadsEveryModelOfALevelOfManyModels() throws Exception
    {
        Path assets = Files.createDirectories(root.resolve("out/assets"));
        // The material names gone.png, which is never written, so the texture lookup fails, but
        // the model must still load.
        Files.writeString(root.resolve("m.mtl"), "newmtl skin\nmap_Kd gone.png\n");
        // The OBJ describes one triangle whose three corners share a single texture coordinate.
        Path obj = Files.writeString(root.resolve("m.obj"), "mtllib m.mtl\nv 0 0 0\nv 1 0 0\nv 0 1 0\nvt 0 0\nusemtl skin\nf 1/1 2/1 3/1\n");
        Model model = new Model(new AssetManager());
        new ObjReader().read(model, new ModelReaderSettings(new Stream(obj.toString())));
        SceneClassGenerator generator = new SceneClassGenerator();
        // Thirty separate files, m0 to m29, each with its own placement, make the viewer load many
        // models concurrently.
        for (int i = 0; i < 30; i++)
        {
            ModelWriterSettings settings = new ModelWriterSettings();
            settings.stream = new Stream(assets.resolve("m" + i + ".jmf").toString());
            new JmfWriter().write(model, settings);
            generator.addDependencies("m" + i, new String[0]);
            generator.addPlacement("o" + i, "m" + i, null);
        }
        generator.buildClass(assets.toFile(), "gen.Many");
        // main runs in this JVM, so Scene.current() afterwards returns the viewer's scene.
        LevelViewer.main(new String[] {"-assetDir=" + assets, "-scene=gen.Many"});
        Scene viewer = Scene.current();
        try
        {
            java.lang.reflect.Field field = viewer.getClass().getDeclaredField("models");
            field.setAccessible(true);
            List<ModelInstance> models = List.of((ModelInstance[]) field.get(viewer));
            assertEquals(30, models.size());
            // The loop polls every 20 ms for up to 10 s until every instance is loaded or has
            // failed, so the final assertion reports a failure instead of waiting forever.
            long end = System.currentTimeMillis() + 10000;
            while (!models.stream().allMatch(m -> m.isLoaded() || m.isLoadingFailed()) && System.currentTimeMillis() < end) Thread.sleep(20);
            assertTrue(models.stream().allMatch(ModelInstance::isLoaded), "every model is loaded");
        }
        finally
        {
            // Destroying the application stops the viewer even when an assertion fails.
            viewer.getSceneTarget().getApplication().destroy();
        }
    }

    @Test
    void resourceRootsFindClassesInDirectoriesAndJars() throws Exception
    {
        Path assets = exportTwoBoxes("gen.Jarred");
        Path jar = root.resolve("scene.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar)))
        {
            out.putNextEntry(new JarEntry("gen/Jarred.class"));
            out.write(Files.readAllBytes(assets.resolve("gen/Jarred.class")));
            out.closeEntry();
        }
        ResourceRoots roots = new ResourceRoots();
        // The directory "none" is never created, so the class can only be found in the jar added
        // next.
        roots.addRoot(root.resolve("none").toFile());
        roots.addRoot(jar.toFile());
        ResourceClassLoader loader = new ResourceClassLoader(roots);

        Class<?> scene = loader.loadClass("gen.Jarred");
        // The loader defines the class itself rather than delegating it to a parent.
        assertSame(loader, scene.getClassLoader());
        assertNotNull(scene.getMethod("load", com.ixledex.model.asset.AssetManager.class));
        URL url = loader.getResource("/gen/Jarred.class");
        // A name with a leading slash still resolves, and it resolves to a jar URL whose byte
        // count matches the compiled file.
        assertEquals("jar", url.getProtocol());
        try (InputStream in = url.openStream())
        {
            assertEquals(Files.size(assets.resolve("gen/Jarred.class")), in.readAllBytes().length);
        }
        assertThrows(ClassNotFoundException.class, () -> loader.loadClass("gen.Missing"));
    }
}
