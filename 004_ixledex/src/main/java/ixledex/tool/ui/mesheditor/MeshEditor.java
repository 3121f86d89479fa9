/*
 * Edits one mesh through six tabbed panels that the XML layout creates and binds to the annotated
 * fields by name. widgetAutoInit binds the fields and sets the tab titles. init then gives each
 * panel the tool, model and mesh it needs. The transform panel reaches the mesh's transform key
 * frame through a small source object. destroy passes the GL cleanup on to the morph targets panel
 * only.
 */
package ixledex.tool.ui.mesheditor;

import app.AppContext;
import app.Strings;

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

    AppContext tool;
    private Mesh mesh;
    MeshEditorListener callback;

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
    private MorphTargetsPanel targetsPanel;

    public final void setCallback(MeshEditorListener callback) {
        this.callback = callback;
    }

    public void init(AppContext tool, Model model, Mesh mesh) {
        this.tool = tool;
        this.mesh = mesh;

        geometryPanel.init(this, this.mesh);
        materialsPanel.init(this, model, this.mesh);
        propertiesPanel.init(this.mesh);
        uvPanel.init(tool, this.mesh);
        // A null mesh gives the transform panel no key frame source. For add, the current key
        // frame is returned, which may be null. Insert first creates an empty KeyFrame when none
        // exists, so it always has a target. Remove clears the mesh's transforms, so the add call
        // after it returns null.
        transformPanel.init(tool, this.mesh == null ? null : new KeyFramePanel.KeyFrameSource<Transform>(){
            @Override
            public final KeyFrame<Transform> getKeyFrameForAdd() { return MeshEditor.this.mesh.getTransforms(); }

            @Override
            public final KeyFrame<Transform> getKeyFrameForInsert() {
                if(MeshEditor.this.mesh.getTransforms() == null)
                    MeshEditor.this.mesh.setTransforms(new KeyFrame<Transform>());
                return getKeyFrameForAdd();
            }

            @Override
            public final KeyFrame<Transform> getKeyFrameForRemove() { MeshEditor.this.mesh.setTransforms(null); return getKeyFrameForAdd(); }
        });
        targetsPanel.init(tool, model, this.mesh);
    }

    public void clearGeometryTable() {
        geometryPanel.clearGeometryTable();
    }

    @Override
    public void destroy(IGLApi api) {
        targetsPanel.destroy(api);
    }

    @BindAutoInit
    public final void widgetAutoInit() {
        // bindTo fills the @BindToName fields, so it must come before the listener below and
        // before init uses the panels.
        bindTo(this);

        // Titles are set by tab position, so indices 0 to 5 must follow the tab order of the
        // layout.
        setTabTitle(0, Strings.geometry);
        setTabTitle(1, Strings.material);
        setTabTitle(2, Strings.properties);
        setTabTitle(3, Strings.uv);
        setTabTitle(4, Strings.transform);
        setTabTitle(5, Strings.targets);

        // The mesh field is read when the event fires, so it refers to the mesh given by the
        // latest init.
        transformPanel.addChangeListener(event -> mesh.onAnimationChanged());
    }

    public interface MeshEditorListener {

        void onGeometryChanged();

        void onMaterialChanged(final IMaterial material);

        void onTargetsChanged();
    }
}
