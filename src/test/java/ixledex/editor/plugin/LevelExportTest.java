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
    void exportLevelFromThePluginsMenu() throws Exception
    {
        Path project = Files.createDirectories(root.resolve("project"));
        app.LaunchSettings settings = app.CommandLineParser.parseArgs(new String[]{"-project=" + project});
        app.AppContext context = app.DefaultRenderer.createApplication(new app.ApplicationOptions(settings));
        java.lang.reflect.Method register = ixledex.editor.WorldEditorApp.class.getDeclaredMethod("registerEditor", app.AppContext.class, app.LaunchSettings.class);
        register.setAccessible(true);
        register.invoke(null, context, settings);
        try
        {
            until(context::isReady, "the editor starts");
            ixledex.editor.BonzaiEditor editor = context.getCurrentModule();
            until(() -> editor.getActiveWorld() != null && editor.getActiveWorld().isReady(), "the project opens");
            // a level is added through the levels panel's popup, as a user adds one
            Object levels = find(editor.createWidget(), Class.forName("ixledex.editor.gl.level.LevelsPanel"));
            Field popupField = levels.getClass().getDeclaredField("levelsMenu");
            popupField.setAccessible(true);
            com.ixledex.ui.widget.Widget add = ((com.ixledex.ui.widget.Widget) popupField.get(levels)).getWidgets().get(0);
            add.performAction(new com.ixledex.io.event.ActionEvent(add));
            until(() -> editor.getLevel() != null, "a level is added and shown");
            ixledex.editor.ui.EditorMenu menu = (ixledex.editor.ui.EditorMenu) editor.createMenu();
            until(() -> menu.getPlugins().getNumWidgets() > 0, "the plug-in menu is filled");
            com.ixledex.ui.widget.Widget item = menu.getPlugins().getWidgets().get(0);
            item.performAction(new com.ixledex.io.event.ActionEvent(item));
            ixledex.editor.plugin.levelexport.ExportDialog dialog = null;
            for (int i = 0; i < 200 && dialog == null; i++, Thread.sleep(25))
                for (com.ixledex.ui.widget.Widget d : context.getUi().getDialogs())
                    if (dialog == null) dialog = find(d, ixledex.editor.plugin.levelexport.ExportDialog.class);
            assertNotNull(dialog, "Export level opens the export dialog");
            Path out = root.resolve("export");
            ((com.ixledex.ui.widget.TextField) dialog.findWidget("levelexport-dir")).setText(out.toString());
            ((com.ixledex.ui.widget.TextField) dialog.findWidget("levelexport-scene")).setText("gen.Level");
            ((com.ixledex.ui.widget.TextField) dialog.findWidget("levelexport-key")).setText("gen.Keys");
            com.ixledex.ui.widget.Widget ok = findNamed(context, "messagebox-yes");
            assertNotNull(ok);
            ok.performAction(new com.ixledex.io.event.ActionEvent(ok));
            until(() -> Files.exists(out.resolve("assets/gen/Level.class")), "the scene class is written");
        }
        finally
        {
            context.getApplication2().destroy();
        }
    }

    static <T> T find(com.ixledex.ui.widget.Widget w, Class<T> type)
    {
        if (type.isInstance(w)) return type.cast(w);
        for (com.ixledex.ui.widget.Widget c : w.getWidgets())
        {
            T f = find(c, type);
            if (f != null) return f;
        }
        return null;
    }

    static com.ixledex.ui.widget.Widget findNamed(app.AppContext context, String name)
    {
        for (com.ixledex.ui.widget.Widget d : context.getUi().getDialogs())
        {
            com.ixledex.ui.widget.Widget w = d.findWidget(name);
            if (w != null) return w;
        }
        return null;
    }

    static void until(java.util.function.BooleanSupplier condition, String what) throws Exception
    {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) Thread.sleep(25);
        assertTrue(condition.getAsBoolean(), what);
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
