/*
 * Drives the running editor end to end to export a level, then loads that export in the level
 * viewer. The editor is started once for the class on a project under the shared temporary root,
 * and the single test opens a fresh project beside it. That test writes a one-triangle OBJ with a
 * material and a PNG texture, imports it, and builds a level holding a moved model object and an
 * empty one. It fills the export dialog through its widgets, checks the written files, runs the
 * viewer in this JVM on them, and compares a second export made with a key store class byte for
 * byte with the first.
 */
package ixledex.editor;

import app.SceneGraph;
import app.SceneNode;
import app.Strings;
import com.ixledex.io.Stream;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.scene.Scene;
import com.ixledex.serialize.TextureLibraryIO;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.TreeWidget;
import com.ixledex.ui.widget.Widget;
import ixledex.editor.gl.level.LevelsPanel;
import ixledex.editor.gl.level.gameobject.NewGameObjectPanel;
import ixledex.editor.gl.level.popup.LevelsPopup;
import ixledex.editor.plugin.levelexport.ExportDialog;
import ixledex.editor.plugin.levelexport.viewer.LevelViewer;
import ixledex.tool.plugin.ui.component.browser.FileBrowserPanel;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static ixledex.editor.EditorDriver.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Plugins > Export level on a level with one model object, and the level viewer showing
 * that export.
 */
class LevelExportJobTest
{
    /**
     * Static, so one temporary directory serves the whole class: the start project, the test
     * project, the model sources and the export output all live under it.
     */
    @TempDir
    static Path root;

    @BeforeAll
    static void startEditor() throws Exception
    {
        // The editor is started on an empty start folder created here; the test then opens its own
        // project.
        start("-project=" + Files.createDirectories(root.resolve("start")));
    }

    @AfterAll
    static void stopEditor() throws Exception
    {
        // Shuts the editor down once after the test, matching the single start in startEditor.
        stop();
    }

