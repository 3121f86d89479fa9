package ixledex.editor.plugin;

import app.ResourceClassLoader;
import app.ResourceRoots;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.ModelInstance;
import com.ixledex.scene.Scene;
import ixledex.editor.plugin.levelexport.viewer.LevelViewer;
import ixledex.security.SceneClassGenerator;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Issue 13: the level viewer loading an exported level (the scene-loader class the exporter
 * generates), and the rules it rests on.
 */
class LevelExportTest
{
    @TempDir
    Path root;

    /** Writes what the exporter writes into out/assets for a level of two boxes: the scene class. */
    private Path exportTwoBoxes(String sceneClass)
    {
        Path assets = root.resolve("out/assets");
        SceneClassGenerator generator = new SceneClassGenerator();
        generator.addDependencies("box", new String[0]);
        Transform moved = new Transform();
        moved.setPosition(new Vec3(1, 2, 3));
        generator.addPlacement("first", "box", null);
        generator.addPlacement("second", "box", moved);
        generator.buildClass(assets.toFile(), sceneClass);
        return assets;
    }

    @Test
    void levelViewerLoadsTheExportedSceneAndRunsItsFrames() throws Exception
    {
        Path assets = exportTwoBoxes("gen.level.Scene1");
        assertTrue(Files.exists(assets.resolve("gen/level/Scene1.class")));

        LevelViewer.main(new String[]{"-assetDir=" + assets, "-scene=gen.level.Scene1"});
        Scene viewer = Scene.current();
        assertTrue(viewer instanceof LevelViewer);
        try
        {
            Field models = LevelViewer.class.getDeclaredField("models");
            models.setAccessible(true);
            ModelInstance[] loaded = (ModelInstance[]) models.get(viewer);
            assertNotNull(loaded, "the scene class was loaded through the asset root");
            assertEquals(2, loaded.length);
            Thread.sleep(200);
            assertTrue(viewer.getSceneTarget().getRenderLoop().getTimer() != null);
        }
        finally
        {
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
        roots.addRoot(root.resolve("none").toFile());
        roots.addRoot(jar.toFile());
        ResourceClassLoader loader = new ResourceClassLoader(roots);

        Class<?> scene = loader.loadClass("gen.Jarred");
        assertSame(loader, scene.getClassLoader());
        assertNotNull(scene.getMethod("load", com.ixledex.model.asset.AssetManager.class));
        URL url = loader.getResource("/gen/Jarred.class");
        assertEquals("jar", url.getProtocol());
        try (InputStream in = url.openStream())
        {
            assertEquals(Files.size(assets.resolve("gen/Jarred.class")), in.readAllBytes().length);
        }
        assertThrows(ClassNotFoundException.class, () -> loader.loadClass("gen.Missing"));
    }
}
