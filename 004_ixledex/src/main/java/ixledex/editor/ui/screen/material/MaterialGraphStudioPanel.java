/*
 * Edits a material graph asset and previews the shader compiled from it. init loads the graph into
 * the graph panel and binds one reused Material, whose surface shader, maps and alpha mode feed
 * the preview, then schedules compileTask. Edits arrive through beforeChange, which marks the
 * panel dirty, and afterChange, which recompiles. The task compiles the graph, reports compiler
 * errors to the graph panel and error label, and hands the code to the GL thread, where loadShader
 * test-loads it before installing it. onExitScreen saves a dirty graph, resets with init(null) and
 * queues its own destruction.
 */
package ixledex.editor.ui.screen.material;

import app.AppContext;
import app.Strings;
import app.Bound;
import app.Service;
import app.MaterialAsset2;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.ProjectActions;
import ixledex.tool.plugin.ui.loading.ProgressLabel;
import ixledex.tool.plugin.ui.widget.ChangeListener2;
import ixledex.tool.plugin.ui.widget.PanelExtensible;
import ixledex.tool.ui.grapheditor.NodeGraph;
import ixledex.tool.ui.lighteditor.LightEditor;
import ixledex.tool.ui.mateditor.MapListPanel;
import ixledex.tool.ui.mateditor.MaterialPreviewArea;
import ixledex.tool.ui.matgrapheditor.GraphPanel;

import com.ixledex.material.Map;
import com.ixledex.material.Material;
import com.ixledex.material.MaterialShader;
import com.ixledex.material.Surface;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.CompilerException;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.shader.Shader;
import com.ixledex.texture.TextureID.AlphaMode;
import com.ixledex.threading.Task;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.SelectButton;
import com.ixledex.ui.widget.TabPanel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

/**
 * Top-level panel to edit a material graph.
 */
@Service
@WidgetXml("/ixledex/editor/ui/screen/material/matgraphstudio-panel.ui.xml")
public class MaterialGraphStudioPanel extends Panel implements ChangeListener2, IDestroyable {
    @Bound private AppContext application;
    @Bound private BonzaiEditor editor;
    @Bound private MaterialGraphScreen screen;
    @Bound private ProjectActions projectActions;

    /** Task for compiling the shader. */
    private final Task<Boolean> compileTask = new Task<>(t -> {
        // With no material or no surface shader, the task does nothing and leaves the error
        // display untouched; it always returns true.
        if (this.material != null) {
            MaterialShader shader = ((Surface)this.material.getSurface(null)).getShader();
            if (shader != null) {
                Throwable ex = null;
                String vertexShader = null;
                String fragmentShader = null;
                // Without a graph both sources stay null, so the shader is cleared below.
                if (this.materialGraph != null) {
                    try {
                        Compiler compiler = new Compiler(this.materialGraph.getGraph());
                        compiler.compile();
                        vertexShader = compiler.getVertexShaderCode();
                        fragmentShader = compiler.getFragmentShaderCode();
                    } catch (Throwable tmp) {
                        ex = tmp;
                        // Both sources are reset, so a failure after the vertex code was read, say
                        // in getFragmentShaderCode, never leaves one source set and the other
                        // null.
                        vertexShader = null;
                        fragmentShader = null;
                    }
                }

                CompilerException compilerEx = null;
                if (ex != null) {
                    if (ex instanceof CompilerException) {
                        compilerEx = (CompilerException)ex;
                    } else {
                        // Other throwables are only logged, and compilerEx stays null. The graph
                        // panel's exception and the error label are therefore cleared, as on
                        // success.
                        this.application.getLog().logException(null, ex);
                    }
                }

                this.graphPanel.setCompilerException(compilerEx);
                boolean isException = compilerEx != null;
                this.errorLabel.setText(isException ? compilerEx.getMessage() : null);
                this.errorLabel.setVisible(isException);
                if (vertexShader != null && fragmentShader != null) {
                    // The copies are needed because vertexShader and fragmentShader are reassigned
                    // and so cannot be captured by the lambda.
                    String finalVertexShader = vertexShader;
                    String finalFragmentShader = fragmentShader;
                    // The GL work runs later on the GL thread, which passes in the api that
                    // loadShader needs.
                    this.application.runOnGlThread(api -> {
                        this.loadShader(finalVertexShader, finalFragmentShader, shader, api);
                    });
                } else {
                    // With no usable code the material's shader is emptied, for example after
                    // init(null).
                    shader.set(null, null);
                }
            }
        }
        return true;
    });

    /** Material graph asset being edited */
    private MaterialAsset2 materialGraph;
    /** True if the material graph was modified */
    private boolean dirty;
    /**
     * Set when init finds no stored graph config, so that the next update applies an automatic
     * one.
     */
    private boolean graphConfigPending;

    /** Material receiving the shader compiled from the material graph */
    private Material material;

