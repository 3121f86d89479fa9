package ixledex.editor;

import app.AssetRepository;
import app.FbxImportPlugin;
import app.MaterialPlatformAsset;
import app.ModelAsset2;
import app.ScreenStack;
import app.Strings;
import app.TextureAsset;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.TreeWidget;
import ixledex.editor.ui.screen.asset.AssetsPanel;
import ixledex.editor.ui.screen.asset.NewAssetPanel;
import ixledex.editor.ui.screen.asset.NewMotionRetargetPanel;
import ixledex.editor.ui.screen.asset.material.MaterialPanel;
import ixledex.editor.ui.screen.asset.texture.TextureImportPanel;
import ixledex.editor.ui.screen.asset.texture.TextureOptionsPanel;
import ixledex.tool.plugin.ui.component.browser.FileBrowserPanel;
import ixledex.tool.plugin.ui.popup.MessageBox;
import ixledex.tool.ui.importer.ModelImportPanel;
import ixledex.tool.ui.widget.NameWidget;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static ixledex.editor.EditorDriver.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The world editor's asset jobs (models, textures, materials, motions), each reached from the
 * started editor with a project open, through the assets panel, its popups and screens.
 */
class AssetsTest
{
    @TempDir
    static Path root;

    @BeforeAll
    static void startEditor() throws Exception
    {
        start("-project=" + Files.createDirectories(root.resolve("start")));
        until(() -> editor.getActiveWorld() != null && editor.getActiveWorld().isReady(), "the project opens");
    }

    @AfterAll
    static void stopEditor() throws Exception
    {
        stop();
    }

    @SuppressWarnings("unchecked")
    static TreeWidget<Object> tree()
    {
        AssetsPanel assets = (AssetsPanel) editor.getEditorScreen().getEditorPanel().findWidget("editor-assets");
        return (TreeWidget<Object>) assets.findWidget("assets-tree");
    }

    static Path obj(String name) throws Exception
    {
        return Files.writeString(root.resolve(name), "o cube\nv 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nvn 0 0 1\nf 1//1 2//1 3//1\nf 1//1 3//1 4//1\n");
    }

    static ScreenStack screens()
    {
        try
        {
            return (ScreenStack) get(editor, "updater");
        } catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    static FbxImportPlugin importScreen() throws Exception
    {
        return eventually(() -> onFrameValue(() -> screens().getTopScreen() instanceof FbxImportPlugin ? (FbxImportPlugin) screens().getTopScreen() : null), "the import screen opens");
    }

    /** The import screen: the source chosen in the browser (when given), Open clicked, the folder typed into the prompt. */
    static void importModel(Path source, String folder) throws Exception
    {
        ModelImportPanel importer = importScreen().getImporter();
        if (source != null)
        {
            click(importer.getPanel().findWidget("readersettings-modelB"));
            pick(source);
        }
        until(() -> importer.getPanel().findWidget("modelimport-open").isEnabled(), "the source is valid");
        click(importer.getPanel().findWidget("modelimport-open"));
        MessageBox prompt = eventually(() -> openBox(EditorText.pathInAssetForS.getText()), "the folder is asked");
        if (folder != null) type(find(prompt, TextField.class), folder);
        answer(EditorText.pathInAssetForS.getText(), "yes");
        until(() -> !(screens().getTopScreen() instanceof FbxImportPlugin), "the import screen leaves");
    }

    /** The open file browser set on the folder and Open clicked. */
    static void chooseFolder(Path folder) throws Exception
    {
        FileBrowserPanel browser = dialog(FileBrowserPanel.class);
        onFrame(() -> browser.getFolder().setText(folder.toString()));
        click(browser.getOpen());
    }

    @Test
    void modelIsImportedReimportedRebuiltAndExportedAndKeptOverReopen() throws Exception
    {
        Project project = openNew(root.resolve("models"));
        Path dir = project.getDirectory().toPath();
        treeMenu(tree(), EditorText.nodeModels.getText(), Strings.import_);
        importModel(obj("crate.obj"), "props");
        ModelAsset2 model = eventually(() -> project.getAssetRepository().findModelAsset("props/crate.obj"), "the model is imported");
        Path built = dir.resolve("assets-build/default/props/crate.jmf");
        assertTrue(Files.isRegularFile(dir.resolve("props/crate.obj.modelasset.json")), "its descriptor is written");
        until(() -> Files.isRegularFile(built), "it is built for the platform");

        // Reimport opens the import screen on the model's settings and asks the folder again.
        treeMenu(tree(), model, EditorText.reimport);
        importModel(null, null);
        until(() -> project.getAssetRepository().findModelAsset("props/crate.obj") != null && Files.isRegularFile(built), "the model is reimported");

        // Rebuild makes the built file again.
        ModelAsset2 reimported = project.getAssetRepository().findModelAsset("props/crate.obj");
        Files.delete(built);
        treeMenu(tree(), reimported, EditorText.rebuild);
        until(() -> Files.isRegularFile(built), "the model is rebuilt");

        // Export copies the built model into the chosen folder.
        Path out = Files.createDirectories(root.resolve("export"));
        treeMenu(tree(), reimported, Strings.export);
        chooseFolder(out);
        until(() -> holds(out, "crate"), "the model is exported");

        Project again = reopen();
        ModelAsset2 kept = eventually(() -> again.getAssetRepository().findModelAsset("props/crate.obj"), "the model is kept");
        assertEquals("/props/crate.obj", kept.getName4());
    }

    /** True when a file whose name starts with the prefix lies somewhere in the folder. */
    static boolean holds(Path folder, String prefix)
    {
        try (var files = Files.walk(folder))
        {
            return files.anyMatch(f -> Files.isRegularFile(f) && f.getFileName().toString().startsWith(prefix));
        } catch (java.io.IOException e)
        {
            return false;
        }
    }

    static Path png(String name) throws Exception
    {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB);
        image.setRGB(1, 1, 0xffffff);
        javax.imageio.ImageIO.write(image, "png", root.resolve(name).toFile());
        return root.resolve(name);
    }

