/*
 * Exercises the viewer's menus, panels and tree against one shared viewer, which the setup starts
 * on a generated OBJ quad in a temp directory. The tests carry no order, so each works either on
 * whatever model is shown or on a file it loads itself and waits for. Widgets are driven directly:
 * click fires a widget's action and key sends a key press to the viewer's root widget. popupOn and
 * answer operate the tree's context menu and its name prompt, and onFrame routes a step through
 * the frame thread. Dialogs left open are closed after every test, so dialog counts and answer
 * start clean.
 */
package ixledex.viewer;

import app.FrameThread;
import app.AppContext;
import app.ModelLoadCommand;
import app.ShaderEditor;
import com.ixledex.io.Stream;
import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.model.Model;
import com.ixledex.model.util.RenderMode;
import com.ixledex.ui.widget.Widget;
import ixledex.viewer.ui.ViewerMenu;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The model viewer's jobs after open and export (ViewerTest): display and render options, view control,
 * the model tree, the editors, shader generation, lights and the settings kept at exit, each driven through
 * the menus, keys and panels of the viewer started as IxleDexToolApp starts it.
 */
class ViewerEditorsTest
{
    /**
     * Four corners of a unit square in the z = 0 plane with two triangles over them, using OBJ's
     * 1-based vertex indices; tests insert a usemtl line by replacing the first face text "f 1 2
     * 3".
     */
    static final String QUAD = "o quad\nv 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nf 1 2 3\nf 1 3 4\n";

    /**
     * Set once in the setup and shared by every test; load and the texture and tools tests write
     * their files here too.
     */
    static Path dir;
    static AppContext app;
    static ModelViewer viewer;

    @BeforeAll
    static void startViewerWithAModel() throws Exception
    {
        dir = Files.createTempDirectory("viewer-editors-test");
        Path quad = dir.resolve("quad.obj");
        Files.writeString(quad, QUAD);
        app = ViewerTest.startViewer("-tool=viewer", "-model=" + quad);
        viewer = app.getCurrentModule();
        // Two waits: first that a model exists, then that Save is enabled, which the tests treat
        // as the viewer having refreshed its menus for it.
        await(() -> viewer.getModel() != null, "the model is loaded");
        await(() -> menu().getSave().isEnabled(), "the viewer is refreshed for the model");
    }

    @AfterAll
    static void stop()
    {
        if (app != null) app.getApplication2().destroy();
    }

    @AfterEach
    void closeDialogs()
    {
        // Keeps dialogs from one test out of the next, since answer takes the last dialog and the
        // empty-clipboard test counts them.
        app.getUi().closeAllDialogs();
    }

    static void await(BooleanSupplier condition, String what) throws InterruptedException
    {
        // Polls up to 200 times at 25 ms, about five seconds, and stops early once the condition
        // holds; the final assert checks it again so a timeout fails with the given message.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(25);
        assertTrue(condition.getAsBoolean(), what);
    }

    static ViewerMenu menu()
    {
        return viewer.getGui().getMenu();
    }

    static void click(Widget widget)
    {
        // Asserted first so that a widget findWidget did not find fails here with an assertion
        // rather than a NullPointerException in performAction.
        assertNotNull(widget);
        widget.performAction(new ActionEvent(widget));
    }

    static void key(int code, boolean ctrl, boolean shift)
    {
        // The key press is fired on the widget the viewer creates as its root; shift is passed to
        // KeyEvent before ctrl, the reverse of this method's parameter order.
        Widget root = viewer.createWidget();
        root.fireKeyPressed(new KeyEvent(root, KeyEvent.KEY_PRESSED, code, (char) 0, shift, ctrl, false));
    }

    /** Loads a fresh model of the given text as quick open does. */
    static Model load(String name, String text) throws Exception
    {
        Files.writeString(dir.resolve(name), text);
        // The model shown before is kept so the wait can tell the new one apart; the tree check
        // makes sure the new model is listed, not just set.
        Model before = viewer.getModel();
        new ModelLoadCommand(ModelLoadCommand.createSettings(dir.resolve(name).toFile())).loadModel(viewer);
        await(() -> viewer.getModel() != before && viewer.getGui().getTree().findNode(viewer.getModel()) != null, "the model is shown in the tree");
        return viewer.getModel();
    }

