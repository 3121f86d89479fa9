/*
 * Groups the widgets of one shader editor screen and wires them together. The constructor only
 * stores the app context, widget context and scene manager. A post-construct hook then creates the
 * model import panel. The DefaultLoadable event runs initialize, which loads the widget tree from
 * an XML resource, binds the annotated fields by name, sets texts, installs callbacks and finally
 * binds the scene manager's listeners. Until initialize has run, root and every bound field are
 * still null, so the getters and shader-source methods give usable results only afterwards.
 */
package ixledex.shader.ui;

import app.AppContext;
import app.DefaultLoadable;
import app.PostConstruct;
import app.SceneManager;
import app.Strings;
import app.Subscribes;

import ixledex.tool.plugin.ui.WidgetLoader;
import ixledex.tool.plugin.ui.log.LogPanel;
import ixledex.tool.ui.importer.ModelImportPanel;
import ixledex.tool.ui.lighteditor.LightEditor;
import ixledex.tool.ui.mateditor.MapListPanel;
import ixledex.tool.ui.mateditor.MaterialPreviewArea;

import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.texture.Texture;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.TabPanel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.Widget;
import com.ixledex.ui.widget.bind.BindToName;

/**
 * Contains all widgets of the shader editor instance
 */
public final class ShaderEditor implements IDestroyable
{
    private final AppContext context;
    private final app.ShaderEditor widgetContext;
    private final SceneManager shaderCompiler;
    private ModelImportPanel importer;

    private Widget root;

    @BindToName("shadereditor-tabs")
    private TabPanel tabs;

    @BindToName("shadereditor-tabs2")
    private TabPanel secondaryTabs;

    @BindToName("shadereditor-shader")
    private MaterialPreviewArea previewArea;

    @BindToName("shadereditor-lights")
    private LightEditor lightEditor;

    @BindToName("shadereditor-maplist")
    private MapListPanel mapList;

    @BindToName("shadereditor-log")
    private LogPanel log;

    @BindToName("shadereditor-menu")
    private ShaderMenu menu;

    /**
     * Relies on context already set by the constructor; the importer's default options come from a
     * new ModelReaderSettings instance.
     */
    @PostConstruct
    private void createImporter()
    {
        importer = new ModelImportPanel(context);
        importer.setDefaultOptions(new ModelReaderSettings().options);
    }

    @Subscribes(eventType = DefaultLoadable.class)
    public final void initialize()
    {
        root = WidgetLoader.loadWidgetFromPath(widgetContext, "/ixledex/shader/ui/shader.ui.xml");
        // Fills the @BindToName fields of this object from the loaded tree; every tab, label and
        // editor call below dereferences those fields, so this step must come first.
        root.bindTo(this);

        // Titles are assigned by index, 0 menu, 1 shader, 2 texture and 3 lighting, and tab 0 is
        // then disabled.
        tabs.setTabTitle(0, Strings.menu);
        tabs.setTabTitle(1, Strings.shader);
        tabs.setTabTitle(2, Strings.texture);
        tabs.setTabTitle(3, Strings.lighting);
        tabs.setTabEnabled(0, false);

        secondaryTabs.setTabTitle(0, Strings.log);
        secondaryTabs.setTabTitle(1, Strings.uniform);
        
        // Code tab 0 is titled as the vertex shader and tab 1 as the fragment shader;
        // isVertexShaderSelected depends on this order.
        codeTabs.setTabTitle(0, Strings.vertexShader);
        codeTabs.setTabTitle(1, Strings.fragmentShader);

        compileLabel.setTextObject(Strings.compile);
        
        // The relative-to-model light flag is read and written directly on previewArea, so the
        // light editor and the preview always share one value.
        lightEditor.setCallback(new LightEditor.LightEditorCallback()
        {
            @Override
            public void setRelativeSelected(boolean value)
            {
                previewArea.setLightRelToModel(value);
            }

            @Override
            public boolean isRelativeSelected()
            {
                return previewArea.isLightRelToModel();
            }

            @Override
            public void setShowSelected(boolean value)
            {

            }

            @Override
            public boolean isShowSelected()
            {
                return false;
            }

            @Override
            public void setSliderValue(float value)
            {

            }

            @Override
            public float getSliderValue()
            {
                return 0f;
            }
        });
        mapList.setCallback(new MapListPanel.MapListCallback()
        {
            @Override
            public void refreshShader()
            {

            }

            @Override
            public void onTextureSelected(Texture texture)
            {
            }
        });

        // Runs last, after all bound fields and callbacks are in place.
        shaderCompiler.bindListeners();
    }

    @Override
    public final void destroy(IGLApi api)
    {
        // Only the preview area is handed the GL API here.
        previewArea.destroy(api);
    }

    public final String getVertexShaderSource()
    {
        // Returns the current text of the bound field, which is null before initialize has run.
        return vertexShaderField.getText();
    }

    public final String getPixelShaderSource()
    {
        return pixelShaderField.getText();
    }

    public final boolean isVertexShaderSelected()
    {
        // True only when code tab 0, the vertex shader tab, is selected; any other index gives
        // false.
        if (codeTabs.getTabSelectedIndex()==0)
            return true;
        else return false;
    }

    @BindToName("shadereditor-tabsCode")
    private TabPanel codeTabs;

    @BindToName("shadereditor-vertexShader")
    private TextField vertexShaderField;

    @BindToName("shadereditor-pixelShader")
    private TextField pixelShaderField;

    @BindToName("shadereditor-uniformPanel")
    private UniformPanel uniformPanel;

    @BindToName("shadereditor-compile")
    private Label compileLabel;

    private AppContext getContext() { return context; }

    private app.ShaderEditor getWidgetContext() { return widgetContext; }

    private SceneManager getShaderCompiler() {
        return shaderCompiler;
    }

    public final ModelImportPanel getImporter() { return importer; }

    public final Widget getRoot() {
        return root;
    }

    private TabPanel getTabs() {
        return tabs;
    }

    private TabPanel getSecondaryTabs() {
        return secondaryTabs;
    }

    public final MaterialPreviewArea getPreviewArea() {
        return previewArea;
    }

    public final LightEditor getLightEditor() {
        return lightEditor;
    }

    public final MapListPanel getMapList() {
        return mapList;
    }

    public final LogPanel getLog() {
        return log;
    }

    private TabPanel getCodeTabs() {
        return codeTabs;
    }

    public final TextField getVertexShaderField() {
        return vertexShaderField;
    }

    public final TextField getPixelShaderField() {
        return pixelShaderField;
    }

    public final UniformPanel getUniformPanel() {
        return uniformPanel;
    }

    public final Label getCompileLabel() {
        return compileLabel;
    }

    /**
     * Private, so other classes cannot call new on it; it stores the three collaborators and
     * builds no widgets.
     */
    private ShaderEditor(AppContext context, app.ShaderEditor widgetContext, SceneManager shaderCompiler)
    {
        this.context = context;
        this.widgetContext = widgetContext;
        this.shaderCompiler = shaderCompiler;
    }

    public final ShaderMenu getMenu() { return menu; }
}
