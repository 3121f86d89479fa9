/*
 * Starts one tool application in shader mode, with the model viewer and shader editor modules
 * registered, and drives the shader editor only through its widgets, menus and the shared file
 * browser, then checks the material state, uniforms, files and log that result. The static fields
 * are set once in start and shared by every test, so source text, the selected code tab and the
 * current material carry from one test to the next. That is why each test first sets the text and
 * tab it relies on, and why the test that releases the material puts the default one back. await
 * polls a condition, compile waits for the log to grow, and pick waits on the browser's listing
 * task before choosing a file.
 */
package ixledex.shader;

import app.AppContext;
import app.ApplicationOptions;
import app.CommandLineParser;
import app.DefaultRenderer;
import app.DefaultShaderCommand;
import app.LightSetupCommand;
import app.MaterialCreateCommand;
import app.ShaderEditor;
import app.Strings;
import ixledex.tool.plugin.ui.component.browser.FileBrowserPanel;
import ixledex.tool.plugin.ui.component.browser.FileEntry;
import ixledex.tool.ui.mateditor.PreviewShape;
import ixledex.tool.ui.widget.IntField;
import ixledex.tool.ui.widget.PercentField;
import ixledex.viewer.ModelViewer;

import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.light.Light;
import com.ixledex.light.Lights;
import com.ixledex.material.IMaterial;
import com.ixledex.material.Map.MapType;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialShader;
import com.ixledex.material.Surface;
import com.ixledex.math.Int;
import com.ixledex.math.Percent;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.shader.Shader;
import com.ixledex.shader.ShaderUniform;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.TabPanel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.Widget;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The shader editor's jobs, from the start IxleDexToolApp gives it with -tool=shader, driven through
 * its widgets.
 */
class ShaderEditorTest
{
    /**
     * Created once in start and destroyed in stop; every test uses this same running instance.
     */
    static AppContext app;
    static ShaderEditor editor;
    /**
     * The editor's UI, whose class has the same simple name as the imported app.ShaderEditor
     * module, so it is written with its full name.
     */
    static ixledex.shader.ui.ShaderEditor ui;
    /**
     * A static temp folder is shared by the whole class, so the import, export, model and texture
     * files all land in the same place.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception
    {
        // Parses the same argument the command line would pass, so the application is built in
        // shader tool mode.
        app = DefaultRenderer.createApplication(new ApplicationOptions(CommandLineParser.parseArgs(new String[]{"-tool=shader"})));
        app.addModule(ModelViewer.class);
        app.addModule(ShaderEditor.class);
        // The DefaultShaderCommand gives the editor its default material, which
        // startsWithTheDefaultMaterialAndShader checks and which withoutAMaterial runs again to
        // restore it.
        app.startModule(ShaderEditor.class, new DefaultShaderCommand());
        await(app::isReady);
        // Read only after readiness is reached, so the current module is the started shader
        // editor.
        editor = app.getCurrentModule();
        ui = editor.getUi();
    }

    @AfterAll
    static void stop()
    {
        // The null check lets stop run without error when start failed before the application was
        // assigned.
        if (app != null) app.getApplication2().destroy();
    }

    static void await(BooleanSupplier condition) throws InterruptedException
    {
        // Polls up to 200 times at 25 ms, about five seconds, then asserts once more so that a
        // timeout fails the test with the condition still false.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(25);
        assertTrue(condition.getAsBoolean());
    }

    static void click(Widget widget)
    {
        // Fires the widget's action directly, with the widget itself as the event source, without
        // going through mouse input.
        widget.performAction(new ActionEvent(widget));
    }

    static String log()
    {
        // A null label text is mapped to an empty string so that compile can compare lengths
        // before anything has been logged.
        String text = ((Label) ui.getRoot().findWidget("logpanel-contents")).getText();
        return text == null ? "" : text;
    }

    /** Clicks a compile widget and waits for the compile (run on the GL thread) to log its result. */
    static void compile(Widget widget) throws InterruptedException
    {
        // The length is taken before the click; if the compile logs nothing new, the await fails
        // after its timeout.
        int logged = log().length();
        click(widget);
        await(() -> log().length() > logged);
    }

    @Test
    void startsWithTheDefaultMaterialAndShader()
    {
        assertNotNull(editor.getMaterialState().getMaterial().getSurface(null).getShader());
        assertTrue(ui.getVertexShaderField().isEnabled());
        assertTrue(ui.getCompileLabel().isEnabled());
        // createWidget must hand back the very root the UI already built, not a new tree, so
        // identity is checked.
        assertSame(ui.getRoot(), editor.createWidget());
    }