    /** Whether the viewer's camera looks straight at the point from some distance. */
    static boolean looksAt(float x, float y, float z)
    {
        // Builds the camera's look-at from the volume manipulator and takes the vector from the
        // camera position to the point.
        var lookAt = viewer.getSceneHolder().getVolumeManipulator().getLookAt(new com.ixledex.math.Mat4x4());
        var toPoint = new com.ixledex.math.Vec3(x, y, z).subtract(lookAt.getLookAtPosition(new com.ixledex.math.Vec3()));
        // The && chain stops at the first false: a camera within 0.5 of the point has no usable
        // direction; otherwise the vector is normalized and must match the forward direction
        // within 1e-3. For example, a camera at (2.5, 2.5, 10) facing (0, 0, -1) gives the vector
        // (0, 0, -10), magnitude 10, normalized (0, 0, -1), distance 0.
        return toPoint.magnitude() > 0.5f && toPoint.normalize() > 0 && toPoint.distance(lookAt.getLookAtForward(new com.ixledex.math.Vec3())) < 1e-3f;
    }

    // --- 3. display and render options

    @Test
    void displayAndRenderMenusSetTheRenderOptionsAndTheModel()
    {
        ViewerSettings settings = viewer.getOptions();
        click(menu().getWire());
        assertEquals(RenderMode.Wire.mode, settings.getRenderOptions().getRenderMode());
        click(menu().getBsphere());
        assertEquals(ViewerSettings.sphereVolume, settings.getRenderOptions().getBoundingVolumeOptions());
        // Culling is read before the click and compared with its inverse, so the check holds
        // whatever state earlier tests left.
        boolean cull = viewer.getModel().isCullBackFace();
        click(menu().getCullback());
        assertEquals(!cull, viewer.getModel().isCullBackFace());
        assertFalse(menu().getSkeleton().isEnabled(), "no skeleton to show for an OBJ model");
        click(menu().getShowbv());
        // Compared with the menu item's selected state after the click rather than with a fixed
        // value, since this test does not set the starting state.
        assertEquals(menu().getShowbv().isSelected(), settings.getRenderOptions().isDrawBoundingVolume());
        boolean frustum = settings.isBoundsVisible();
        key(70, true, false);                                    // Ctrl+F
        assertEquals(!frustum, settings.isBoundsVisible(), "Ctrl+F toggles frustum culling");
        // Ends on Solid so later tests run with the solid render mode.
        click(menu().getSolid());
        assertEquals(RenderMode.Solid.mode, settings.getRenderOptions().getRenderMode());
    }

    // --- 5. model tree

    static ixledex.viewer.ui.ModelTreePopup popupOn(Object value)
    {
        // Finds the tree node for a model object or a root label, selects it and opens the tree's
        // context menu at (0, 0); the returned popup's items act on that selected node.
        var tree = viewer.getGui().getTree();
        com.ixledex.util.Tree<Object> node = tree.findNode(value);
        assertNotNull(node, "the tree shows " + value);
        tree.select(node, true);
        var popup = (ixledex.viewer.ui.ModelTreePopup) tree.getMenuPopup();
        assertTrue(popup.showPopup(app.getUi(), new com.ixledex.math.Point(0, 0)), "the popup opens");
        return popup;
    }

    /** Types the text into the input box last opened and presses OK. */
    static void answer(String text)
    {
        // The dialog list is taken to end with the newest dialog, so its last element is the input
        // box just opened.
        Widget box = app.getUi().getDialogs().get(app.getUi().getDialogs().size() - 1);
        // Every text field inside the box gets the text, and DEEP_TRAVERSAL keeps the walk going
        // into nested widgets.
        box.traverse(w -> {
            if (w instanceof com.ixledex.ui.widget.TextField) ((com.ixledex.ui.widget.TextField) w).setText(text);
            return com.ixledex.ui.widget.WidgetTraversal.Status.DEEP_TRAVERSAL;
        });
        click(box.findWidget("messagebox-yes"));
    }