    @BindToName("matgraphstudio-previewarea")
    private PanelExtensible previewArea;
    @BindToName("matgraphstudio-previewtabs")
    private TabPanel previewTabs;
    @BindToName("matgraphstudio-preview")
    private MaterialPreviewArea preview;
    @BindToName("matgraphstudio-maplist")
    private MapListPanel mapList;
    @BindToName("matgraphstudio-lights")
    private LightEditor lights;
    @BindToName("matgraphstudio-graph")
    private GraphPanel graphPanel;

    @BindToName("matgraphstudio-showhidepreview")
    private SelectButton showHidePreview;
    @BindToName("matgraphstudio-opacitylabel")
    private Label opacityLabel;
    @BindToName("matgraphstudio-opacity")
    private ComboBox<AlphaMode> opacityCombo;
    @BindToName("matgraphstudio-loading")
    private ProgressLabel loadingLabel;
    @BindToName("matgraphstudio-error")
    private Label errorLabel;
    @BindToName("matgraphstudio-compile")
    private Label compileLabel;

    /**
     * Initialize this panel to edit a material graph asset.
     */
    public final void init(MaterialAsset2 mgraph) {
        this.materialGraph = mgraph;
        this.dirty = false;

        AssetManager assets = this.preview.getAssets();

        // Create material if it's missing
        if (this.material == null) {
            // The material is created once and reused by every later init, including init(null).
            this.material = new Material("MaterialGraphEditor", true);
        }
        if (mgraph != null) {
            this.graphPanel.init(this.application, mgraph.getGraph(), this);

            // Restore the asset references of the material's maps
            Surface surf = (Surface)this.material.getSurface(null);
						for (Map map : surf.getMapList()) {
							// Map asset references are resolved against the editor's assets before
							// the map list and preview are initialized with them.
							map.restoreAssetReferences(this.editor.getAssets2());
						}

            // Create shader if it's missing
            if (surf.getShader() == null) {
                // The shader is built on the preview's asset manager, whose shaders loadShader
                // later destroys.
                surf.setShader(new MaterialShader(assets, "MaterialGraphEditor"));
            }

        } else {
            this.graphPanel.init(this.application, null, null);
        }

        // Initialize graph config
        NodeGraph config = mgraph == null ? null : this.editor.getWorldModel().findEdge(mgraph.getName());
        if (config != null) {
            this.graphPanel.setGraphConfig(config);
        } else {
            this.graphConfigPending = true;
        }

        this.previewArea.init(this.application);
        this.mapList.setCallback(this.projectActions.getTextureListener());
        this.mapList.init(this.application, ((Surface)this.material.getSurface(null)).getMapList(), this.editor.getAssets2());
        // Without a graph (the screen left, maybe after its project closed) no lights are shown.
        this.lights.init(this.application, mgraph == null ? null : this.editor.getWorldModel().getLights());

        // Applies the combo's current alpha mode to the surface before the preview receives the
        // material.
        this.updateAlphaMode();
        if (this.materialGraph != null) {
            this.preview.init(this.application, this.material, this.editor.getWorldModel().getLights());
        } else {
            this.preview.init(this.application, null, null);
        }

        // init(null) also schedules a compile; the task then finds no graph and clears the shader.
        this.scheduleCompile();
    }

    /**
     * Invoked when the material editor is closed
     */
    public void onExitScreen() {
        // Saving happens before init(null), because init clears materialGraph and the dirty flag;
        // a project closed meanwhile has nothing to save to.
        if (this.dirty && this.editor.getActiveWorld() != null) {
            NodeGraph graphConfig = this.graphPanel.getGraphConfig();
            this.projectActions.putMaterialGraph(this.materialGraph, graphConfig);
        }
        this.init(null);
        // The panel is destroyed through the editor's deferred destroy, after init(null) has
        // emptied it.
        this.editor.destroyLater(this);
    }

    private void reinitPreview() {
        this.updateAlphaMode();
        if (this.materialGraph != null) {
            this.preview.init(this.application, this.material, this.editor.getWorldModel().getLights());
        } else {
            this.preview.init(this.application, null, null);
        }
    }

    private void updateAlphaMode() {
        // Used by init and whenever the opacity combo changes; it requires the material to exist.
        AlphaMode mode = this.opacityCombo.getSelectedElement();
        ((Surface)this.material.getSurface(null)).setAlphaMode(mode);
    }

    /** Called whenever esc is pressed. This allows us to react to it here. */
    public final boolean onEscape() {
        // Returns the graph panel's answer, which MaterialGraphScreen uses to decide whether the
        // screen may close.
        return this.graphPanel.onEscape();
    }

    @Override public void beforeChange() {
        // Only the first change after init marks the panel dirty and clears the editor's
        // selection; later changes skip both.
        if (!this.dirty) {
            this.dirty = true;
            this.editor.clearSelection();
        }
    }