    @Test
    void modelIsDeletedWithItsTextures() throws Exception
    {
        Project project = openNew(root.resolve("delete"));
        // The library and its texture lie in the project, where the model's copy reads them.
        Path dir = project.getDirectory().toPath();
        Files.copy(png("wood.png"), Files.createDirectories(dir.resolve("props")).resolve("wood.png"));
        Files.writeString(dir.resolve("props/barrel.mtl"), "newmtl wood\nKd 1 1 1\nmap_Kd wood.png\n");
        Files.writeString(root.resolve("barrel.obj"), "mtllib barrel.mtl\nv 0 0 0\nv 1 0 0\nv 1 1 0\nvt 0 0\nvt 1 0\nvt 1 1\nusemtl wood\nf 1/1 2/2 3/3\n");
        treeMenu(tree(), EditorText.nodeModels.getText(), Strings.import_);
        importModel(root.resolve("barrel.obj"), "props");
        AssetRepository repository = project.getAssetRepository();
        ModelAsset2 model = eventually(() -> repository.findModelAsset("props/barrel.obj"), "the model is imported");
        until(() -> !model.getTextures(false).isEmpty(), "its texture is made: " + repository.getTextureAssets());

        treeMenu(tree(), model, Strings.delete);
        yesUntil(() -> repository.findModelAsset("props/barrel.obj") == null, "the model is deleted");
        until(() -> repository.getTextureAssets().isEmpty(), "its texture goes with it");
        assertFalse(Files.exists(project.getDirectory().toPath().resolve("props/barrel.obj.modelasset.json")), "its descriptor is gone");
    }

    /** Clicks yes on every open box until the condition holds. */
    static void yesUntil(java.util.function.BooleanSupplier condition, String what) throws Exception
    {
        until(() -> {
            for (com.ixledex.ui.widget.Widget d : dialogs())
            {
                MessageBox box = find(d, MessageBox.class);
                if (box != null) onFrameValue(() -> { box.findWidget("messagebox-yes").performAction(new com.ixledex.io.event.ActionEvent(box)); return null; });
            }
            return condition.getAsBoolean();
        }, what);
    }

    /** The Textures node's Import: the source chosen in the import box (normal map checked or not), the folder into the prompt. */
    static TextureAsset importTexture(Project project, Path source, boolean normalMap) throws Exception
    {
        treeMenu(tree(), EditorText.nodeTextures.getText(), Strings.import_);
        TextureImportPanel panel = dialog(TextureImportPanel.class);
        click(panel.findWidget("textureimport-open"));
        pick(source);
        CheckBox normal = (CheckBox) panel.findWidget("textureimport-normalmap");
        onFrame(() -> normal.setSelected(normalMap));
        click(boxOf(panel).findWidget("messagebox-yes"));
        MessageBox prompt = eventually(() -> openBox(EditorText.pathInAssetForS.getText()), "the folder is asked");
        type(find(prompt, TextField.class), "tex");
        answer(EditorText.pathInAssetForS.getText(), "yes");
        return eventually(() -> project.getAssetRepository().findTextureAsset("tex/" + source.getFileName()), source + " is imported");
    }