    @Test
    void compilesTheEditedSourcesAndListsTheirUniforms() throws Exception
    {
        // scale is declared in both stages, mvp only in the vertex source and count only in the
        // pixel source, and a trailing line comment follows one declaration.
        ui.getVertexShaderField().setText("uniform mat4 mvp;\nuniform float scale; // the size\nvoid main(){}");
        ui.getPixelShaderField().setText("uniform int count;\nuniform float scale;\nvoid main(){}");
        compile(ui.getCompileLabel());
        // The expected list is alphabetical and holds scale once, although it is declared in both
        // sources.
        assertEquals("[count, mvp, scale]", uniforms().getElements().toString(), "sorted, once per name");
        // The uniform list is filled even though the log carries the not-compiled text, so listing
        // does not wait for a successful compile.
        assertTrue(log().contains(Shader.NOT_COMPILED), log());

        // the float uniform is edited in its PercentField, the int one in its IntField
        uniforms().setSelectedElement(uniform("scale"));
        // Slot 0 of this panel holds the editor for the selected uniform: a PercentField for the
        // float, and after the next selection an IntField for the int.
        Widget editorPanel = ui.getUniformPanel().findWidget("uniformpanel-uniformEditor");
        PercentField percent = (PercentField) editorPanel.getWidget(0);
        ((TextField) percent.getWidget(0)).setText("0.25");
        // Typing into the inner text field updates the uniform's value at once, with no compile in
        // between.
        assertEquals(0.25f, ((Percent) uniform("scale").getValue()).get());
        uniforms().setSelectedElement(uniform("count"));
        IntField count = (IntField) editorPanel.getWidget(0);
        ((TextField) count.getWidget(0)).setText("7");

        // compiled again from the menu, the edited values are kept
        compile(ui.getMenu().getCompil());
        // After the compile from the menu item, the values typed earlier (7 and 0.25) are still on
        // the uniforms.
        assertEquals(7, ((Int) uniform("count").getValue()).get());
        assertEquals(0.25f, ((Percent) uniform("scale").getValue()).get());
    }

    @Test
    void importsAVertexAndAFragmentFileIntoTheirFields() throws Exception
    {
        // The two files have different uniforms, so each source field can be checked against the
        // file it came from.
        Files.writeString(dir.resolve("wave.vert"), "uniform float time;\nvoid main(){}");
        Files.writeString(dir.resolve("wave.frag"), "uniform vec4 tint;\nvoid main(){}");
        // The selected code tab decides which field an import fills: tab 0 is the vertex source,
        // tab 1 the pixel source.
        codeTabs().setTabSelected(0);
        click(ui.getMenu().getMenu_import());
        pick(dir.resolve("wave.vert"));
        assertEquals("uniform float time;\nvoid main(){}", ui.getVertexShaderSource());

        codeTabs().setTabSelected(1);
        click(ui.getMenu().getMenu_import());
        pick(dir.resolve("wave.frag"));
        assertEquals("uniform vec4 tint;\nvoid main(){}", ui.getPixelShaderSource());
        assertEquals("uniform float time;\nvoid main(){}", ui.getVertexShaderSource(), "the other field is left alone");
    }

    @Test
    void exportsTheSelectedSourceUnderItsExtension() throws Exception
    {
        // Both fields get distinct bodies so that each exported file can be matched to the tab it
        // came from.
        ui.getVertexShaderField().setText("void main(){ gl_Position = vec4(0.0); }");
        ui.getPixelShaderField().setText("void main(){ gl_FragColor = vec4(1.0); }");
        codeTabs().setTabSelected(0);
        click(ui.getMenu().getMenu_export());
        // save types only lit; the extension is added per tab, giving lit.vert and then lit.frag.
        save("lit");
        // assertSame needs the dialog's label to hold the Strings constant itself, not a copy of
        // its text.
        assertSame(Strings.vertexExportOk, message());
        codeTabs().setTabSelected(1);
        click(ui.getMenu().getMenu_export());
        save("lit");
        assertSame(Strings.fragmentExportOk, message(), "the fragment export tells its own result");
        // The result dialogs are closed before the files are read, so no dialog is left for later
        // tests.
        app.getUi().closeAllDialogs();
        assertEquals("void main(){ gl_Position = vec4(0.0); }", Files.readString(dir.resolve("lit.vert")));
        assertEquals("void main(){ gl_FragColor = vec4(1.0); }", Files.readString(dir.resolve("lit.frag")));
    }