    @Override public void afterChange() {
        // Every completed edit triggers a fresh compile.
        this.scheduleCompile();
    }

    /** Submits the compile task */
    private void scheduleCompile() {
        // The same task instance is submitted each time, and its isComputing state drives the
        // loading label.
        this.application.getTaskRunner().submit(this.compileTask);
    }

    /** Compile shader from graph */
    private void compileShaders() {
        if (this.material == null) {
            return;
        }

        Surface surf = (Surface)this.material.getSurface(null);
        MaterialShader shader = surf.getShader();
        if (shader == null) {
            return;
        }

        Throwable ex = null;
        String vertexShader = null;
        String fragmentShader = null;
        if (this.materialGraph != null) {
            try {
                Compiler compiler = new Compiler(this.materialGraph.getGraph());
                compiler.compile();
                vertexShader = compiler.getVertexShaderCode();
                fragmentShader = compiler.getFragmentShaderCode();
            } catch (Throwable tmp) {
                ex = tmp;
                vertexShader = null;
                fragmentShader = null;
            }
        }

        CompilerException compilerEx = null;
        if (ex != null) {
            if (ex instanceof CompilerException) {
                compilerEx = (CompilerException)ex;
            } else {
                this.application.getLog().logException(null, ex);
            }
        }

        this.graphPanel.setCompilerException(compilerEx);
        boolean isException = compilerEx != null;
        this.errorLabel.setText(isException ? compilerEx.getMessage() : null);
        this.errorLabel.setVisible(isException);

        if (vertexShader != null && fragmentShader != null) {
            String finalVertexShader = vertexShader;
            String finalFragmentShader = fragmentShader;
            this.application.runOnGlThread(api -> {
                this.loadShader(finalVertexShader, finalFragmentShader, shader, api);
            });
        } else {
            shader.set(null, null);
        }
    }

    @Override
		public void update(UI ui, long elapsedMillis) {
        super.update(ui, elapsedMillis);
        // The flag is cleared before the call, so the automatic config is applied once per init.
        if (this.graphConfigPending) {
            this.graphConfigPending = false;
            this.graphPanel.setGraphConfigAuto();
        }
    }

    @Override
		public void destroy(IGLApi api) {
        // Releases the assets referenced by the material and destroys the preview's GL resources;
        // the material field itself is kept.
        if (this.material != null) {
            this.material.unreferenceAssets();
        }
        this.preview.destroy(api);
    }

    @BindAutoInit
    public final void widgetAutoInit() {
        // The bound widgets below are used only after bindTo(this).
        bindTo(this);

        this.graphPanel.setEnableExport(false);
        this.graphPanel.setEnableImport(false);

        // Tab indices 0, 1 and 2 are titled preview, texture and lighting, in that order.
        this.previewTabs.setTabTitle(0, Strings.preview);
        this.previewTabs.setTabTitle(1, Strings.texture);
        this.previewTabs.setTabTitle(2, Strings.lighting);

        this.opacityLabel.setTextObject(Strings.transparency);
        this.opacityCombo.setElements(AlphaMode.values());
        
        // The toggle starts from the preview area's visibility and then controls it.
        this.showHidePreview.setSelected(this.previewArea.isVisible());
        this.showHidePreview.addChangeListener(e-> this.previewArea.setVisible(this.showHidePreview.isSelected()));
        
        this.opacityCombo.addChangeListener(e-> this.updateAlphaMode());

        this.loadingLabel.setIsLoading(() -> this.compileTask.isComputing());
        // The compile label is shown and clickable only when the global compileEnabled flag is
        // set; clicking it schedules a compile.
        this.compileLabel.setVisible(AppContext.compileEnabled);
        if (AppContext.compileEnabled) {
            this.compileLabel.setTextObject(Strings.compile);
            this.compileLabel.addActionListener(e -> this.scheduleCompile());
        }
    }

    /** Material graph being edited */
    public MaterialAsset2 getMaterialGraph() {
        return this.materialGraph;
    }

    private void loadShader(String vertexShader, String fragmentShader, MaterialShader shader, IGLApi api) {
        // Test compile shader, then set editor shader
        Shader testShader = new Shader("MaterialGraphStudioPanel", vertexShader, fragmentShader);
        testShader.load(api);
        if (testShader.isLoaded()) {
            // On success, the test shader is unloaded, the code is installed, and all shaders held
            // by the preview's assets are destroyed.
            testShader.unload(api);
            shader.set(vertexShader, fragmentShader);
            this.preview.getAssets().shaders.destroyAll(api);
				} else {
            // On failure, the load error is logged when present and the material's shader is
            // emptied.
            String error = testShader.getLoadError();
            if (error != null) {
                this.application.getLog().logMessage(error);
            }
            shader.set(null, null);
        }
    }
}
