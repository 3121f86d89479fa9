/*
 * Tabbed editor for a single mesh, whose panels come from the XML layout and are bound to the
 * annotated fields. widgetAutoInit labels the tabs, and init then hands the model and mesh to each
 * panel. Transform keys are read through a provider that fetches the mesh's KeyFrame on every
 * call. Any transform change tells the mesh that its animation changed.
 */
package ixledex.tool.ui.mesheditor;

import app.App;
import app.UiStrings;

import ixledex.tool.ui.widget.KeyFramePanel;

import com.ixledex.animation.KeyFrame;
import com.ixledex.material.IMaterial;
import com.ixledex.math.Transform;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.ui.widget.TabPanel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

@WidgetXml("/ixledex/tool/ui/mesheditor/mesh-editor.ui.xml")
public class MeshEditor extends TabPanel implements IDestroyable {

    public interface Callback {
        void onChanged();
        void onMaterialChanged(IMaterial material);
        void onClosed();
    }

    App tool;
    private Mesh mesh;
    /**
     * Stored by setCallback. The geometry and materials panels receive this editor in init.
     */
    Callback callback;

    @BindToName("mesheditor-geometry")
    private MeshGeometryPanel geometryPanel;

    @BindToName("mesheditor-materials")
    private MeshMaterialsPanel materialsPanel;

    @BindToName("mesheditor-properties")
    private MeshPropertiesPanel propertiesPanel;

    @BindToName("mesheditor-uv")
    private MeshUvPanel uvPanel;

    @BindToName("mesheditor-transform")
    private TransformKeysPanel transformPanel;

    @BindToName("mesheditor-targets")
    private MorphTargetsPanel morphTargetsPanel;

    public void init(App tool, Model model, Mesh mesh) {
        this.tool = tool;
        this.mesh = mesh;

        // Geometry
        geometryPanel.init(this, this.mesh);

        // Materials
        materialsPanel.init(this, model, this.mesh);

        // Properties
        propertiesPanel.init(this.mesh);

        // UV
        uvPanel.init(tool, this.mesh);

        // Transform
        KeyFramePanel.Provider<Transform> tkb = this.mesh == null ? null : new KeyFramePanel.Provider<Transform>() {
            @Override
            public final KeyFrame<Transform> get() {
                return MeshEditor.this.mesh.getTransforms();
            }
            @Override
            public final KeyFrame<Transform> getOrCreate() {
                // The key list is created lazily, so a mesh nobody edits keeps no transform keys.
                if (MeshEditor.this.mesh.getTransforms() == null)
                    MeshEditor.this.mesh.setTransforms(new KeyFrame<Transform>());
                return get();
            }
            @Override
            public final KeyFrame<Transform> clear() {
                MeshEditor.this.mesh.setTransforms(null);
                return get();
            }
        };
        // The provider is null when no mesh is given. Otherwise clear removes the keys and returns
        // whatever get reports afterwards.
        transformPanel.init(tool, tkb);

        // Morph targets
        morphTargetsPanel.init(tool, model, this.mesh);
    }

    public final void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void clearGeometryTable() {
        geometryPanel.clearGeometryTable();
    }

    @Override
    public void destroy(IGLApi gl) {
        // Of the bound panels, only the morph targets panel is destroyed here.
        morphTargetsPanel.destroy(gl);
    }

    /**
     * The transform listener reads the mesh field when an event fires, not when it is registered,
     * so it follows whichever mesh the latest init set.
     */
    @BindAutoInit
    public final void widgetAutoInit() {
        bindTo(this);

        // Titles are set by position, so these indices depend on the tab order in the XML layout.
        setTabTitle(0, UiStrings.geometry);
        setTabTitle(1, UiStrings.material);
        setTabTitle(2, UiStrings.properties);
        setTabTitle(3, UiStrings.uv);
        setTabTitle(4, UiStrings.transform);
        setTabTitle(5, UiStrings.targets);

        // Transform
        transformPanel.addChangeListener(event -> mesh.onAnimationChanged());
    }

}