    @Test
    void texturesAreImportedGivenParametersExportedDeletedAndCleaned() throws Exception
    {
        Project project = openNew(root.resolve("textures"));
        Path dir = project.getDirectory().toPath();
        TextureAsset bump = importTexture(project, png("bump.png"), true);
        TextureAsset stone = importTexture(project, png("stone.png"), false);
        assertTrue(bump.isNormalMap());
        until(() -> Files.isRegularFile(dir.resolve("tex/bump.png.textureasset.json")), "its descriptor is written");
        // Built as a normal map: a flat spot points straight out (0, 0, 1), stored as 128 128 255.
        Path built = dir.resolve("assets-build/default/tex/bump.png.tex");
        until(() -> Files.isRegularFile(built), "the normal map is built");
        com.ixledex.texture.ITexture normals = com.ixledex.texture.TextureIO.get().readTexture(new com.ixledex.io.Stream(built.toString()));
        assertEquals(0x8080ff, normals.getColor(0, 0, 3, 3, 0) & 0xffffff);

        // The options panel's parameters, applied to all textures.
        treeMenu(tree(), stone, EditorText.options);
        TextureOptionsPanel options = eventually(() -> onFrameValue(() -> find(editor.createWidget(), TextureOptionsPanel.class)), "the options show");
        type((TextField) options.findWidget("texparams-aniso"), "4");
        assertEquals(4f, stone.getSettings().textureParam.getAnisotropicDegree());
        click(options.findWidget("textureoptions-paramstoall"));
        until(() -> bump.getSettings().textureParam.getAnisotropicDegree() == 4f, "the parameters go to all textures");

        Path out = Files.createDirectories(root.resolve("texout"));
        treeMenu(tree(), stone, Strings.export);
        chooseFolder(out);
        until(() -> holds(out, "stone"), "the texture is exported");

        treeMenu(tree(), stone, Strings.delete);
        yesUntil(() -> project.getAssetRepository().findTextureAsset("tex/stone.png") == null, "the texture is deleted");
        treeMenu(tree(), EditorText.nodeTextures.getText(), EditorText.cleanTextureUnreferenced);
        yesUntil(() -> project.getAssetRepository().getTextureAssets().isEmpty(), "unreferenced textures are cleaned");
        Project again = reopen();
        assertTrue(again.getAssetRepository().getTextureAssets().isEmpty(), "none comes back");
    }

    @Test
    void materialsAreMadeRenamedAndDeletedAndKeptOverReopen() throws Exception
    {
        Project project = openNew(root.resolve("materials"));
        treeMenu(tree(), EditorText.nodeMaterials.getText(), Strings.add);
        NewAssetPanel box = dialog(NewAssetPanel.class);
        type((TextField) box.findWidget("newasset-asset"), "/metal");
        click(boxOf(box).findWidget("messagebox-yes"));
        MaterialPlatformAsset metal = eventually(() -> project.getAssetRepository().findMaterial("metal"), "the material is made");

        // The material panel's name field renames it.
        treeMenu(tree(), metal, EditorText.options);
        MaterialPanel panel = eventually(() -> onFrameValue(() -> find(editor.createWidget(), MaterialPanel.class)), "the material panel shows");
        NameWidget name = (NameWidget) panel.findWidget("material-id");
        type((TextField) name.findWidget("renamerpopup-name"), "/steel");
        click(name.findWidget("renamerpopup-apply"));
        MaterialPlatformAsset steel = eventually(() -> project.getAssetRepository().findMaterial("steel"), "the material is renamed");
        assertNull(project.getAssetRepository().findMaterial("metal"));

        Project again = reopen();
        MaterialPlatformAsset kept = eventually(() -> again.getAssetRepository().findMaterial("steel"), "the material is kept");
        treeMenu(tree(), kept, Strings.delete);
        yesUntil(() -> again.getAssetRepository().findMaterial("steel") == null, "the material is deleted");
    }

    @Test
    void aNewRetargetedMotionNeedsAMotionWhichAnObjSourceCannotGive() throws Exception
    {
        openNew(root.resolve("motions"));
        treeMenu(tree(), EditorText.nodeMotions.getText(), Strings.add);
        NewMotionRetargetPanel panel = dialog(NewMotionRetargetPanel.class);
        MessageBox box = boxOf(panel);
        assertFalse(box.isValid(), "no motion to retarget: OK stays off");
        click(box.findWidget("messagebox-no"));
        until(() -> !box.getRoot().isVisible(), "the box closes");
    }
}