    @Test
    void cutAMeshFromTheTreeAndPasteItBackOnTheModel()
    {
        Model model = viewer.getModel();
        // The same mesh object is looked for after the paste, and the mesh count must equal the
        // count before the cut.
        var mesh = model.getMeshes().get(0);
        int meshes = model.getMeshes().size();
        click(popupOn(mesh).getCutMenu());
        assertFalse(model.getMeshes().contains(mesh), "cut removes the mesh");
        click(popupOn(model).getPasteMenu());
        assertTrue(model.getMeshes().contains(mesh), "paste adds it back");
        assertEquals(meshes, model.getMeshes().size());
    }

    // --- view control

    @Test
    void viewMenuSwitchesProjectionAndCentresOrResetsTheView() throws Exception
    {
        ViewerSettings settings = viewer.getOptions();
        // Ortho and Persp flip the setting isHidden: it is false after Ortho and true after Persp.
        click(menu().getOrtho());
        assertFalse(settings.isHidden(), "orthographic");
        click(menu().getPersp());
        assertTrue(settings.isHidden(), "perspective");
        // The triangle spans x and y from 2 to 3 at z = 0, so the centre of its bounds, where the
        // fitted camera must look, is (2.5, 2.5, 0).
        load("view.obj", "v 2 2 0\nv 3 2 0\nv 3 3 0\nf 1 2 3\n");
        await(() -> looksAt(2.5f, 2.5f, 0), "the camera is fitted to the model shown");
        // Bvcenter moves the bounds to centre on the origin, giving x and y from -0.5 to 0.5, so
        // Move view to centre must turn the camera to (0, 0, 0).
        onFrame(() -> click(menu().getBvcenter()));
        onFrame(() -> click(menu().getMoveviewtocenter()));
        assertTrue(looksAt(0, 0, 0), "View > Move view to centre turns the camera to the model's new centre");
        // Bottom-centring puts the bounds at y from 0 to 1, so the refitted camera looks at (0,
        // 0.5, 0).
        onFrame(() -> click(menu().getBvbotcenter()));
        onFrame(() -> click(menu().getResetview()));
        await(() -> looksAt(0, 0.5f, 0), "View > Reset view fits the camera to the model again");
        click(menu().getAdjustview());
    }

    // --- 6. editors opened from the tree, shader generation, lights

    @Test
    void newMaterialFromTheTreeIsEditedInTheMaterialEditor() throws Exception
    {
        Model model = viewer.getModel();
        int materials = model.getNumMaterials();
        // The materials root is found by its label text, so popupOn here works on a tree node that
        // holds a string, not a model object.
        click(popupOn(UiText.materials.getText()).getNewMenu());
        answer("brick");
        assertEquals(materials + 1, model.getNumMaterials(), "the named material is added");
        // New materials are appended, so the index equal to the old count holds the new one.
        var material = model.getMaterial(materials);
        assertEquals("brick", material.getName());
        var tree = viewer.getGui().getTree();
        assertTrue(tree.clickNode(tree.findNode(material)), "the new material is in the tree");
        assertTrue(viewer.getGui().getMaterialToggle().isEnabled(), "the material editor opens");
        var twoSided = (com.ixledex.ui.widget.CheckBox) viewer.getGui().getMaterialEditor().findWidget("matproperties-twosided");
        // The two-sided flag read before the click is compared with its inverse after it, so its
        // starting value does not matter.
        boolean before = material.getSurface(null).isTwoSided();
        click(twoSided);
        assertEquals(!before, material.getSurface(null).isTwoSided(), "the edit reaches the material");
        var name = (com.ixledex.ui.widget.TextField) viewer.getGui().getMaterialEditor().findWidget("matproperties-name");
        // The name is typed inside a setValueAdjusting bracket, and the material is checked only
        // after the bracket closes.
        name.setValueAdjusting(true);
        name.setText("clay");
        name.setValueAdjusting(false);
        assertEquals("clay", material.getName(), "a name typed in the editor renames the material");
    }

