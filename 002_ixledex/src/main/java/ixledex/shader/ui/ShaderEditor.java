/*
 * Defines the shader editor view, which owns the widget tree loaded from shader.ui.xml and the
 * importer. The constructor only stores the scene context, UI loader and controller. The importer
 * is built in the method marked @InitStep. On PluginReady, initWidgets loads the XML, binds the
 * @BindToName fields, sets the tab and label texts, and wires the light editor and map list
 * callbacks. It calls the controller's bindListeners last. After that, the getters expose the
 * bound widgets and the current shader source text, and destroy frees the preview area's GL
 * resources.
 */
package ixledex.shader.ui;

import app.InitStep;
import app.PluginReady;
import app.RefreshOn;
import app.SceneContext;
import app.UiLoader;
import app.UiStrings;

import ixledex.tool.plugin.ui.WidgetLoader;
import ixledex.tool.plugin.ui.log.LogPanel;
import ixledex.tool.ui.importer.Importer;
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

public final class ShaderEditor implements IDestroyable {

    private final SceneContext context;
    private final UiLoader uiLoader;
    private final app.ShaderEditor controller;

    private Importer importer;
    private Widget rootWidget;

    @BindToName(value = "shadereditor-tabs")
    private TabPanel mainTabs;

    @BindToName(value = "shadereditor-tabs2")
    private TabPanel subTabs;

    @BindToName(value = "shadereditor-shader")
    private MaterialPreviewArea previewArea;

    @BindToName(value = "shadereditor-lights")
    private LightEditor lightEditor;

    @BindToName(value = "shadereditor-maplist")
    private MapListPanel mapList;

    @BindToName(value = "shadereditor-log")
    private LogPanel logPanel;

    @BindToName(value = "shadereditor-menu")
    private ShaderMenu menu;

    @BindToName(value = "shadereditor-tabsCode")
    private TabPanel codeTabs;

    @BindToName(value = "shadereditor-vertexShader")
    private TextField vertexShaderField;

    @BindToName(value = "shadereditor-pixelShader")
    private TextField pixelShaderField;

    @BindToName(value = "shadereditor-uniformPanel")
    private UniformPanel uniformPanel;

    @BindToName(value = "shadereditor-compile")
    private Label compileLabel;

    @InitStep
    private void createImporter() {
        this.importer = new Importer(context);
        // The importer gets the options of a freshly constructed ModelReaderSettings, which are
        // its default reader options.
        this.importer.setOptions(new ModelReaderSettings().options);
    }

    @RefreshOn(value = PluginReady.class)
    public final void initWidgets() {
        this.rootWidget = WidgetLoader.loadWidgetFromScene(this.uiLoader, "/ixledex/shader/ui/shader.ui.xml");
        // Binding must happen before any line below, because every widget reached below is one of
        // the fields this call fills in.
        this.rootWidget.bindTo(this);

        // Tab indices follow the tab order declared in shader.ui.xml: 0 menu, 1 shader, 2 texture,
        // 3 lighting.
        mainTabs.setTabTitle(0, UiStrings.menu);
        mainTabs.setTabTitle(1, UiStrings.shader);
        mainTabs.setTabTitle(2, UiStrings.texture);
        mainTabs.setTabTitle(3, UiStrings.lighting);

        // The menu tab keeps its title but is disabled.
        mainTabs.setTabEnabled(0, false);

        subTabs.setTabTitle(0, UiStrings.log);
        subTabs.setTabTitle(1, UiStrings.uniform);

        codeTabs.setTabTitle(0, UiStrings.vertexShader);
        codeTabs.setTabTitle(1, UiStrings.fragmentShader);

        compileLabel.setTextObject(UiStrings.compile);

        // Only the light-relative-to-model flag is forwarded to the preview area. The intensity
        // and shadow methods keep nothing, and their getters always report 0 and false.
        this.lightEditor.setCallback(new LightEditor.Callback() {
            @Override
            public void setLightRelToModel(boolean enable) {
                previewArea.setLightRelToModel(enable);
            }

            @Override
            public boolean isLightRelToModel() {
                return previewArea.isLightRelToModel();
            }

            @Override
            public void setIntensity(float intensity) {
            }

            @Override
            public float getIntensity() {
                return 0f;
            }

            @Override
            public void setShadowsEnabled(boolean enable) {
            }

            @Override
            public boolean areShadowsEnabled() {
                return false;
            }
        });

        // Both map list notifications are accepted and ignored here.
        this.mapList.setCallback(new MapListPanel.Callback() {
            @Override
            public void onTextureSelected(Texture texture) {
            }

            @Override
            public void refreshShader() {
            }
        });

        // Called only after every bound field and callback above is in place.
        this.controller.bindListeners();
    }

    @Override
    public void destroy(IGLApi gl) {
        // previewArea is set only by initWidgets, so destroy expects that method to have run.
        this.previewArea.destroy(gl);
    }

    public final String getVertexShaderText() {
        return this.vertexShaderField.getText();
    }

    public final String getPixelShaderText() {
        return this.pixelShaderField.getText();
    }

    public final boolean isVertexTabSelected() {
        // Index 0 of codeTabs is the tab titled as the vertex shader above, and index 1 is the
        // fragment shader.
        return (this.codeTabs.getTabSelectedIndex() == 0);
    }

    private SceneContext getContext() {
        return context;
    }

    private UiLoader getUiLoader() {
        return uiLoader;
    }

    private app.ShaderEditor getController() {
        return this.controller;
    }

    public final Importer getImporter() {
        return this.importer;
    }

    public final Widget getRootWidget() {
        return rootWidget;
    }

    private TabPanel getMainTabs() {
        return mainTabs;
    }

    private TabPanel getSubTabs() {
        return subTabs;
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

    public final LogPanel getLogPanel() {
        return logPanel;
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
     * Stores the three collaborators only; the importer and all widgets are created later.
     */
    private ShaderEditor(final SceneContext context, final UiLoader uiLoader, final app.ShaderEditor controller) {
        this.context = context;
        this.uiLoader = uiLoader;
        this.controller = controller;
    }

    public final ShaderMenu getMenu() {
        return this.menu;
    }

}