    @Test
    void previewsACustomModelOpenedFromThePreviewMenu() throws Exception
    {
        Path obj = dir.resolve("tri.obj");
        // A minimal OBJ text: one object, three vertices and one face that uses them.
        Files.writeString(obj, "o tri\nv 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n");
        // The first widget of the preview area's popup is the model menu; its last item opens the
        // model importer.
        Menu modelMenu = (Menu) ui.getPreviewArea().getMenuPopup().getWidget(0);
        click(modelMenu.getItem(modelMenu.getNumItems() - 1));
        Widget importer = ui.getImporter().getPanel();
        await(() -> app.getUi().getDialogs().contains(importer));
        // This button opens the file browser, pick chooses the OBJ, and the open button then loads
        // it into the preview.
        click(importer.findWidget("readersettings-modelB"));
        pick(obj);
        click(importer.findWidget("modelimport-open"));
        // customModel is not reachable through the API, so it is read by reflection; get reads it
        // on the PreviewShape.custom instance.
        Field custom = PreviewShape.class.getDeclaredField("customModel");
        custom.setAccessible(true);
        // The model is an AsyncModel that is set later, so the test polls until the field is
        // non-null before counting meshes.
        await(() -> get(custom) != null);
        assertEquals(1, ((AsyncModel) get(custom)).get().getMeshes().size());
    }