    @Test
    void theModelAndMeshClickedInTheTreeAreEditedInTheirEditors()
    {
        Model model = viewer.getModel();
        var tree = viewer.getGui().getTree();
        assertTrue(tree.clickNode(tree.findNode(model)));
        assertTrue(viewer.getGui().getModelToggle().isEnabled(), "the model editor opens");
        boolean front = model.isCullFrontFace();
        // Each editor widget is clicked and the model or mesh checked against its prior state;
        // visible is clicked twice so the mesh is shown again for later tests.
        click(viewer.getGui().getModelEditor().findWidget("modelproperties-cullfront"));
        assertEquals(!front, model.isCullFrontFace(), "the model's culling follows its editor");

        var mesh = model.getMeshes().get(0);
        assertTrue(tree.clickNode(tree.findNode(mesh)));
        assertTrue(viewer.getGui().getMeshToggle().isEnabled(), "the mesh editor opens");
        click(viewer.getGui().getMeshEditor().findWidget("meshproperties-visible"));
        assertFalse(mesh.isVisible(), "the mesh is hidden from its editor");
        click(viewer.getGui().getMeshEditor().findWidget("meshproperties-visible"));
        assertTrue(mesh.isVisible());
    }

    @Test
    void aTextureOfTheModelIsEditedInTheTextureEditor() throws Exception
    {
        // A blank 4×4 PNG is enough for the texture to be read; the MTL maps it as diffuse and the
        // OBJ gives that material to its first face.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        javax.imageio.ImageIO.write(image, "png", dir.resolve("wall.png").toFile());
        Files.writeString(dir.resolve("wall.mtl"), "newmtl wall\nKd 1 1 1\nmap_Kd wall.png\n");
        Path obj = dir.resolve("wall.obj");
        Files.writeString(obj, "mtllib wall.mtl\n" + QUAD.replace("f 1 2 3", "usemtl wall\nf 1 2 3"));
        Model before = viewer.getModel();
        new ModelLoadCommand(ModelLoadCommand.createSettings(obj.toFile())).loadModel(viewer);
        await(() -> viewer.getModel() != before && menu().getSave().isEnabled(), "the textured model is shown");
        // The only texture the MTL names is wall.png, so the first one iterated is taken.
        var texture = viewer.getModel().assets.textures.textureIterable().iterator().next();
        var tree = viewer.getGui().getTree();
        await(() -> tree.findNode(texture) != null, "the tree lists the texture");
        assertTrue(tree.clickNode(tree.findNode(texture)));
        assertTrue(viewer.getGui().getTextureToggle().isEnabled(), "the texture editor opens");
        assertFalse(viewer.getGui().getTextureToggle().isMinimized());
        Widget mipmap = viewer.getGui().getTextureEditor().findWidget("texparams-mipmap");
        assertTrue(mipmap.isEnabled(), "the GL parameters of the read texture are offered");
        // The mipmap box is clicked on the frame thread; the texture's own parameters are then
        // read back by its name from the model's texture library.
        onFrame(() -> click(mipmap));
        var param = viewer.getModel().assets.textures.getTextureLibrary().getParam(texture.name);
        assertFalse(param.isMipmap(), "the edit is kept on the texture's parameters");
        // 0x2601 is OpenGL's GL_LINEAR, the minification filter expected once mipmapping is off.
        assertEquals(0x2601, param.getMinFilter(), "the mipmap filter falls back to linear");
        // The viewer's default texture parameters are read separately from the library's
        // per-texture ones, and must still be mipmapped after this edit.
        assertTrue(viewer.getOptions().getTextureParam().isMipmap(), "the viewer's defaults stay");
    }

    /**
     * Runs the action through FrameThread.run for this app rather than directly on the JUnit
     * thread.
     */
    static void onFrame(Runnable action) throws InterruptedException
    {
        FrameThread.run(app, action);
    }

    @Test
    void theLightEditorEditsTheViewerLights()
    {
        // The panel's minimized state is compared before and after the click, so the check works
        // whichever state the panel started in.
        boolean minimized = viewer.getGui().getLightEditorToggle().isMinimized();
        click(menu().getLighteditor());
        assertNotEquals(minimized, viewer.getGui().getLightEditorToggle().isMinimized(), "Tools > Light editor toggles the panel");
        var enable = (com.ixledex.ui.widget.ComboBox<Object>) viewer.getGui().getLightEditor().findWidget("lightpanel-enable");
        var light = viewer.getOptions().getLights().getLight(0);
        boolean on = light.isEnabled();
        // The enable combo holds Boolean elements; light 0's first state is set back at the end so
        // other tests see it unchanged.
        enable.setSelectedElement(!on);
        assertEquals(!on, light.isEnabled());
        enable.setSelectedElement(on);
    }

