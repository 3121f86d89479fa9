/*
 * End-to-end tests drive one running editor through its asset tree menus, dialogs, browsers and
 * screens to import, build, reimport, rebuild, export, rename, delete and reopen models, textures,
 * materials, retarget infos and collision shapes. The editor is started once before all tests and
 * stopped after them. Each test opens its own new project in a subfolder of the shared temporary
 * folder, so tests share the editor but not project files. Source files (OBJ, MTL, PNG) are
 * written into that folder as needed, and results are checked on the asset repository and on the
 * built files under assets-build/default. Helpers replay a user's clicks and answers; shapes, get0
 * and shownSource reach private members by reflection.
 */
package ixledex.editor;

import app.AssetRepository;
import app.ColliderShape;
import com.ixledex.gamekit.component.CollisionShapeComponent;
import app.FbxImportPlugin;
import app.MaterialPlatformAsset;
import app.ModelAsset2;
import app.ScreenStack;
import app.Strings;
import app.TextureAsset;
import app.SceneNode;
import com.ixledex.io.Stream;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.model.GeometryData;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.texture.TextureID;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Widget;
import com.ixledex.util.Array;
import com.ixledex.util.Tree;
import ixledex.editor.gl.level.LevelsPanel;
import ixledex.editor.gl.level.gameobject.GameObjectEditor;
import ixledex.editor.gl.level.popup.LevelsPopup;
import ixledex.editor.ui.screen.asset.browser.AssetBrowserController;
import ixledex.editor.ui.screen.asset.browser.PreviewItemPanel;
import ixledex.editor.ui.screen.asset.material.MaterialBuildPanel;
import ixledex.editor.ui.screen.asset.model.ModelBuildPanel;
import ixledex.editor.ui.screen.asset.model.ModelOptionsPanel;
import ixledex.editor.ui.dialog.SelectReferenceDialog;
import ixledex.editor.ui.screen.editor.InspectorPanel;
import ixledex.editor.ui.screen.model.collision.CollisionScreen;
import ixledex.editor.ui.screen.model.material.ModelMaterialScreen;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.TreeWidget;
import ixledex.editor.ui.screen.asset.AssetsPanel;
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
    /**
     * One temporary folder for the whole class: static, so it exists before startEditor runs, and
     * every test's sources and projects live under it.
     */
    @TempDir
    static Path root;

    /**
     * The editor is started once, so tests that open projects see one another's leftover screens
     * only through what each test closes itself.
     */
    @BeforeAll
    static void startEditor() throws Exception
    {
        // The start folder is kept apart from the per-test project folders that openNew creates
        // under the same root.
        startOn(root.resolve("start"));
    }

    /**
     * Runs after the last test whether or not tests failed.
     */
    @AfterAll
    static void stopEditor() throws Exception
    {
        stop();
    }

    /**
     * Looked up anew on each call, so after reopen() it reaches the tree of whatever assets panel
     * the editor shows then.
     */
    @SuppressWarnings("unchecked")
    static TreeWidget<Object> tree()
    {
        // The assets panel is found by its widget id; the cast fails fast if that id is given to
        // another kind of widget.
        AssetsPanel assets = (AssetsPanel) editor.getEditorScreen().getEditorPanel().findWidget("editor-assets");
        return (TreeWidget<Object>) assets.findWidget("assets-tree");
    }

    /**
     * Writes a minimal OBJ source under the given name and returns its path; an existing file of
     * that name in root is overwritten.
     */
    static Path obj(String name) throws Exception
    {
        // Four corners of a unit square in the z = 0 plane, one normal along +z, and two triangles
        // sharing corners 1 and 3.
        return Files.writeString(root.resolve(name), "o cube\nv 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nvn 0 0 1\nf 1//1 2//1 3//1\nf 1//1 3//1 4//1\n");
    }

    /**
     * The screen stack is private to the editor, so it is read from its "updater" field by
     * reflection.
     */
    static ScreenStack screens()
    {
        try
        {
            // The cast holds as long as that field keeps a ScreenStack; a renamed field surfaces
            // as the exception below.
            return (ScreenStack) get(editor, "updater");
        } catch (ReflectiveOperationException e)
        {
            // Wrapped unchecked so screens() can be called inside the suppliers handed to until
            // and eventually.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the import screen once it is the top screen, failing through eventually otherwise.
     */
    static FbxImportPlugin importScreen() throws Exception
    {
        // The supplier yields null while another screen is on top, so eventually keeps being given
        // a null until the import screen is shown.
        return eventually(() -> onFrameValue(() -> screens().getTopScreen() instanceof FbxImportPlugin ? (FbxImportPlugin) screens().getTopScreen() : null), "the import screen opens");
    }

    /** The import screen: the source chosen in the browser (when given), Open clicked, the folder typed into the prompt. */
    static void importModel(Path source, String folder) throws Exception
    {
        // The importer panel is taken from the import screen found first; the rest of the method
        // works on that one panel.
        ModelImportPanel importer = importScreen().getImporter();
        // A null source is a reimport: the screen already holds the model's source, so the browser
        // is not opened.
        if (source != null)
        {
            // This button opens the file browser in which pick chooses the source file.
            click(importer.getPanel().findWidget("readersettings-modelB"));
            pick(source);
        }
        // Open is clicked only after it is enabled, since it stays disabled until the chosen
        // source is valid.
        until(() -> importer.getPanel().findWidget("modelimport-open").isEnabled(), "the source is valid");
        click(importer.getPanel().findWidget("modelimport-open"));
        // The folder prompt is a message box found by its text, the same text answer uses below to
        // close it.
        MessageBox prompt = eventually(() -> openBox(EditorText.pathInAssetForS.getText()), "the folder is asked");
        // With a null folder the prompt's suggested folder is kept, as the reimport in the first
        // test relies on.
        if (folder != null) type(find(prompt, TextField.class), folder);
        // Answering yes confirms the folder and starts the import.
        answer(EditorText.pathInAssetForS.getText(), "yes");
        // The import screen leaving the top of the stack marks the end of the dialog flow, not the
        // end of the import work.
        until(() -> !(screens().getTopScreen() instanceof FbxImportPlugin), "the import screen leaves");
    }

    /** The open file browser set on the folder and Open clicked. */
    static void chooseFolder(Path folder) throws Exception
    {
        // The file browser is expected to be open already, opened by the menu action the caller
        // just used.
        FileBrowserPanel browser = dialog(FileBrowserPanel.class);
        // The folder is typed on the frame thread rather than browsed to.
        onFrame(() -> browser.getFolder().setText(folder.toString()));
        // Clicking Open with no file chosen accepts the folder itself.
        click(browser.getOpen());
    }

    /**
     * One model goes through import, reimport, rebuild, export and a project reopen, each step
     * checked on disk or in the repository.
     */
    @Test
    void modelIsImportedReimportedRebuiltAndExportedAndKeptOverReopen() throws Exception
    {
        // A fresh project keeps this test's assets apart from those of other tests in the shared
        // editor.
        Project project = openNew(root.resolve("models"));
        Path dir = project.getDirectory().toPath();
        // The Models node's Import entry opens the import screen that importModel then drives.
        treeMenu(tree(), EditorText.nodeModels.getText(), Strings.import_);
        // crate.obj is written into root and imported into the "props" folder of the project.
        importModel(obj("crate.obj"), "props");
        // Assets are looked up by their path in the project without a leading slash.
        ModelAsset2 model = eventually(() -> project.getAssetRepository().findModelAsset("props/crate.obj"), "the model is imported");
        // The built file keeps the source's folder and swaps the extension for .jmf under the
        // default platform.
        Path built = dir.resolve("assets-build/default/props/crate.jmf");
        // The descriptor sits beside the source and is named after it, with .modelasset.json
        // appended.
        until(() -> Files.isRegularFile(dir.resolve("props/crate.obj.modelasset.json")), "its descriptor is written");
        until(() -> Files.isRegularFile(built), "it is built for the platform");

        // Reimport opens the import screen on the model's settings and asks the folder again.
        treeMenu(tree(), model, EditorText.reimport);
        // Both nulls keep the model's own source and folder for the reimport.
        importModel(null, null);
        // The asset must still be found and its built file present after the reimport.
        until(() -> project.getAssetRepository().findModelAsset("props/crate.obj") != null && Files.isRegularFile(built), "the model is reimported");

        // Rebuild makes the built file again.
        ModelAsset2 reimported = project.getAssetRepository().findModelAsset("props/crate.obj");
        // Selecting the model in the tree previews it, which loads it and may queue a build.
        preview(reimported);
        AssetRepository repository = project.getAssetRepository();
        // The loop drains the queue, reads isLoaded, drains again and reads it again, so a load
        // that a queued build would undo is not taken as done.
        until(() -> { // the reimport's work, and the build it starts for the preview, end before the file is deleted
            // Each drain returns once the work queued before it has run, or after drain's own time
            // limit.
            drain(repository);
            boolean shown = reimported.isLoaded();
            drain(repository);
            return shown && reimported.isLoaded();
        }, "it is shown");
        // The built file is removed by hand so that its reappearance proves the rebuild wrote it.
        Files.delete(built);
        // Rebuild is chosen on the reimported asset, which is the one the repository now holds.
        treeMenu(tree(), reimported, EditorText.rebuild);
        until(() -> Files.isRegularFile(built), "the model is rebuilt");

        // Export copies the built model into the chosen folder.
        Path out = Files.createDirectories(root.resolve("export"));
        // Export opens a file browser, which chooseFolder points at the export folder.
        treeMenu(tree(), reimported, Strings.export);
        chooseFolder(out);
        // Only a file name prefix is checked, since the exported file's extension and subfolder
        // are not fixed by the test.
        until(() -> holds(out, "crate"), "the model is exported");

        // Reopening reads the project back from disk, so what is found next was saved, not just
        // held in memory.
        Project again = reopen();
        ModelAsset2 kept = eventually(() -> again.getAssetRepository().findModelAsset("props/crate.obj"), "the model is kept");
        // getName4 gives the asset path with a leading slash.
        assertEquals("/props/crate.obj", kept.getName4());
    }

    /**
     * A reimport that types a new folder moves the model instead of updating it in place.
     */
    @Test
    void aModelIsReimportedIntoAnotherFolder() throws Exception
    {
        Project project = openNew(root.resolve("refolder"));
        treeMenu(tree(), EditorText.nodeModels.getText(), Strings.import_);
        importModel(obj("stool.obj"), "props");
        ModelAsset2 model = eventually(() -> project.getAssetRepository().findModelAsset("props/stool.obj"), "the model is imported");
        until(() -> Files.isRegularFile(project.getDirectory().toPath().resolve("assets-build/default/props/stool.jmf")), "it is built");
        treeMenu(tree(), model, EditorText.reimport);
        // The source is kept (null) but the prompt gets "seats", the new folder.
        importModel(null, "seats");
        eventually(() -> project.getAssetRepository().findModelAsset("seats/stool.obj"), "the model is reimported into the other folder");
        // The source file itself is copied into the new folder of the project.
        assertTrue(Files.isRegularFile(project.getDirectory().toPath().resolve("seats/stool.obj")), "its source is copied there");
    }

    /**
     * A source that no reader can parse must be reported and leave no model behind.
     */
    @Test
    void aModelSourceThatCannotBeReadIsReportedAndNotKept() throws Exception
    {
        Project project = openNew(root.resolve("unreadable"));
        treeMenu(tree(), EditorText.nodeModels.getText(), Strings.import_);
        // The .dae file holds plain text, so reading it as a model fails.
        importModel(Files.writeString(root.resolve("broken.dae"), "no reader reads this"), "props");
        MessageBox box = eventually(() -> openBox(Strings.contactSupport), "the import reports the source");
        // The box text must hold both the failure message for the project path and the exception
        // text; the box text is also the failure message.
        assertTrue(text(box).contains(Strings.failToLoad.format("/props/broken.dae")) && text(box).contains("IOException: Cannot read model"), text(box));
        click(box.findWidget("messagebox-yes"));
        // The failed model is checked only after the box is closed with yes.
        assertTrue(project.getAssetRepository().getModels().isEmpty(), "no model is kept");
    }

    /** Waits until the repository has run the work queued on it so far. */
    static void drain(AssetRepository repository)
    {
        // The latch is opened by the task below, so its opening proves the queue has reached that
        // task.
        java.util.concurrent.CountDownLatch reached = new java.util.concurrent.CountDownLatch(1);
        // The task counts down and returns true; it is queued behind all the work already
        // submitted to the repository.
        repository.submit(new com.ixledex.threading.Task<>(task -> { reached.countDown(); return true; }), true, false);
        try
        {
            // The result of await is not read, so after ten seconds drain returns whether or not
            // the task has run.
            reached.await(10, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** True when a file whose name starts with the prefix lies somewhere in the folder. */
    static boolean holds(Path folder, String prefix)
    {
        // Files.walk goes through every subfolder, and the stream is closed by the try block.
        try (var files = Files.walk(folder))
        {
            // Only regular files count; a folder named with the prefix is not enough.
            return files.anyMatch(f -> Files.isRegularFile(f) && f.getFileName().toString().startsWith(prefix));
        } catch (java.io.IOException e)
        {
            // A folder that does not exist yet throws here and reads as not holding the file.
            return false;
        }
    }

    /**
     * Writes a 4 by 4 RGB image as PNG into root under the given name and returns its path.
     */
    static Path png(String name) throws Exception
    {
        // A new TYPE_INT_RGB image starts all black.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB);
        // One white pixel makes the image not uniform.
        image.setRGB(1, 1, 0xffffff);
        // An existing file of the same name is overwritten, so repeated names across tests share
        // content but not state.
        javax.imageio.ImageIO.write(image, "png", root.resolve(name).toFile());
        return root.resolve(name);
    }

    /**
     * Deleting a model also removes the texture that came in with it and its descriptor.
     */
    @Test
    void modelIsDeletedWithItsTextures() throws Exception
    {
        Project project = openNew(root.resolve("delete"));
        // The library and its texture lie beside the source only: the import brings them in.
        ModelAsset2 model = importTextured(project, "barrel", "wood", "props");
        AssetRepository repository = project.getAssetRepository();
        // The repository's texture list is put in the message so a failure shows what textures
        // were made.
        until(() -> !model.getTextures(false).isEmpty(), "its texture is made: " + repository.getTextureAssets());
        TextureAsset wood = model.getTextures(false).get(0);
        // The texture is found by the built file's name, .tex, rather than by the source's .png.
        assertSame(wood, repository.findTexture("props/wood.tex"), "named as the built file is");
        preview(wood);
        // Previewing the texture builds it; its built file then sits under the props folder of the
        // build output.
        until(() -> Files.isRegularFile(project.getDirectory().toPath().resolve("assets-build/default/props/wood.tex")), "its copied source is built");
        treeMenu(tree(), model, EditorText.browseTextures);
        // Browse textures opens the asset browser, which must show the model's texture.
        browsed(wood);
        // Going back closes the asset browser before the delete is run from the tree.
        click(menu().getReturnToPrevScreen());

        treeMenu(tree(), model, Strings.delete);
        // The delete asks for confirmation, so yesUntil keeps answering yes until the model is
        // gone.
        yesUntil(() -> repository.findModelAsset("props/barrel.obj") == null, "the model is deleted");
        // Its only texture goes too, leaving the repository with none.
        until(() -> repository.getTextureAssets().isEmpty(), "its texture goes with it");
        // Checked once, after the texture is gone, so the delete has had time to remove the
        // descriptor.
        assertFalse(Files.exists(project.getDirectory().toPath().resolve("props/barrel.obj.modelasset.json")), "its descriptor is gone");
    }

    /** Clicks yes on every open box until the condition holds. */
    static void yesUntil(java.util.function.BooleanSupplier condition, String what) throws Exception
    {
        // The check given to until clicks yes on each open box first and only then reads the
        // condition, so a chain of confirmations is answered one by one.
        until(() -> {
            // dialogs() is read anew on each check, so boxes opened by an earlier yes are found.
            for (Widget d : dialogs())
            {
                MessageBox box = find(d, MessageBox.class);
                // The yes button's action is fired on the frame thread with the box as source; the
                // null return only fills onFrameValue's result.
                if (box != null) onFrameValue(() -> { box.findWidget("messagebox-yes").performAction(new com.ixledex.io.event.ActionEvent(box)); return null; });
            }
            // The condition is read after the clicks of this round, not before them.
            return condition.getAsBoolean();
        }, what);
    }

    /** The Textures node's Import: the source chosen in the import box (normal map checked or not), the folder into the prompt. */
    static TextureAsset importTexture(Project project, Path source, boolean normalMap) throws Exception
    {
        // Each call goes through the Textures node's Import, so imports run one after another
        // through the same menu.
        treeMenu(tree(), EditorText.nodeTextures.getText(), Strings.import_);
        TextureImportPanel panel = dialog(TextureImportPanel.class);
        // Open in the import box opens the file browser in which pick chooses the source.
        click(panel.findWidget("textureimport-open"));
        pick(source);
        CheckBox normal = (CheckBox) panel.findWidget("textureimport-normalmap");
        // The normal map box is set to the given value either way, so a state left from an earlier
        // import does not carry over.
        onFrame(() -> normal.setSelected(normalMap));
        // Yes on the import box leads to the folder prompt.
        click(boxOf(panel).findWidget("messagebox-yes"));
        MessageBox prompt = eventually(() -> openBox(EditorText.pathInAssetForS.getText()), "the folder is asked");
        // Every texture imported through this helper goes into "tex".
        type(find(prompt, TextField.class), "tex");
        answer(EditorText.pathInAssetForS.getText(), "yes");
        // The lookup name is "tex/" plus the source's full file name, extension included, such as
        // "tex/sand.png".
        return eventually(() -> project.getAssetRepository().findTextureAsset("tex/" + source.getFileName()), source + " is imported");
    }

    /**
     * Answering no to the folder prompt must drop that import without blocking the next one.
     */
    @Test
    void aTextureImportWhoseFolderIsCancelledMakesNoTexture() throws Exception
    {
        Project project = openNew(root.resolve("cancelled"));
        treeMenu(tree(), EditorText.nodeTextures.getText(), Strings.import_);
        TextureImportPanel panel = dialog(TextureImportPanel.class);
        click(panel.findWidget("textureimport-open"));
        pick(png("gravel.png"));
        click(boxOf(panel).findWidget("messagebox-yes"));
        // No is the answer that cancels; the gravel image is chosen but never given a folder.
        answer(EditorText.pathInAssetForS.getText(), "no");
        // The next import runs after the cancelled one on the same queue.
        TextureAsset sand = importTexture(project, png("sand.png"), false);
        // Exactly the sand texture, as a one-element list, so no gravel texture is made.
        assertEquals(java.util.List.of(sand), project.getAssetRepository().getTextureAssets(), "only the texture given a folder is made");
    }

    /**
     * One normal map and one plain texture go through build, shared parameters, export, delete,
     * cleaning and reopen.
     */
    @Test
    void texturesAreImportedGivenParametersExportedDeletedAndCleaned() throws Exception
    {
        Project project = openNew(root.resolve("textures"));
        Path dir = project.getDirectory().toPath();
        // bump.png is imported with the normal map box checked, stone.png without it.
        TextureAsset bump = importTexture(project, png("bump.png"), true);
        TextureAsset stone = importTexture(project, png("stone.png"), false);
        assertTrue(bump.isNormalMap());
        until(() -> Files.isRegularFile(dir.resolve("tex/bump.textureasset.json")), "its descriptor is written");
        // Built as a normal map: a flat spot points straight out (0, 0, 1), stored as 128 128 255.
        Path built = dir.resolve("assets-build/default/tex/bump.tex");
        until(() -> Files.isRegularFile(built), "the normal map is built");
        // The built normal map is read back from the built file, not from the source.
        com.ixledex.texture.ITexture normals = com.ixledex.texture.TextureIO.get().readTexture(new com.ixledex.io.Stream(built.toString()));
        // The mask drops the top byte so only the red, green and blue values are compared.
        assertEquals(0x8080ff, normals.getColor(0, 0, 3, 3, 0) & 0xffffff);

        // The options panel's parameters, applied to all textures.
        TextureOptionsPanel options = options(stone, TextureOptionsPanel.class);
        // Typing into the anisotropy field sets the value on the stone texture's settings at once,
        // with no apply.
        type((TextField) options.findWidget("texparams-aniso"), "4");
        assertEquals(4f, stone.getSettings().textureParam.getAnisotropicDegree());
        // This button copies stone's parameters onto the other textures.
        click(options.findWidget("textureoptions-paramstoall"));
        // bump was imported with its own parameters, so its degree becoming 4 shows the copy
        // happened.
        until(() -> bump.getSettings().textureParam.getAnisotropicDegree() == 4f, "the parameters go to all textures");

        Path out = Files.createDirectories(root.resolve("texout"));
        treeMenu(tree(), stone, Strings.export);
        chooseFolder(out);
        until(() -> holds(out, "stone"), "the texture is exported");

        treeMenu(tree(), stone, Strings.delete);
        // Looked up with the .png name as importTexture returned it.
        yesUntil(() -> project.getAssetRepository().findTextureAsset("tex/stone.png") == null, "the texture is deleted");
        // The clean entry removes textures that nothing references, which leaves bump removed as
        // well.
        treeMenu(tree(), EditorText.nodeTextures.getText(), EditorText.cleanTextureUnreferenced);
        // yesUntil answers the confirmation until no texture is left.
        yesUntil(() -> project.getAssetRepository().getTextureAssets().isEmpty(), "unreferenced textures are cleaned");
        Project again = reopen();
        // The reopened project must not bring any texture back from disk.
        assertTrue(again.getAssetRepository().getTextureAssets().isEmpty(), "none comes back");
    }

    /**
     * A new material is renamed through its panel, kept over a reopen, then deleted.
     */
    @Test
    void materialsAreMadeRenamedAndDeletedAndKeptOverReopen() throws Exception
    {
        Project project = openNew(root.resolve("materials"));
        MaterialPlatformAsset metal = newMaterial(project, "metal");

        // The material panel's name field renames it.
        MaterialPanel panel = options(metal, MaterialPanel.class);
        NameWidget name = (NameWidget) panel.findWidget("material-id");
        // The name is typed with a leading slash; the lookup below uses none.
        type((TextField) name.findWidget("renamerpopup-name"), "/steel");
        click(name.findWidget("renamerpopup-apply"));
        // The renamed material is a separate lookup result named steel.
        MaterialPlatformAsset steel = eventually(() -> project.getAssetRepository().findMaterial("steel"), "the material is renamed");
        // The old name must no longer resolve once the rename is done.
        assertNull(project.getAssetRepository().findMaterial("metal"));

        // The delete runs in the reopened project, so it acts on the material read back from disk.
        Project again = reopen();
        MaterialPlatformAsset kept = eventually(() -> again.getAssetRepository().findMaterial("steel"), "the material is kept");
        treeMenu(tree(), kept, Strings.delete);
        yesUntil(() -> again.getAssetRepository().findMaterial("steel") == null, "the material is deleted");
    }

    /**
     * The build panel's alpha mode and a chosen diffuse texture are applied on a material and its
     * alpha mode survives a reopen.
     */
    @Test
    void aMaterialsPlatformAlphaModeAndChosenTextureAreAppliedAndKeptOverReopen() throws Exception
    {
        Project project = openNew(root.resolve("platforms"));
        MaterialPlatformAsset glass = newMaterial(project, "glass");
        var build = options(glass, MaterialBuildPanel.class);
        Widget apply = build.findWidget("materialbuild-apply");
        // choose selects the combo element whose text is "AlphaBlend".
        choose(build, "materialbuild-alpha", "AlphaBlend");
        // Apply enables only when the panel holds a change not yet applied.
        assertTrue(apply.isEnabled(), "a change to apply");
        click(apply);
        // The alpha mode is read from the entry of the platform the build panel edits.
        assertEquals(TextureID.AlphaMode.AlphaBlend, glass.getPlatform().entries.get(build.getPlatform()).alphaMode);

        // A diffuse map made and its texture chosen in the asset browser (ApplyTextureCallback).
        TextureAsset stone = importTexture(project, png("glass.png"), false);
        // Creating a map adds one to the panel, which the texture button below fills.
        click(build.findWidget("matmaps-createmap"));
        // This opens the asset browser to pick the map's texture.
        click(build.findWidget("matmaps-textureopen"));
        // Double-clicking the texture in the browser picks it and closes the browser.
        browse(stone);
        // The picked texture is a new change, so apply becomes enabled again.
        until(apply::isEnabled, "the map to apply");
        click(apply);
        // The map list of the platform is put in the message so a failure shows what was applied.
        until(() -> glass.getTextures(build.getPlatform()).contains(stone), "the material uses the texture: " + glass.getPlatform().entries.get(build.getPlatform()).maps);
        Project again = reopen();
        // Both lookups sit in one condition, so it stays false until the reopened repository has
        // the material.
        until(() -> again.getAssetRepository().findMaterial("glass") != null && again.getAssetRepository().findMaterial("glass").getPlatform().entries.get(build.getPlatform()).alphaMode == TextureID.AlphaMode.AlphaBlend, "the alpha mode is kept");
    }

    /**
     * A folder of six face images is imported as one cube map texture, rebuilt on reimport and
     * kept over reopen.
     */
    @Test
    void aCubeMapFolderIsImportedFromItsSixFacesAndKeptOverReopen() throws Exception
    {
        Project project = openNew(root.resolve("cube"));
        Path sky = Files.createDirectories(root.resolve("sky"));
        // Each face is written into root by png and then moved into the sky folder, so only the
        // folder holds them.
        for (String face : new String[] {"back", "down", "front", "left", "right", "up"}) Files.move(png(face + ".png"), sky.resolve(face + ".png"));
        treeMenu(tree(), EditorText.nodeTextures.getText(), Strings.import_);
        TextureImportPanel panel = dialog(TextureImportPanel.class);
        // The folder path is typed into the stream field rather than browsed to, and the import
        // box takes it as a cube map source.
        type((TextField) panel.findWidget("textureimport-stream"), sky.toString());
        click(boxOf(panel).findWidget("messagebox-yes"));
        MessageBox prompt = eventually(() -> openBox(EditorText.pathInAssetForS.getText()), "the folder is asked");
        type(find(prompt, TextField.class), "tex");
        answer(EditorText.pathInAssetForS.getText(), "yes");
        TextureAsset cube = eventually(() -> project.getAssetRepository().findTextureAsset("tex/sky"), "the cube map is imported");
        // One source stream per face.
        assertEquals(6, cube.getSourceStreams().length);
        Path built = project.getDirectory().toPath().resolve("assets-build/default/tex/sky.tex");
        until(() -> Files.isRegularFile(built), "the cube map is built");
        // Reimport: the faces are edited on disk, then built again when the user says so.
        Files.delete(built);
        // Reimporting a cube map asks two questions, both answered yes below.
        treeMenu(tree(), cube, EditorText.reimport);
        // The first asks whether to read the faces again from the file system.
        answer(EditorText.textureReimportCubeFromFs, "yes");
        // The second confirms the faces were updated, after which the cube map is built again.
        answer(EditorText.textureReimportCubeUpdated, "yes");
        until(() -> Files.isRegularFile(built), "the cube map is built again");
        Project again = reopen();
        TextureAsset kept = eventually(() -> again.getAssetRepository().findTextureAsset("tex/sky"), "the cube map is kept");
        assertEquals(6, kept.getSourceStreams().length);
    }

    /**
     * A platform size in the texture's options rebuilds it at that size; a reimport with its
     * source gone locates the file elsewhere and keeps the options.
     */
    @Test
    void aTexturesPlatformOptionsRebuildItAndItsMissingSourceIsLocatedOnReimport() throws Exception
    {
        Project project = openNew(root.resolve("texoptions"));
        TextureAsset rock = importTexture(project, png("rock.png"), false);
        Path built = project.getDirectory().toPath().resolve("assets-build/default/tex/rock.tex");
        until(() -> Files.isRegularFile(built), "the texture is built");
        // The platform's tab of the options: a size checked and applied rebuilds the texture at that size.
        TextureOptionsPanel options = options(rock, TextureOptionsPanel.class);
        var platform = eventually(() -> onFrameValue(() -> find(options, ixledex.editor.ui.screen.asset.texture.TextureBuildPanel.class)), "the platform's options show");
        // Checking the size box lets the size value field below take effect.
        check(platform, "texturebuild-size");
        TextField sizeValue = (TextField) platform.findWidget("texturebuild-sizevalue");
        // An incomplete size is typed first to show the field keeps partial input rather than
        // rewriting it.
        type(sizeValue, "2x");
        // Read on the frame thread, as the field's text is.
        assertEquals("2x", onFrameValue(sizeValue::getText), "a size half typed stays as typed");
        type(sizeValue, "2x2");
        click(platform.findWidget("texturebuild-apply"));
        // The 4 by 4 source built at width 2 shows the platform size was applied.
        until(() -> width(built) == 2, "the texture is built at the platform's size");

        // Reimport with its source gone: the import box's Open browses for a file of its name, found elsewhere.
        Path source = Path.of(rock.getSourceStreams()[0].getPath());
        // The project copy is deleted, so reimport cannot find the source where it expects it.
        Files.delete(source);
        Path found = Files.createDirectories(root.resolve("found"));
        // The original PNG in root is moved away too, so the only copy lies in the found folder.
        Files.move(root.resolve("rock.png"), found.resolve("rock.png"));
        treeMenu(tree(), rock, EditorText.reimport);
        TextureImportPanel panel = dialog(TextureImportPanel.class);
        click(panel.findWidget("textureimport-open"));
        FileBrowserPanel browser = dialog(FileBrowserPanel.class);
        // The browser's filter starts with the missing file's name without its extension.
        assertEquals("rock", onFrameValue(() -> browser.getFileFilter().getText()), "the browser looks for its name");
        pick(found.resolve("rock.png"));
        click(boxOf(panel).findWidget("messagebox-yes"));
        answer(EditorText.pathInAssetForS.getText(), "yes");
        // The located file is copied back to the project path the texture remembers, and the
        // rebuild keeps width 2.
        until(() -> Files.isRegularFile(source) && width(built) == 2, "the located source is brought in and built with its options");
        Project again = reopen();
        // The size of the default platform's settings holds the width 2 typed earlier.
        assertEquals(2, again.getAssetRepository().findTextureAsset("tex/rock").getSettings().getSettingsFor("default").size.width, "the options are kept");
    }

    /** The width of the built texture, -1 while it is missing. */
    static int width(Path built)
    {
        // Any failure to read gives -1, including a built file that is absent or not yet fully
        // written.
        try
        {
            return com.ixledex.texture.TextureIO.get().readTexture(new Stream(built.toString())).getWidth();
        } catch (Exception e)
        {
            // -1 never equals a real width, so callers can wait on width(built) == 2.
            return -1;
        }
    }

    /**
     * A project with two platforms gives each platform its own maps, and one platform can copy
     * another's material setup.
     */
    @Test
    void aMaterialsPlatformsHaveTheirOwnMapsAndGraphOrCopyAnotherAndAreKept() throws Exception
    {
        Path folder = Files.createDirectories(root.resolve("matplatforms"));
        // The repository file is written before the project is opened, so the project starts with
        // platforms "default" and "mobile".
        Files.writeString(folder.resolve("project.assetrepo.json"), "{ \"asset_repository\": { \"name\": \"project\", \"version\": \"1\", \"#children\": [ { \"platform\": { \"name\": \"default\" } }, { \"platform\": { \"name\": \"mobile\" } } ] } }");
        // The project and editor settings files are written too, so openNew opens an existing
        // project instead of making one.
        ProjectTest.writeJson(folder.resolve("project.worldproject.json"), "world_project", "{ \"xml_version\": { \"value\": \"17\" } }");
        ProjectTest.writeJson(folder.resolve("project.worldeditorsettings.json"), "worldeditor_settings", "");
        // openNew gets the folder already holding these files.
        Project project = openNew(folder);
        treeMenu(tree(), EditorText.nodeMaterialGraphs.getText(), Strings.add);
        GraphsTest.name("/shiny");
        until(() -> screens().getTopScreen() instanceof ixledex.editor.ui.screen.material.MaterialGraphScreen, "the new graph opens in its editor");
        click(menu().getReturnToPrevScreen());
        TextureAsset slate = importTexture(project, png("slate.png"), false);
        MaterialPlatformAsset rock = newMaterial(project, "rock");

        MaterialPanel panel = options(rock, MaterialPanel.class);
        com.ixledex.ui.widget.TabPanel tabs = (com.ixledex.ui.widget.TabPanel) panel.findWidget("material-platforms");
        // The material panel has one tab per platform, two here.
        until(() -> onFrameValue(tabs::getNumTabs) == 2, "a tab per platform");
        // Tab 0 is the default platform and tab 1 the mobile one, as the next assert checks.
        MaterialBuildPanel main = (MaterialBuildPanel) tabs.getTab(0), mobile = (MaterialBuildPanel) tabs.getTab(1);
        // The platform name tells which tab edits which entry.
        assertEquals("mobile", mobile.getPlatform());
        // The default platform: the graph chosen and a map of its own, with the texture picked in its list.
        choose(main, "materialbuild-graphs", "/shiny");
        click(main.findWidget("matmaps-createmap"));
        // The map's texture is picked from its combo by its path, not through the asset browser.
        choose(main, "matmaps-texture", "/tex/slate.tex");
        click(main.findWidget("materialbuild-apply"));
        var entries = rock.getPlatform().entries;
        assertEquals("/shiny", entries.get("default").materialGraph);
        assertEquals(1, entries.get("default").maps.size());
        // The map added on the default tab leaves the mobile entry's map list empty.
        assertEquals(0, entries.get("mobile").maps.size(), "the other platform keeps its own maps");
        // The mobile platform copies the default one (its box shown while it copies none).
        Widget copy = mobile.findWidget("materialbuild-copy");
        // The copy box and its parent must both be visible before it is checked.
        assertTrue(copy.isVisible() && copy.getParent().isVisible(), "the copy box shows");
        check(mobile, "materialbuild-copy");
        choose(mobile, "materialbuild-platforms", "default");
        click(mobile.findWidget("materialbuild-apply"));
        // The mobile entry records the platform it copies by name.
        assertEquals("default", entries.get("mobile").copyOfPlatform);
        // The mobile platform's textures come from the default platform's map.
        assertTrue(rock.getTextures("mobile").contains(slate), "the copy uses the default platform's maps");

        Project again = reopen();
        MaterialPlatformAsset kept = eventually(() -> again.getAssetRepository().findMaterial("rock"), "the material is kept");
        assertEquals("/shiny", kept.getPlatform().entries.get("default").materialGraph);
        assertEquals("default", kept.getPlatform().entries.get("mobile").copyOfPlatform);
        // assertSame needs the reopened texture and the material's map to be the very same asset
        // object.
        assertSame(again.getAssetRepository().findTextureAsset("tex/slate"), kept.getTextures("mobile").get(0), "the map is kept");
    }

    /**
     * An OBJ project has no motion to retarget, so the new retarget panel cannot be confirmed.
     */
    @Test
    void aNewRetargetedMotionNeedsAMotionWhichAnObjSourceCannotGive() throws Exception
    {
        openNew(root.resolve("motions"));
        treeMenu(tree(), EditorText.nodeMotions.getText(), Strings.add);
        NewMotionRetargetPanel panel = dialog(NewMotionRetargetPanel.class);
        MessageBox box = boxOf(panel);
        // isValid false is how the box keeps its OK disabled.
        assertFalse(box.isValid(), "no motion to retarget: OK stays off");
        click(box.findWidget("messagebox-no"));
        // No closes the box; the check is on its root widget's visibility.
        until(() -> !box.getRoot().isVisible(), "the box closes");
    }

    /**
     * A collision shape is edited in the collision screen opened from a game object's shape field,
     * its mesh exported and imported as OBJ, and the compound result kept on the object.
     */
    @Test
    void collisionShapesAreMadeFromAGameObjectsShapeFieldAndTheirMeshExportedAndImported() throws Exception
    {
        Project project = openNew(root.resolve("collision"));
        String source = obj("box.obj").toString();
        // The model is created straight on the repository from reader settings at the project
        // root, with no import screen.
        onFrame(() -> project.getAssetRepository().createModel(new ModelReaderSettings(new Stream(source)), "/"));
        // The root path is given with a leading slash here.
        ModelAsset2 box = eventually(() -> project.getAssetRepository().findModel("/box.obj"), "the model is made");
        until(() -> Files.isRegularFile(project.getDirectory().toPath().resolve("assets-build/default/box.jmf")), "the model is built");
        SceneNode crate = placeInNewLevel(box, "crate");
        // The level tree is private to the levels panel and is read by reflection.
        @SuppressWarnings("unchecked") TreeWidget<Object> levelTree = (TreeWidget<Object>) get(find(editor.createWidget(), LevelsPanel.class), "levelTree");
        LevelsTest.select(levelTree, crate);
        GameObjectEditor inspector = find(editor.createWidget(), InspectorPanel.class).getGameObjectEditor();
        // The collision shape component is added to the selected object through the inspector.
        LevelsTest.addComponent(inspector, crate, CollisionShapeComponent.class);
        // The field's widget holds the shape text at index 0 and the button that opens the editor
        // at index 1.
        Widget field = LevelsTest.field(inspector, CollisionShapeComponent.class, "shape", "widget");
        // Clicking the button opens the collision screen.
        click(field.getWidgets().get(1));
        // The supplier returns the top screen only when it is the collision screen, null
        // otherwise.
        var screen = eventually(() -> onFrameValue(() -> screens().getTopScreen() instanceof CollisionScreen ? screens().getTopScreen() : null), "the collision screen opens");
        Widget studio = screen.getWidget();

        // The model is shown (loaded) before a shape is fitted to it, as the user sees it.
        var preview = (ixledex.editor.ui.screen.model.collision.CollisionPreviewPanel) get(studio, "preview");
        // Both the model instance and its loaded model must be there before any shape is fitted.
        until(() -> onFrameValue(() -> preview.getModelInstance() != null && preview.getModelInstance().getInternalModelIfLoaded() != null), "the model shows");
        // A box typed 2 wide (values editable), its mesh exported as OBJ; dynamic with a mass.
        choose(studio, "modelcolstudio-type", "Box");
        // Edit volume makes the box's values editable.
        check(studio, "modelcolstudio-editvolume");
        // Width 2 differs from the default shape, so the export carries the typed value.
        type((TextField) studio.findWidget("modelcolstudio-bwidth"), "2");
        click(studio.findWidget("modelcolstudio-exportcol"));
        FileBrowserPanel browser = dialog(FileBrowserPanel.class);
        onFrame(() -> browser.getFolder().setText(root.toString()));
        type(browser.getNewFile(), "hull");
        click(browser.getNewFileSave());
        until(() -> holds(root, "hull.obj"), "the box's mesh is exported");
        check(studio, "modelcolstudio-dynamic");
        type((TextField) studio.findWidget("modelcolstudio-mass"), "5");
        // The mass is read from the private selection of the studio's private context, three
        // reflective reads deep.
        assertEquals(5f, get(get(get(studio, "context"), "selection"), "mass"));

        // Every other type makes its shape; the mesh is the imported OBJ (8 points, the model has 4).
        for (String kind : new String[] {"Sphere", "Cylinder", "Capsule", "ConvexHull", "ConvexDecomposition", "Mesh"})
        {
            // Each type is chosen in turn and the first edited shape must then have that type.
            choose(studio, "modelcolstudio-type", kind);
            // Names are compared in lower case, so "ConvexHull" matches the type named
            // "convexhull".
            assertEquals(kind.toLowerCase(), shapes(studio)[0].getType().name().toLowerCase());
        }
        // From imported makes apply use the imported mesh instead of the model's geometry.
        check(studio, "modelcolstudio-fromimported");
        click(studio.findWidget("modelcolstudio-importcol"));
        pick(root.resolve("hull.obj"));
        // get0 reads the studio's private importedGeometry on the frame thread; non-null marks the
        // OBJ as read.
        until(() -> get0(studio, "importedGeometry") != null, "the mesh is imported");
        click(studio.findWidget("modelcolstudio-applycol"));
        // Eight vertices come from the exported box, while the model itself has only four.
        until(() -> shapes(studio)[0].getProperty(ColliderShape.ShapeProperty.geometry) instanceof GeometryData g && g.getVertices().getNumVertices() == 8, "the imported mesh is the shape");

        // Compound (of primitives): the box kept, a sphere added; back to the level, the edits kept.
        choose(studio, "modelcolstudio-type", "Box");
        // Compound starts a list of child shapes, the box being the first.
        check(studio, "modelcolstudio-compound");
        click(studio.findWidget("modelcolstudio-shapeadd"));
        choose(studio, "modelcolstudio-type", "Sphere");
        // After the add, the newly added child is set to a sphere, giving a box then a sphere.
        assertEquals("[box, sphere]", java.util.Arrays.toString(java.util.Arrays.stream(shapes(studio)).map(ColliderShape::getType).toArray()));
        click(menu().getReturnToPrevScreen());
        // Leaving the collision editor asks to confirm; yes keeps the edits.
        answer(EditorText.exitCollisionEditor, "yes");
        // The field's text shows the type of the resulting shape.
        until(() -> "compound".equals(onFrameValue(() -> ((TextField) field.getWidgets().get(0)).getText())), "the field shows the compound shape");
        // The component's descriptor holds both children under its "shape" property.
        ColliderShape[] kept = crate.findDescriptorByType(CollisionShapeComponent.class).getProperty("shape");
        assertEquals(2, kept.length);
        // The component itself must have a built shape, not only the descriptor.
        assertNotNull(((CollisionShapeComponent) crate.getComponent(crate.findDescriptorByType(CollisionShapeComponent.class))).shape, "the shape is built");
    }

    /**
     * A material of an imported model gets maps and another material replaces it, both saved into
     * the model's config.
     */
    @Test
    void aModelsMaterialGetsMapsAndIsReplacedByAnotherInItsMaterialScreen() throws Exception
    {
        Project project = openNew(root.resolve("modelmaterials"));
        importTexture(project, png("rust.png"), false);
        importTexture(project, png("dent.png"), false);
        // The library defines two materials, wood and metal, with different diffuse colours.
        Files.writeString(root.resolve("two.mtl"), "newmtl wood\nKd 1 0 0\nnewmtl metal\nKd 0 0 1\n");
        // One triangle uses wood and the other metal, so the model has two materials.
        Files.writeString(root.resolve("two.obj"), "mtllib two.mtl\nv 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nusemtl wood\nf 1 2 3\nusemtl metal\nf 1 3 4\n");
        treeMenu(tree(), EditorText.nodeModels.getText(), Strings.import_);
        importModel(root.resolve("two.obj"), "m");
        ModelAsset2 model = eventually(() -> project.getAssetRepository().findModelAsset("m/two.obj"), "the model is imported");
        Widget studio = materialScreen(model);
        // The combo lists one element per material of the model.
        until(() -> onFrameValue(() -> ((ComboBox<?>) studio.findWidget("modelmatstudio-mat")).getNumElements()) == 2, "both materials are listed");
        // Metal gets two maps of its own, each kept under its type.
        choose(studio, "modelmatstudio-mat", "metal");
        // Each pair is a map type and the texture path chosen for it.
        for (String[] map : new String[][] {{"Diffuse", "/tex/rust.tex"}, {"Specular", "/tex/dent.tex"}})
        {
            choose(studio, "matmaps-map", map[0]);
            click(studio.findWidget("matmaps-createmap"));
            choose(studio, "matmaps-texture", map[1]);
        }
        choose(studio, "modelmatstudio-mat", "wood");
        check(studio, "modelmatstudio-replace");
        choose(studio, "modelmatstudio-replacewith", "metal");
        click(menu().getReturnToPrevScreen());
        // The aliases map the replaced material's name to its replacement.
        until(() -> "metal".equals(model.getConfig().aliases.get("wood")), "wood is replaced by metal: " + model.getConfig().aliases);
        // Texture names are keyed by material, so two keys starting with "metal/map" mean both
        // maps were kept.
        assertEquals(2, model.getConfig().textureNames.keySet().stream().filter(key -> key.startsWith("metal/map")).count(), "both maps are kept: " + model.getConfig().textureNames);
        // The rebuilt model applies them (the stand-in's model file keeps the diffuse map alone).
        preview(model);
        until(model::isLoaded, "the model is rebuilt with them");
        // The loaded model's metal material must carry a diffuse map.
        assertNotNull(model.getModel().getMaterial("metal").getSurfaceDefault().getMapList().get(com.ixledex.material.Map.MapType.Diffuse));
    }

    /**
     * The material of a model's level-of-detail geometry is added, unlinked, chosen again in the
     * browser and kept over reopen.
     */
    @Test
    void aModelsGeometryGetsAMaterialAddedRemovedAndChosenForItsLevelOfDetailKeptOverReopen() throws Exception
    {
        Project project = openNew(root.resolve("lods"));
        // The model is lod.obj in folder "furn"; its file material "wood" maps lod.png.
        ModelAsset2 model = importTextured(project, "lod", "lod", "furn");
        Widget row = lodRow(model);
        // The row's private key is the key under which meshPaths links the geometry to its
        // material.
        Object key = get(row, "key");
        // "+": a material named after the file's, beside the model, its maps copied, linked to the geometry.
        onFrame(() -> app.getUi().setFocus(row));
        // The add button opens the new asset box for the material.
        click((Widget) get(row, "addButton"));
        var box = dialog(ixledex.editor.ui.screen.asset.NewAssetPanel.class);
        // The suggested asset sits in the model's folder and is named after the file's material.
        assertEquals("/furn/wood", onFrameValue(((TextField) box.findWidget("newasset-asset"))::getFullText));
        click(boxOf(box).findWidget("messagebox-yes"));
        // The link is read on the frame thread, as the config is changed there.
        until(() -> onFrameValue(() -> "/furn/wood".equals(model.getConfig().meshPaths.get(key))), "the new material is linked");
        MaterialPlatformAsset wood = project.getAssetRepository().findMaterial("/furn/wood");
        // The new material's first platform entry must have maps copied from the file's material.
        assertFalse(wood.getPlatform().entries.values().iterator().next().maps.isEmpty(), "the file material's maps are copied");
        // The empty choice unlinks it; "..." chooses it again in the asset browser.
        choose((ComboBox<Object>) get(row, "materialCombo"), "");
        // With the only link removed, meshPaths is empty.
        until(() -> onFrameValue(model.getConfig().meshPaths::isEmpty), "the link is removed");
        // The browse button opens the asset browser on materials.
        click((Widget) get(row, "browseButton"));
        browse(wood);
        until(() -> onFrameValue(() -> "/furn/wood".equals(model.getConfig().meshPaths.get(key))), "the browsed material is linked");
        onFrame(() -> app.getUi().setFocus(row));
        // Returning closes the material screen, taking the row out of view.
        click(menu().getReturnToPrevScreen());
        // The row left with its screen: a press in the asset browser takes the focus without it.
        treeMenu(tree(), EditorText.nodeMaterials.getText(), Strings.browse);
        Widget item = browsed(wood);
        // Only a press is sent, and it must not fail now that the focused row has gone.
        onFrame(() -> item.fireMouseEvent(new MouseEvent(item, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, false, false, false)));
        click(menu().getReturnToPrevScreen());
        Project again = reopen();
        ModelAsset2 kept = eventually(() -> again.getAssetRepository().findModelAsset("furn/lod.obj"), "the model is kept");
        // The reopened model's row shows the kept material path in its value field.
        assertEquals("/furn/wood", ((TextField) get(lodRow(kept), "valueField")).getText(), "the kept link shows in its row");
        click(menu().getReturnToPrevScreen());
    }

    /** The model's material screen, opened from its options. */
    static Widget materialScreen(ModelAsset2 model) throws Exception
    {
        // The options panel of the model is opened from the tree menu first.
        var options = options(model, ModelOptionsPanel.class);
        click(options.findWidget("modeloptions-editmat"));
        // The pattern binds the material screen and returns its widget, null while another screen
        // is on top.
        return eventually(() -> onFrameValue(() -> screens().getTopScreen() instanceof ModelMaterialScreen s ? s.getWidget() : null), "the material screen opens");
    }

    /** The row of level 0's geometry in the model's material screen. */
    static Widget lodRow(ModelAsset2 model) throws Exception
    {
        // A new material screen is opened on each call.
        Widget list = materialScreen(model).findWidget("modelmatstudio-list");
        // The list must hold exactly one row, the level 0 geometry of these models.
        return eventually(() -> onFrameValue(() -> list.getNumWidgets() == 1 ? list.getWidget(0) : null), "level 0's geometry is listed");
    }

    /**
     * Build options and the name of a model are changed through its options and survive a reopen.
     */
    @Test
    void aModelsBuildOptionsAndNameAreChangedInItsOptionsAndKeptOverReopen() throws Exception
    {
        Project project = openNew(root.resolve("options"));
        AssetRepository repository = project.getAssetRepository();
        treeMenu(tree(), EditorText.nodeModels.getText(), Strings.import_);
        importModel(obj("chair.obj"), "furn");
        ModelAsset2 model = eventually(() -> repository.findModelAsset("furn/chair.obj"), "the model is imported");
        ModelOptionsPanel options = options(model, ModelOptionsPanel.class);
        ModelBuildPanel build = eventually(() -> onFrameValue(() -> find(options, ModelBuildPanel.class)), "the platform's build tab shows");
        // LZMA checked then reverted; checked again and applied.
        Widget apply = build.findWidget("modelbuild-apply");
        // Checking LZMA makes a pending change.
        check(build, "modelbuild-lzma");
        click(build.findWidget("modelbuild-revert"));
        // Both false: the box unchecked again and nothing left to apply.
        assertFalse(((CheckBox) build.findWidget("modelbuild-lzma")).isSelected() || apply.isEnabled(), "revert drops the change");
        check(build, "modelbuild-lzma");
        // The same change made again enables apply.
        assertTrue(apply.isEnabled(), "a change to apply");
        click(apply);
        String platform = repository.getPlatform();
        // The option is stored under the repository's current platform.
        assertTrue(model.getConfig().getOptions(platform).lzma);

        // The name widget: the folder stays, the name typed after it.
        NameWidget name = (NameWidget) options.findWidget("modeloptions-id");
        TextField field = (TextField) name.findWidget("renamerpopup-name");
        // The full text shows the folder and the current file name.
        assertEquals("/furn/chair.obj", onFrameValue(field::getFullText));
        // Only the name is typed; the folder stays as the following lookups expect.
        type(field, "seat.obj");
        click(name.findWidget("renamerpopup-apply"));
        // The renamed model is in the same folder with the new name.
        eventually(() -> repository.findModelAsset("furn/seat.obj"), "the model is renamed");
        // The old name no longer resolves.
        assertNull(repository.findModelAsset("furn/chair.obj"));
        Project again = reopen();
        ModelAsset2 kept = eventually(() -> again.getAssetRepository().findModelAsset("furn/seat.obj"), "the renamed model is kept");
        // The option is read for the same platform name taken before the reopen.
        assertTrue(kept.getConfig().getOptions(platform).lzma, "its build option is kept");
    }

    /**
     * A model's select entry selects the level objects that use it, and Show source opens its
     * source folder.
     */
    @Test
    void aModelsSourceFolderIsShownAndTheLevelObjectsUsingItSelected() throws Exception
    {
        Project project = openNew(root.resolve("users"));
        treeMenu(tree(), EditorText.nodeModels.getText(), Strings.import_);
        importModel(obj("lamp.obj"), "deco");
        ModelAsset2 lamp = eventually(() -> project.getAssetRepository().findModelAsset("deco/lamp.obj"), "the model is imported");
        // One placed object is the only user of the model.
        SceneNode placed = placeInNewLevel(lamp, "lamp1");
        @SuppressWarnings("unchecked") TreeWidget<Object> levelTree = (TreeWidget<Object>) get(find(editor.createWidget(), LevelsPanel.class), "levelTree");
        // The selection is cleared first, so what the menu selects is all that is selected after.
        onFrame(() -> levelTree.clearSelection());
        treeMenu(tree(), lamp, EditorText.select);
        // Each tree selection is a node whose get() gives the placed object.
        until(() -> levelTree.getSelection().size() == 1 && levelTree.getSelection().get(0).get() == placed, "the object using it is selected");

        // Show source hands the model's source folder to the system's file opener.
        assertEquals(project.getDirectory().toPath().resolve("deco"), shownSource(lamp));
    }

    /** The folder that the asset's Show source hands to the system's file opener (a stand-in for it meanwhile). */
    static Path shownSource(Object asset) throws Exception
    {
        // The application's private toolHost field is reached by reflection.
        java.lang.reflect.Field host = app.getClass().getDeclaredField("toolHost");
        // setAccessible lets the private field be read and set.
        host.setAccessible(true);
        Object opener = host.get(app);
        java.io.File[] opened = new java.io.File[1];
        // A dynamic proxy of ToolHost takes the field's place for the menu action.
        host.set(app, java.lang.reflect.Proxy.newProxyInstance(AssetsTest.class.getClassLoader(), new Class<?>[] {app.ToolHost.class}, (p, m, a) -> {
            // openFile's first argument is recorded, and other methods are not recorded.
            if (m.getName().equals("openFile")) opened[0] = (java.io.File) a[0];
            // Methods returning boolean answer false; every other method gets null.
            return m.getReturnType() == boolean.class ? (Object) false : null;
        }));
        try
        {
            treeMenu(tree(), asset, EditorText.showSrcInFs);
            until(() -> opened[0] != null, "the source is shown");
        } finally
        {
            // The saved host is put back even when the wait fails, so later tests use the real
            // one.
            host.set(app, opener);
        }
        // normalize drops redundant segments so the result compares equal to a resolved project
        // path.
        return opened[0].toPath().normalize();
    }

    /**
     * Two models naming the same texture file each use the copy from their own source folder, also
     * after reopen and rebuild.
     */
    @Test
    void modelsInSubfoldersFindTheTexturesTheyNameInTheirOwnFolder() throws Exception
    {
        Project project = openNew(root.resolve("subfolders"));
        AssetRepository repository = project.getAssetRepository();
        Path dir = project.getDirectory().toPath();
        // Two models name "skin.png"; each source folder has its own (red, blue).
        for (String[] m : new String[][] {{"a", "ff0000"}, {"b", "0000ff"}})
        {
            // Each model gets its own source folder, src-a or src-b.
            Path src = Files.createDirectories(root.resolve("src-" + m[0]));
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(2, 2, java.awt.image.BufferedImage.TYPE_INT_RGB);
            // The first pixel gets the model's colour; the check below reads it back from the
            // built texture.
            image.setRGB(0, 0, Integer.parseInt(m[1], 16));
            javax.imageio.ImageIO.write(image, "png", src.resolve("skin.png").toFile());
            // Both libraries name the material skin with diffuse map skin.png.
            Files.writeString(src.resolve("toy.mtl"), "newmtl skin\nmap_Kd skin.png\n");
            // One triangle with texture coordinates, using material skin.
            Files.writeString(src.resolve(m[0] + ".obj"), "mtllib toy.mtl\nv 0 0 0\nv 1 0 0\nv 1 1 0\nvt 0 0\nvt 1 0\nvt 1 1\nusemtl skin\nf 1/1 2/2 3/3\n");
            treeMenu(tree(), EditorText.nodeModels.getText(), Strings.import_);
            importModel(src.resolve(m[0] + ".obj"), m[0]);
            // The reference box appears during the import and skin.png is checked in it.
            pickReferences("skin.png");
            ModelAsset2 toy = eventually(() -> repository.findModelAsset(m[0] + "/" + m[0] + ".obj"), "the model is imported");
            until(() -> !toy.getTextures(false).isEmpty(), "its texture is found");
            // Each texture sits in its model's folder, a/skin or b/skin.
            assertSame(repository.findTexture(m[0] + "/skin"), toy.getTextures(false).get(0));
            preview(toy.getTextures(false).get(0));
            // The built texture's path follows the model's folder.
            Path built = dir.resolve("assets-build/default/" + m[0] + "/skin.tex");
            // Read once whole: the build may still be writing it.
            until(() -> {
                // The colour is compared with the same hex value written into the image; a read
                // failure counts as not yet built.
                try { return color(built) == Integer.parseInt(m[1], 16); } catch (Exception e) { return false; }
            }, "its texture is built from the model's own image");
        }
        // Over reopen, a rebuilt still finds its own texture, read from beside it.
        assertTrue(Files.isRegularFile(dir.resolve("a/skin.png")));
        Project again = reopen();
        ModelAsset2 kept = eventually(() -> again.getAssetRepository().findModelAsset("a/a.obj"), "the model is kept");
        preview(kept);
        until(kept::isLoaded, "it is shown");
        // Rebuild runs after the model is loaded in the reopened project.
        treeMenu(tree(), kept, EditorText.rebuild);
        until(() -> kept.isLoaded() && !kept.getTextures(false).isEmpty(), "it is rebuilt");
        // Two textures, one per model, so the rebuild did not merge them.
        assertEquals(2, again.getAssetRepository().getTextureAssets().size(), "each keeps its own texture");
        TextureAsset skin = kept.getTextures(false).get(0);
        assertSame(again.getAssetRepository().findTexture("a/skin"), skin);
        // The texture's source is the copy beside the model, not the file outside the project.
        assertEquals(dir.resolve("a/skin.png").toString(), skin.getSourceStreams()[0].getPath());
    }

    /**
     * The colour of the built texture's first texel, with the top byte masked off.
     */
    static int color(Path built) throws Exception
    {
        // The texture is read whole each call; a file still being written throws, which callers
        // catch.
        return com.ixledex.texture.TextureIO.get().readTexture(new Stream(built.toString())).getColor(0, 0, 0, 0, 0) & 0xffffff;
    }

    /**
     * A retarget info is made, kept over reopen, renamed, deleted, and stays deleted over a second
     * reopen.
     */
    @Test
    void retargetInfosAreMadeRenamedAndDeletedAndKeptOverReopen() throws Exception
    {
        Project project = openNew(root.resolve("retarget"));
        AssetRepository repository = project.getAssetRepository();
        treeMenu(tree(), EditorText.nodeMotionsRetargetInfo.getText(), Strings.add);
        GraphsTest.name("/rig");
        // The new asset name is given with a leading slash and found the same way.
        eventually(() -> repository.findRetargetInfo("/rig"), "the retarget info is made");
        Project again = reopen();
        app.RetargetInfo kept = eventually(() -> again.getAssetRepository().findRetargetInfo("/rig"), "the retarget info is kept");
        // Retarget infos are found in the tree by their name string.
        treeMenu(tree(), "/rig", ixledex.viewer.UiText.rename);
        GraphsTest.name("/biped");
        // The renamed info must be the same object and the old name must resolve to nothing.
        until(() -> again.getAssetRepository().findRetargetInfo("/biped") == kept && again.getAssetRepository().findRetargetInfo("/rig") == null, "it is renamed");
        treeMenu(tree(), "/biped", Strings.delete);
        yesUntil(() -> again.getAssetRepository().findRetargetInfo("/biped") == null, "it is deleted");
        Project third = reopen();
        // The repository's retarget infos must yield nothing.
        assertFalse(third.getAssetRepository().getRetargetInfos().iterator().hasNext(), "it stays deleted");
    }

    /**
     * Reads a private field on the frame thread, turning reflective failures into unchecked ones
     * for use inside suppliers.
     */
    static Object get0(Object o, String name)
    {
        // The try stays inside the supplier because onFrameValue's supplier cannot throw checked
        // exceptions.
        return onFrameValue(() -> { try { return get(o, name); } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); } });
    }

    /** The shapes being edited in the collision studio. */
    static ColliderShape[] shapes(Widget studio)
    {
        // The shapes are read on the frame thread from the studio's private state.
        return onFrameValue(() -> {
            try
            {
                // The studio's context holds the selection that is being edited.
                Object selection = get(get(studio, "context"), "selection");
                // getDescriptors is declared on the selection's own class and is not public.
                java.lang.reflect.Method m = selection.getClass().getDeclaredMethod("getDescriptors");
                m.setAccessible(true);
                // The result is cast to an array of collider shapes, the first being the edited
                // shape in single-shape mode.
                return (ColliderShape[]) m.invoke(selection);
            } catch (ReflectiveOperationException e)
            {
                // Reflective failures become unchecked so callers can use shapes() inside
                // conditions.
                throw new IllegalStateException(e);
            }
        });
    }

    /** Checks the box (or radio) as a user does. */
    static void check(Widget panel, String name) throws Exception
    {
        // The named widget must be a check box; otherwise the cast fails.
        CheckBox box = (CheckBox) panel.findWidget(name);
        // Selection is set to true only, between value-adjusting on and off, on the frame thread;
        // a box is never unchecked here.
        onFrame(() -> { box.setValueAdjusting(true); box.setSelected(true); box.setValueAdjusting(false); });
    }

    /** Picks the element of the combo whose text is given, as a user does. */
    static void choose(Widget panel, String combo, String element) throws Exception
    {
        // The combo is found by name in the panel and the element chosen by its text.
        choose((ComboBox<Object>) panel.findWidget(combo), element);
    }

    /**
     * Elements are compared by String.valueOf, so a null element matches "null".
     */
    static void choose(ComboBox<Object> box, String element) throws Exception
    {
        onFrame(() -> {
            // Every matching element is selected in turn, so the last match wins, and no match
            // leaves the selection as it was.
            for (Object e : box.getElements()) if (String.valueOf(e).equals(element)) { box.setValueAdjusting(true); box.setSelectedElement(e); box.setValueAdjusting(false); }
        });
    }

    /** The asset double-clicked in the asset browser, which then closes. */
    static void browse(Object asset) throws Exception
    {
        // The item is found first, which also waits for the browser to open.
        Widget item = browsed(asset);
        onFrame(() -> {
            // A press on the item comes first, as a user's click would.
            item.fireMouseEvent(new MouseEvent(item, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, false, false, false));
            // Then a click event, which the browser takes as the double-click that picks the
            // asset.
            item.fireMouseEvent(new MouseEvent(item, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 2, false, false, false));
        });
        // The browser leaving the top of the stack shows the pick was taken.
        until(() -> !(screens().getTopScreen() instanceof AssetBrowserController), "the browser closes");
    }

    /** The item of the asset (the glass over its preview) in the asset browser, once it opens and shows it. */
    static Widget browsed(Object asset) throws Exception
    {
        // The asset browser must be the top screen before its widgets are searched.
        until(() -> screens().getTopScreen() instanceof AssetBrowserController, "the asset browser opens");
        // All widgets of the browser are collected and searched on the frame thread.
        return eventually(() -> onFrameValue(() -> {
            // A preview panel matches only when its asset is the same object, and the returned
            // widget is its parent's second child.
            for (Widget w : LevelsTest.all(screens().getTopScreen().getWidget(), new Array<>()))
                if (w instanceof PreviewItemPanel && ((PreviewItemPanel<?>) w).getAsset() == asset) return w.getParent().getWidget(1);
            // null means the browser does not show the asset yet, so eventually is handed null
            // again.
            return null;
        }), "the browser shows " + asset);
    }

    /** The model placed under that name in a level added for it. */
    static SceneNode placeInNewLevel(ModelAsset2 model, String name) throws Exception
    {
        // The levels panel is found among the editor's widgets.
        LevelsPanel levels = find(editor.createWidget(), LevelsPanel.class);
        // The first entry of the private levels menu adds a level.
        click(((LevelsPopup) get(levels, "levelsMenu")).getWidgets().get(0));
        // A shown level is needed before a model can be placed in it.
        until(() -> editor.getLevel() != null, "a level is shown");
        // Instanciate on the model in the asset tree starts placing it.
        treeMenu(tree(), model, EditorText.instanciate);
        // The object's name is entered through LevelsTest's draft helper.
        LevelsTest.draft(name);
        // The object is found under the level's root by the name with a leading slash.
        return eventually(() -> found(editor.getLevel().getLevel(), "/" + name), "the object is placed");
    }

    /** An OBJ source whose material "wood" maps the image, imported into the folder. */
    static ModelAsset2 importTextured(Project project, String model, String map, String folder) throws Exception
    {
        // The map image is written into root beside the model source.
        png(map + ".png");
        // The library defines material wood with the image as diffuse map.
        Files.writeString(root.resolve(model + ".mtl"), "newmtl wood\nmap_Kd " + map + ".png\n");
        // One triangle with texture coordinates using wood.
        Files.writeString(root.resolve(model + ".obj"), "mtllib " + model + ".mtl\nv 0 0 0\nv 1 0 0\nv 1 1 0\nvt 0 0\nvt 1 0\nvt 1 1\nusemtl wood\nf 1/1 2/2 3/3\n");
        treeMenu(tree(), EditorText.nodeModels.getText(), Strings.import_);
        importModel(root.resolve(model + ".obj"), folder);
        // Only the map image is checked in the reference box.
        pickReferences(map + ".png");
        // The model is found under folder and source file name, such as "props/barrel.obj".
        return eventually(() -> project.getAssetRepository().findModelAsset(folder + "/" + model + ".obj"), "the model is imported");
    }

    /** In the box asking which textures the source references to import: those checked, and Ok. */
    static void pickReferences(String... maps) throws Exception
    {
        // The reference box must already be open.
        SelectReferenceDialog references = dialog(SelectReferenceDialog.class);
        onFrame(() -> {
            Widget panel = references.findWidget("selectreference-panel");
            // Every check box of the panel is set from the list, checked when its text is one of
            // the names and unchecked otherwise.
            for (int i = 0; i < panel.getNumWidgets(); i++)
                ((CheckBox) panel.getWidget(i)).setSelected(java.util.List.of(maps).contains(((CheckBox) panel.getWidget(i)).getText()));
        });
        // Yes confirms the references as checked.
        click(boxOf(references).findWidget("messagebox-yes"));
    }

    /**
     * Only the textures checked on import come into the project, and a checked one missing beside
     * the library is located by the user.
     */
    @Test
    void theReferencedTexturesPickedOnImportComeWithTheModelAndAMissingOneIsLocated() throws Exception
    {
        Project project = openNew(root.resolve("references"));
        Path dir = project.getDirectory().toPath();
        png("oak.png");
        png("bark.png");
        Files.createDirectories(root.resolve("elsewhere"));
        // moss.png is moved out of root, so it is no longer beside the library.
        Files.move(png("moss.png"), root.resolve("elsewhere/moss.png"));
        // The wood material maps oak and moss; the bark material maps bark.png.
        Files.writeString(root.resolve("tree.mtl"), "newmtl wood\nmap_Kd oak.png\nmap_Bump moss.png\nnewmtl bark\nmap_Kd bark.png\n");
        // Only wood is used by a face; bark is defined but unused.
        Files.writeString(root.resolve("tree.obj"), "mtllib tree.mtl\nv 0 0 0\nv 1 0 0\nv 1 1 0\nusemtl wood\nf 1 2 3\n");
        treeMenu(tree(), EditorText.nodeModels.getText(), Strings.import_);
        importModel(root.resolve("tree.obj"), "trees");
        // bark.png is left unchecked.
        pickReferences("oak.png", "moss.png");
        // moss.png is not beside the library: the user confirms and locates it.
        answer(EditorText.importFileMissing.getText(), "yes");
        // The located file is picked in the browser that the yes opens.
        pick(root.resolve("elsewhere/moss.png"));
        eventually(() -> project.getAssetRepository().findModelAsset("trees/tree.obj"), "the model is imported");
        // Both checked textures are copied into the model's folder.
        until(() -> Files.isRegularFile(dir.resolve("trees/oak.png")) && Files.isRegularFile(dir.resolve("trees/moss.png")), "the picked textures come with it");
        // An unchecked reference is not copied.
        assertFalse(Files.exists(dir.resolve("trees/bark.png")), "the texture left unchecked stays out");
    }

    /** The asset selected in the tree, as a user clicks it: it is then previewed, so loaded (a texture built). */
    static void preview(Object asset) throws Exception
    {
        // The tree node of the asset is looked up until the tree shows it.
        Tree<Object> shown = eventually(() -> node(tree(), asset), "the tree shows " + asset);
        // The node is selected on the frame thread; the true argument is passed as the tree's
        // select takes it.
        onFrame(() -> tree().select(shown, true));
    }

    /** The asset's options opened from its menu: the panel of that type shown for it. */
    static <T> T options(Object asset, Class<T> panel) throws Exception
    {
        // The Options entry of the asset's menu opens its panel.
        treeMenu(tree(), asset, EditorText.options);
        // The first widget of that class among the editor's widgets is returned once one is shown.
        return eventually(() -> onFrameValue(() -> find(editor.createWidget(), panel)), "the " + panel.getSimpleName() + " shows");
    }

    /** A material added under the Materials node with its new-asset box. */
    static MaterialPlatformAsset newMaterial(Project project, String name) throws Exception
    {
        // Add on the Materials node opens the new asset box that GraphsTest.name fills.
        treeMenu(tree(), EditorText.nodeMaterials.getText(), Strings.add);
        GraphsTest.name("/" + name);
        // The material is looked up by its name without a slash.
        return eventually(() -> project.getAssetRepository().findMaterial(name), "the material is made");
    }
}