    @Test
    @SuppressWarnings("unchecked")
    void editsTheMapsOfThePreviewMaterial() throws Exception
    {
        Path png = dir.resolve("bricks.png");
        // A real 2×2 RGB PNG is written so that the texture browser opens an image file.
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png.toFile());
        Widget maps = ui.getMapList();
        ((ComboBox<MapType>) maps.findWidget("matmaps-map")).setSelectedElement(MapType.Normal);
        // createmap adds a map of the type chosen in the combo box, and textureopen opens the file
        // browser for its texture.
        click(maps.findWidget("matmaps-createmap"));
        click(maps.findWidget("matmaps-textureopen"));
        pick(png);
        ((TextField) maps.findWidget("matmaps-utile")).setText("4");
        // The map is looked up by its type in the material's surface, so both the picked texture
        // name and the typed u tile of 4 are read from it.
        Map map = editor.getMaterialState().getMaterial().getSurface(null).getMapList().get(MapType.Normal);
        assertEquals("bricks.png", map.getTextureName());
        assertEquals(4f, map.uTile);
    }

    @Test
    @SuppressWarnings("unchecked")
    void switchesAPreviewLightInItsPanel()
    {
        Lights<Light> lights = editor.getMaterialState().getLights();
        TabPanel tabs = (TabPanel) ui.getLightEditor().findWidget("lightmanager-lights");
        // Index of the last light; the tab count must be one more than this index.
        int last = lights.getNumLights() - 1;
        assertEquals(last + 1, tabs.getNumTabs(), "one tab per light");
        // The test flips whatever state the light has now, so it passes whatever an earlier test
        // or run left behind.
        boolean lit = lights.getLight(last).isEnabled();
        ((ComboBox<Boolean>) tabs.getTab(last).findWidget("lightpanel-enable")).setSelectedElement(!lit);
        assertEquals(!lit, lights.getLight(last).isEnabled());
    }

    @Test
    void opensAMaterialWithItsMapsAndLightsAsTheViewerGivesIt()
    {
        // what the viewer's "open in shader editor" (MaterialPreviewCommand) runs on the editor
        MaterialShader shader = new MaterialShader(UI.createAssets(), "rock");
        // The first argument becomes the vertex source, as the later check on
        // getVertexShaderSource shows.
        shader.set("uniform vec2 offset;", "void main(){}");
        Surface surface = new Surface();
        Map normal = new Map(MapType.Normal);
        // A u tile of 3 on the viewer's own surface lets the test tell whether the editor's copy
        // kept it.
        normal.uTile = 3;
        surface.getMapList().put(normal);
        Lights<Light> lights = Lights.create(2);
        // true asks for the preview light to be relative to the model; the two lights made here
        // become two tabs in the light editor.
        new LightSetupCommand(lights, true).apply(editor);
        new MaterialCreateCommand(shader.getAssets(), shader, surface).createMaterial(editor);

        IMaterial material = editor.getMaterialState().getMaterial();
        assertEquals("rock", material.getName());
        // The editor holds a different surface object but keeps its values, as the u tile check
        // that follows shows.
        assertNotSame(surface, material.getSurface(null), "the viewer's surface is copied");
        assertEquals(3f, material.getSurface(null).getMapList().get(MapType.Normal).uTile);
        assertEquals("uniform vec2 offset;", ui.getVertexShaderSource());
        // Only offset is listed, so the uniforms of the earlier material are gone.
        assertEquals("[offset]", uniforms().getElements().toString());
        assertTrue(ui.getPreviewArea().isLightRelToModel(), "the preview's light is relative to the model as asked");
        assertEquals(2, ((TabPanel) ui.getLightEditor().findWidget("lightmanager-lights")).getNumTabs());
        // With a material open, the window title starts with the material name.
        assertEquals("rock - Bonzai Engine Shader Editor", app.getApplication2().getTitle());
    }

    @Test
    void withoutAMaterialTheSourcesCannotBeEditedNorCompiled()
    {
        // Releasing the material disables the source fields and the compile label, empties the
        // uniform list and drops the material name from the title.
        editor.getMaterialState().release();
        try
        {
            assertFalse(ui.getVertexShaderField().isEnabled());
            assertFalse(ui.getPixelShaderField().isEnabled());
            assertFalse(ui.getCompileLabel().isEnabled());
            assertEquals(0, uniforms().getNumElements());
            assertEquals("Bonzai Engine Shader Editor - engine.example - Sam Carter", app.getApplication2().getTitle());
        } finally
        {
            // Run in finally so that the default material is back for the other tests even when an
            // assertion above fails.
            new DefaultShaderCommand().run(editor);
        }
        assertTrue(ui.getCompileLabel().isEnabled(), "the default material is back");
    }

    @Test
    void aCancelledImportLeavesTheField()
    {
        ui.getVertexShaderField().setText("void main(){}");
        codeTabs().setTabSelected(0);
        click(ui.getMenu().getMenu_import());
        FileBrowserPanel browser = app.getHud().getBrowser().getPanel();
        // Sends Esc (27 as both key code and character) to the browser, which closes it without
        // picking a file.
        browser.fireKeyPressed(new KeyEvent(browser, 0, 27, (char) 27, false, false, false));
        assertFalse(browser.isVisible());
        // The vertex source is still the text set before the cancelled import.
        assertEquals("void main(){}", ui.getVertexShaderSource());
    }

    static Object get(Field field)
    {
        try
        {
            // Reads the field on the PreviewShape.custom instance; an IllegalAccessException
            // becomes an AssertionError, so callers and await lambdas need no checked exception.
            return field.get(PreviewShape.custom);
        } catch (IllegalAccessException e)
        {
            throw new AssertionError(e);
        }
    }

    /** The message of the last dialog shown. */
    static Object message()
    {
        // The last dialog in the list is the one shown most recently.
        var dialogs = app.getUi().getDialogs();
        // getTextObject returns the object the label holds, which lets exportsTheSelectedSource
        // compare it by identity.
        return ((Label) dialogs.get(dialogs.size() - 1).findWidget("messagebox-contents").getWidget(0)).getTextObject();
    }

    static TabPanel codeTabs()
    {
        return (TabPanel) ui.getRoot().findWidget("shadereditor-tabsCode");
    }

    /** Opens the browser's folder at the file's and clicks the file in its list. */
    static void pick(Path file) throws Exception
    {
        FileBrowserPanel browser = app.getHud().getBrowser().getPanel();
        assertTrue(browser.isVisible(), "the file browser is open");
        // Setting the folder text makes the browser list that folder.
        browser.getFolder().setText(file.getParent().toString());
        // The browser lists the folder on a worker, which empties the list first: the entry is taken once that listing ends.
        java.lang.reflect.Field refresh = app.getHud().getBrowser().getClass().getDeclaredField("refreshTask");
        refresh.setAccessible(true);
        com.ixledex.threading.Task<?> listing = (com.ixledex.threading.Task<?>) refresh.get(app.getHud().getBrowser());
        // The task is read once, after the folder is set, and the wait ends only when it has
        // finished and the file's entry is listed.
        await(() -> !listing.isComputing() && entry(browser, file) != null);
        browser.getFiles().setSelectedElement(entry(browser, file));
        // Clicking the list with the entry selected hands that file to whatever opened the
        // browser.
        click(browser.getFiles());
    }

    static FileEntry entry(FileBrowserPanel browser, Path file)
    {
        // Entries are matched by File equality, so the path must match the one the browser builds
        // for the folder.
        for (FileEntry e : browser.getFiles().getElements()) if (e.file.equals(file.toFile())) return e;
        return null;
    }

    /** Types a name in the browser's save field, in the temp folder, and clicks save. */
    static void save(String name)
    {
        FileBrowserPanel browser = app.getHud().getBrowser().getPanel();
        assertTrue(browser.isVisible(), "the file browser is open");
        // The folder is set to the temp folder so the saved file lands where the export test reads
        // it.
        browser.getFolder().setText(dir.toString());
        browser.getNewFile().setText(name);
        click(browser.getNewFileSave());
        // A successful save closes the browser, which this assert checks.
        assertFalse(browser.isVisible());
    }

    @SuppressWarnings("unchecked")
    static ComboBox<ShaderUniform<?>> uniforms()
    {
        return (ComboBox<ShaderUniform<?>>) ui.getUniformPanel().findWidget("uniformpanel-uniforms");
    }

    static ShaderUniform<?> uniform(String name)
    {
        // Fetches the uniform from the live surface shader's state, so after a recompile it gives
        // the current object, not an earlier one.
        return editor.getMaterialState().getMaterial().getSurface(null).getSurfaceShader(null, -1, -1).getState().getUniform(name);
    }
}