    @Test
    void shaderConfGeneratesShadersThatTheMaterialEditorOpensInTheShaderEditorWithTheViewerLights() throws Exception
    {
        // The first face is given material stone, which must then receive the generated shader.
        Model model = load("lit.obj", QUAD.replace("f 1 2 3", "usemtl stone\nf 1 2 3"));
        click(menu().getShadergen());
        assertTrue(viewer.getGui().getShaderGenToggle().isEnabled(), "Render > Shader conf opens the panel for the model");
        var panel = viewer.getGui().getShaderGenPanel();
        ((com.ixledex.ui.widget.CheckBox) panel.findWidget("shadergen-fast")).setSelected(true);
        // Generate is clicked after the fast box was ticked, so the assertion shows the panel's
        // options copied into the project store's generator configuration.
        click(panel.findWidget("shadergen-generate"));
        assertTrue(app.getProjectStore().getShaderGenerator().config.fast, "the options become the generator's defaults");
        var surface = model.getMaterial("stone").getSurfaceDefault();
        // Polled, as the shader reaches the material only some time after Generate.
        await(() -> surface.getShader() != null, "the material is given its shader");
        var tree = viewer.getGui().getTree();
        assertTrue(tree.clickNode(tree.findNode(model.getMaterial("stone"))));
        Widget editor = viewer.getGui().getMaterialEditor();
        assertSame(surface.getShader(), ((com.ixledex.ui.widget.ComboBox<?>) editor.findWidget("matshader-shaderlist")).getSelectedElement(),
                "the material editor offers the shader");

        // the light editor's "relative to model" box, then the shader opened from the material editor
        var relative = (com.ixledex.ui.widget.CheckBox) viewer.getGui().getLightEditor().findWidget("lighteditor-relative");
        relative.setSelected(true);
        var lights = viewer.getOptions().getLights();
        // The enabled state of every viewer light is recorded before the shader editor opens, so
        // the loop after it can show that opening it switched no light.
        boolean[] lit = new boolean[lights.getNumLights()];
        for (int i = 0; i < lit.length; i++) lit[i] = lights.getLight(i).isEnabled();
        click(editor.findWidget("matshader-open"));
        // the title tells the material shown (the editor's modules are asked for only once it is built)
        await(() -> String.valueOf(app.getApplication2().getTitle()).endsWith(" - Bonzai Engine Shader Editor"), "the shader editor opens on the material");
        // Once the title matches, the current module is the shader editor, and its material's
        // surface must carry the generated shader.
        ShaderEditor shaderEditor = app.getCurrentModule();
        assertSame(surface.getShader(), shaderEditor.getMaterialState().getMaterial().getSurface(null).getShader());
        // The relative-to-model box ticked in the viewer's light editor must carry over to the
        // light of the shader editor's preview.
        assertTrue(shaderEditor.getUi().getPreviewArea().isLightRelToModel(), "the preview's light follows the model as the viewer's");
        for (int i = 0; i < lit.length; i++) assertEquals(lit[i], lights.getLight(i).isEnabled(), "the viewer's light " + i + " stays as it was");
        // Esc, pressed from here: the return waits for the frame loop to run its GL step.
        app.getPluginUi().keyPressed(new KeyEvent(null, KeyEvent.KEY_PRESSED, 27, (char) 0, false, false, false));
        assertSame(viewer, app.getCurrentModule(), "Esc goes back to the viewer");
        // The relative box is cleared and the generated shaders are unloaded, so later tests start
        // without them.
        relative.setSelected(false);
        click(panel.findWidget("shadergen-unload"));
    }