    @Test
    void exportLevelWritesTheModelSceneClassAndTextureJsonAndTheViewerLoadsThatExport() throws Exception
    {
        Project project = openNew(root.resolve("level"));
        // The model's library names a texture beside it.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(2, 2, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", root.resolve("skin.png").toFile());
        // The MTL maps the material skin to skin.png by a relative name, so the PNG must sit in
        // the same folder as tri.obj, which it does under root.
        Files.writeString(root.resolve("tri.mtl"), "newmtl skin\nmap_Kd skin.png\n");
        // One triangle with corners (0,0,0), (1,0,0) and (0,1,0), one texture coordinate shared by
        // all three corners, and the skin material; these corners give the bounds checked once the
        // viewer loads the model.
        Path obj = Files.writeString(root.resolve("tri.obj"), "mtllib tri.mtl\nv 0 0 0\nv 1 0 0\nv 0 1 0\nvt 0 0\nusemtl skin\nf 1/1 2/1 3/1\n");
        // The import runs inside onFrame with "/" as the target folder; the asset takes the file's
        // name, hence the lookup of /tri.obj below.
        onFrame(() -> project.getAssetRepository().createModel(new ModelReaderSettings(new Stream(obj.toString())), "/"));
        // The import completes after the frame that starts it, so its result is polled with until
        // rather than read at once.
        until(() -> project.getAssetRepository().findModel("/tri.obj") != null, "the model asset is made");

        // A level with the model placed as "wall" (moved), and "empty", an object without a model.
        LevelsPanel panel = find(editor.createWidget(), LevelsPanel.class);
        // The first entry of the levels popup adds a level, and the editor then shows it.
        click(((LevelsPopup) get(panel, "levelsMenu")).getWidgets().get(0));
        until(() -> editor.getLevel() != null, "a level is shown");
        SceneGraph level = editor.getLevel().getLevel();
        @SuppressWarnings("unchecked")
        TreeWidget<Object> assets = (TreeWidget<Object>) editor.getEditorScreen().getAssetsPanel().findWidget("assets-tree");
        // The instantiate entry on the model's node in the assets tree opens the game-object name
        // box, which draft fills with "wall".
        treeMenu(assets, project.getAssetRepository().findModel("/tri.obj"), EditorText.instanciate);
        draft("wall");
        @SuppressWarnings("unchecked")
        TreeWidget<Object> tree = (TreeWidget<Object>) get(panel, "levelTree");
        // The add entry on the tree's game-objects root makes an object with no model.
        treeMenu(tree, EditorText.gameObjects, Strings.add);
        draft("empty");
        // eventually waits until found gives the node at that path and returns it; names are paths
        // from the level root.
        SceneNode wall = eventually(() -> found(level, "/wall"), "the model object is added");
        eventually(() -> found(level, "/empty"), "the empty object is added");
        assertNotNull(wall.getModelInstance());
        // The wall's local position is set to (1, 2, 3) on the frame; the viewer checks below
        // expect this offset in the exported geometry rather than on the instance.
        Transform moved = new Transform();
        moved.setPosition(new Vec3(1, 2, 3));
        onFrame(() -> wall.setLocalTransform(moved));

        // Plugins > Export level, the dialog filled as a user does.
        Menu export = eventually(() -> {
            for (Widget item : menu().getPlugins().getWidgets())
                if (item instanceof Menu && EditorText.exportLevel.toString().equals(((Menu) item).getText())) return (Menu) item;
            return null;
        }, "Plugins has Export level");
        click(export);
        ExportDialog dialog = dialog(ExportDialog.class);
        Path out = Files.createDirectories(root.resolve("out"));
        // This button opens a file browser; its folder field is set to the output directory and
        // Open confirms it, as a user picking the folder would.
        click(dialog.findWidget("levelexport-dirB"));
        FileBrowserPanel browser = dialog(FileBrowserPanel.class);
        onFrame(() -> browser.getFolder().setText(out.toString()));
        click(browser.getOpen());
        // The scene class name gen.Level becomes gen/Level.class and gen/Level.texture.json under
        // the assets folder, as the assertions below check.
        type((TextField) dialog.findWidget("levelexport-scene"), "gen.Level");
        click(boxOf(dialog).findWidget("messagebox-yes"));
        // The export ends with a success message, answered yes before the output is read.
        answer(EditorText.exportSuccessfull, "yes");
        Path assetsDir = out.resolve("assets");
        // Only non-empty files are required here; their content is checked through the viewer,
        // apart from the texture library, which is read back and must hold one entry.
        assertTrue(Files.size(assetsDir.resolve("tri.jmf")) > 0, "the model is written for the platform");
        assertTrue(Files.exists(assetsDir.resolve("gen/Level.class")));
        assertTrue(Files.size(assetsDir.resolve("skin.tex")) > 0, "its texture is written");
        var written = TextureLibraryIO.read(new Stream(assetsDir.resolve("gen/Level.texture.json").toString()));
        assertEquals(1, written.getEntries().size(), "the texture is listed: " + written.getEntries());

        // The level viewer shows that export (no key store: nothing encrypted): one instance at the
        // origin, its model loaded with the placement baked in, the texture parameters beside the
        // class read through its class loader.
        LevelViewer.main(new String[] {"-assetDir=" + assetsDir, "-scene=gen.Level"});
        // LevelViewer.main runs in this JVM and leaves its scene as the current one, whose private
        // fields are read next.
        Scene viewer = Scene.current();
        try
        {
            ModelInstance[] models = (ModelInstance[]) get(viewer, "models");
            assertEquals(1, models.length);
            assertEquals("/wall", models[0].name, "only the object with a model");
            // The instance stays at the origin because the move to (1, 2, 3) is already part of
            // the exported model.
            assertTrue(models[0].getTransform(new Transform()).getPosition(new Vec3()).equals(new Vec3()), "the instance sits at the origin");
            // Minimums start at the largest float and maximums at its negative, so computeBounds
            // can only bring them toward the real extent.
            float[] bounds = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
            eventually(models[0]::getModelIfLoaded, "the viewer loads the model").computeBounds(bounds);
            // The triangle spans 0..1 in x and y and 0 in z; shifted by (1, 2, 3) that gives min
            // (1, 2, 3) and max (2, 3, 3), the printed array.
            assertEquals("[1.0, 2.0, 3.0, 2.0, 3.0, 3.0]", java.util.Arrays.toString(bounds), "the model is baked where the object stood");
            // Finding parameters for /skin.tex shows the texture JSON next to the class was read.
            assertNotNull(((AssetManager) get(viewer, "assetManager")).textures.getTextureLibrary().getParam("/skin.tex"));
        }
        finally
        {
            // The viewer application is destroyed even when an assertion fails, so it does not
            // keep running into the second export.
            viewer.getSceneTarget().getApplication().destroy();
        }

        // Exported again with a key store class: the assets are encrypted, then the key store stops in injectKeys (README).
        byte[] plain = Files.readAllBytes(assetsDir.resolve("tri.jmf"));
        click(export);
        // Only the key store field is filled; the output folder and scene name are not typed
        // again, so this run relies on the dialog keeping them.
        type((TextField) dialog.findWidget("levelexport-key"), "gen.Keys");
        click(boxOf(dialog).findWidget("messagebox-yes"));
        answer(EditorText.exportSuccessfull, "yes");
        // Different bytes at the same path are taken as the sign of encryption; nothing is
        // decrypted here.
        assertFalse(java.util.Arrays.equals(plain, Files.readAllBytes(assetsDir.resolve("tri.jmf"))), "the model is encrypted");
        // The run stops in injectKeys, so no compiled gen/Keys.class is expected under out/src.
        assertFalse(Files.exists(out.resolve("src/gen/Keys.class")), "the key store stops in injectKeys (known)");
    }

    /**
     * Fills the new-game-object box that an instantiate or add entry opens: waits for the panel,
     * types the name and confirms with the box's yes button.
     */
    static void draft(String name) throws Exception
    {
        NewGameObjectPanel content = dialog(NewGameObjectPanel.class);
        type((TextField) content.findWidget("newgameobject-name"), name);
        click(boxOf(content).findWidget("messagebox-yes"));
    }
}