    @Test
    void shaderConfUnloadDropsTheGeneratedShadersFromTheTreeSoEachGenerateAddsOneSet() throws Exception
    {
        load("unload.obj", QUAD.replace("f 1 2 3", "usemtl stone\nf 1 2 3"));
        click(menu().getShadergen());
        var panel = viewer.getGui().getShaderGenPanel();
        // Counts the children of the tree's Shaders root, found by its label text; it is read
        // again on every poll.
        java.util.function.IntSupplier listed = () -> viewer.getGui().getTree().findNode(UiText.shaders.getText()).getNumChilds();
        click(panel.findWidget("shadergen-generate"));
        await(() -> listed.getAsInt() > 0, "the tree lists the generated shaders");
        // The count after the first Generate is the size of one set; the second Generate must give
        // the same count, not double it.
        int generated = listed.getAsInt();
        click(panel.findWidget("shadergen-unload"));
        await(() -> listed.getAsInt() == 0, "Unload empties the tree's Shaders node");
        click(panel.findWidget("shadergen-generate"));
        await(() -> listed.getAsInt() == generated, "a second Generate lists one set again");
    }

    @Test
    void theOptimiserDropsAHiddenMeshThenJoinsTheMeshesOfAMaterialIntoOne() throws Exception
    {
        // Objects one and two share material a, and three switches to b for its face. With three
        // hidden, Opti1 drops it and Opti3 joins one and two into one mesh with one geometry and
        // their two faces.
        Model model = load("parts.obj", "v 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nusemtl a\no one\nf 1 2 3\no two\nf 1 3 4\no three\nusemtl b\nf 2 3 4\n");
        var three = model.getMeshes().get(2);
        var tree = viewer.getGui().getTree();
        assertTrue(tree.clickNode(tree.findNode(three)));
        // The visible box hides mesh three before the optimiser menus run on the frame thread.
        click(viewer.getGui().getMeshEditor().findWidget("meshproperties-visible"));
        onFrame(() -> click(menu().getOpti1()));
        await(() -> !model.getMeshes().contains(three), "the clean-up removes the hidden mesh");
        onFrame(() -> click(menu().getOpti3()));
        await(() -> model.getMeshes().size() == 1, "flattening joins the two meshes of material a");
        var joined = model.getMeshes().get(0);
        assertEquals(1, joined.getNumGeometries());
        assertEquals(2, com.ixledex.model.util.Utils.getNumTotalFaces(model, 0));
        assertSame(model.getMaterial("a"), joined.getGeometries().get(0).getMaterial());
        await(() -> tree.findNode(joined) != null, "the tree shows the joined mesh");
    }

    // --- 4. tools on the model: material clean-up, optimiser, move, clip planes (animation: AnimationTest)

    @Test
    void theToolsMenusCleanOptimiseMoveAndClipTheModel() throws Exception
    {
        // A 2×2 PNG exists for material a; b maps gone.png, which is never written; c has only a
        // colour, and no face uses it.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(2, 2, 2), "png", dir.resolve("a.png").toFile());
        Files.writeString(dir.resolve("tools.mtl"), "newmtl a\nmap_Kd a.png\nnewmtl b\nmap_Kd gone.png\nnewmtl c\nKd 0 0 0\n");
        Path obj = dir.resolve("tools.obj");
        // Both faces lie at z = 2 with x and y from 2 to 4, so centring must move x and y to -1..1
        // and z to 0.
        Files.writeString(obj, "mtllib tools.mtl\nv 2 2 2\nv 4 2 2\nv 4 4 2\nv 2 4 2\nusemtl a\nf 1 2 3\nusemtl b\nf 1 3 4\n");
        Model before = viewer.getModel();
        new ModelLoadCommand(ModelLoadCommand.createSettings(obj.toFile())).loadModel(viewer);
        await(() -> viewer.getModel() != before && menu().getSave().isEnabled(), "the model is shown");
        Model model = viewer.getModel();
        var diffuse = com.ixledex.material.Map.MapType.Diffuse;
        // Removing textures that were not loaded must keep a's diffuse map and drop b's.
        onFrame(() -> click(menu().getRmtexnotloaded()));
        assertNotNull(model.getMaterial("a").getSurfaceDefault().getMapList().get(diffuse), "a read texture stays");
        assertNull(model.getMaterial("b").getSurfaceDefault().getMapList().get(diffuse), "a texture not found goes");
        onFrame(() -> click(menu().getOpti1()));
        await(() -> model.getMaterial("c") == null, "the clean-up optimiser removes the unused material");
        onFrame(() -> click(menu().getBvcenter()));
        // Starts as an inverted box at the float extremes so computeBounds can narrow it to the
        // minimum then maximum x, y and z; the centred quad gives (-1, -1, 0) to (1, 1, 0).
        float[] bounds = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        model.computeBounds(bounds);
        assertArrayEquals(new float[]{-1, -1, 0, 1, 1, 0}, bounds, 1e-5f, "the model is centred on the origin");
        // Clipping is switched on, the two planes checked, then switched off again for later
        // tests.
        onFrame(() -> click(menu().getClipping()));
        assertEquals(2, viewer.getSceneHolder().getClippingManager().getClippingPlanes().size(), "two clip planes");
        onFrame(() -> click(menu().getClipping()));
    }

    // --- viewer settings kept at exit

    @Test
    void theDisplayChoicesAreWrittenToTheSettingsFileAtExitAndReadBack() throws Exception
    {
        java.io.File file = ViewerSettings.settingsFile;
        // The existing settings file is kept as bytes, or null when there is none, and written
        // back or deleted in finally so the test leaves the file as it found it.
        byte[] kept = file.exists() ? Files.readAllBytes(file.toPath()) : null;
        ViewerSettings settings = viewer.getOptions();
        try
        {
            click(menu().getZup());
            // The value behind the Z-up item is read through isSymmetric after the click.
            boolean zUp = settings.isSymmetric();
            app.postEvent(new app.EmptyModule());                // what exit (ActionQueue.shutdown) tells the modules
            await(file::exists, "the viewer writes ./default.modelviewer.xml");
            // The value is flipped in memory before the load, so the value asserted next can only
            // come from the file.
            settings.setSymmetric(!zUp);
            new ViewerSettingsStore(settings).load(new Stream(file.getAbsolutePath()));
            assertEquals(zUp, settings.isSymmetric(), "the next start reads the choice back");
            // A second Z-up click restores the menu choice.
            click(menu().getZup());
        }
        finally
        {
            if (kept != null) Files.write(file.toPath(), kept);
            else Files.deleteIfExists(file.toPath());
        }
    }

    // --- rules of the tree clipboard

    @Test
    void aNewShaderFromTheTreeIsRegisteredAndListed()
    {
        Model model = viewer.getModel();
        // The shaders root, found by its label, offers New; its prompt is answered with glow.
        click(popupOn(UiText.shaders.getText()).getNewMenu());
        answer("glow");
        com.ixledex.material.MaterialShader glow = null;
        // The model's shader assets are searched by name, and the last match is kept.
        for (var shader : model.assets.materials.assetsShader()) if ("glow".equals(shader.getName())) glow = shader;
        assertNotNull(glow, "the shader is registered with the model's assets");
        assertNotNull(viewer.getGui().getTree().findNode(glow), "the tree lists it");
    }

    @Test
    void pasteWithAnEmptyClipboardOnlySaysSo() throws Exception
    {
        Model model = load("paste.obj", QUAD);
        // AfterEach has closed earlier dialogs, so exactly one dialog here means the paste showed
        // a single message.
        click(popupOn(model).getPasteMenu());
        assertEquals(1, app.getUi().getDialogs().size(), "no second message that the paste is not supported");
    }

    @Test
    void aCopiedMaterialIsPastedAsANamedCloneOnlyOnTheMaterialsRoot()
    {
        Model model = viewer.getModel();
        click(popupOn(UiText.materials.getText()).getNewMenu());
        answer("stone");
        var stone = model.getMaterial(model.getNumMaterials() - 1);
        // Copy opens a name prompt, and the clone is pasted later under the name given, stone2.
        click(popupOn(stone).getCopyMenu());
        answer("stone2");
        int materials = model.getNumMaterials();
        // Pasting on the model node must not add the material.
        click(popupOn(model).getPasteMenu());
        assertEquals(materials, model.getNumMaterials(), "a material is not pasted on a model");
        // Any dialog opened by the refused paste is closed before pasting on the materials root.
        app.getUi().closeAllDialogs();
        click(popupOn(UiText.materials.getText()).getPasteMenu());
        assertEquals(materials + 1, model.getNumMaterials());
        // The clone is appended at the old count and must be a different object with the given
        // name.
        var pasted = model.getMaterial(materials);
        assertNotSame(stone, pasted);
        assertEquals("stone2", pasted.getName());
    }
}
