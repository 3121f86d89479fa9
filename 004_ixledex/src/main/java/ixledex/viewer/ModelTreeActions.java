/*
 * Copy, delete and paste for nodes of the viewer's model tree, moving items through one shared
 * observable clipboard. Deleting removes a model, mesh or standard material from the viewer's
 * current model and leaves it on the clipboard. Copying puts a renamed standard-material clone or
 * a copy of a shader material there. Pasting attaches the clipboard item under the selected node,
 * depending on the node and item types. The listener installed after construction handles each
 * item it is handed: models and meshes get their destroy registered as disposables, materials drop
 * their asset references, and shaders are left alone; pastedItem lets it pass over the last pasted
 * object once.
 */
package ixledex.viewer;

import app.AppContext;
import app.ObservableValue;
import app.PostConstruct;
import app.ViewerController;

import ixledex.tool.plugin.ui.DialogAction;
import ixledex.viewer.ui.TreeBuilder;

import com.ixledex.material.IMaterial;
import com.ixledex.material.MaterialShader;
import com.ixledex.material.MaterialStandard;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.util.Utils;
import com.ixledex.shader.Shader;
import com.ixledex.util.Tree;

public final class ModelTreeActions {
    private final AppContext console;
    private final ModelViewer scene;
    private final ViewerController history;
    private final TreeBuilder treeFilter;
    private final ObservableValue clipboard;
    /**
     * Identity-compared in the listener and reset to null when matched, so only the latest pasted
     * object is passed over, and only once.
     */
    private Object pastedItem;
    /**
     * Runs after construction, so the clipboard field is already set when the listener is
     * attached.
     */
    @PostConstruct
    private void disposeClipboardItems() {
        this.clipboard.addListener((Object item) -> {
            Class<?> type;
            // An item that was pasted into the scene now belongs to it and is not released.
            if(item != null && item == this.pastedItem) {
                this.pastedItem = null;
                return;
            }
            // Exact class tests: a subclass of Model or Mesh does not match here and, unless it is
            // an IMaterial, ends in the exception below.
            if((type = item.getClass()) == Model.class) {
                Model model = (Model)item;
                // destroy is handed to the console's disposables rather than called here.
                this.console.addDisposable(model::destroy);
            }
            else if(type == Mesh.class) {
                Mesh mesh = (Mesh)item;
                this.console.addDisposable(mesh::destroy);
            }
            else if(item instanceof IMaterial) {
                ((IMaterial)item).unreferenceAssets();
            }
            else if(type == Shader.class) {
                // Shaders need no release and are ignored.
                return;
            }
            else {
                throw new IllegalStateException("Clipboard lost: " + type);
            }
        });
    }
    /**
     * Only the two material kinds can be copied; every other selection shows the not-supported
     * dialog. A standard material is cloned and put on the clipboard only when the HUD input
     * callback runs with the entered name; the prompt is prefilled with the original name plus the
     * clone suffix.
     */
    public final void copyItem(Tree<Object> tree) {
        // An empty selection gives no node, and there is nothing to act on.
        if(tree == null) return;
        Object selected;
        if((selected = tree.get()) instanceof MaterialStandard) {
            MaterialStandard standard = (MaterialStandard)selected;
            this.console.getHud().showInput((String text) -> {
                MaterialStandard copy;
                (copy = standard.clone()).setName(text);
                this.clipboard.setValue(copy);
            }, UiText.copyName, standard.getName() + UiText.clone, null);
        }
        else if(selected instanceof MaterialShader) {
            MaterialShader materialShader = (MaterialShader)selected;
            MaterialShader shaderCopy;
            (shaderCopy = new MaterialShader(materialShader.getAssets(), materialShader.getName() + UiText.clone)).set(materialShader.getVertex(), materialShader.getFragment());
            this.clipboard.setValue(shaderCopy);
        }
        else {
            this.console.getNotifier().show(DialogAction.notSupportedDialog);
        }
    }
    /**
     * Removal always targets the viewer's current model, whatever node is selected. removeModel
     * and removeMesh signal failure with null, and removeMaterial with false. A removed item goes
     * on the clipboard, so delete acts as cut, and the tree is passed to the controller. On
     * failure the notice is formatted with the current model's name, not the selected item's.
     */
    public final void deleteItem(Tree<Object> tree) {
        if(tree == null) return;
        Model model = this.scene.getModel();
        Object selected;
        if(((selected = tree.get()) instanceof Model)) {
            Model model1 = (Model)selected;
            if(Utils.removeModel(model, model1) != null) {
                this.clipboard.setValue(model1);
                this.history.setTree(tree);
            }
            else {
                this.console.getNotifier().show((Object)UiText.failToRemovex.format(new Object[]{model.name}));
            }
        }
        else if((selected instanceof Mesh)) {
            Mesh mesh = (Mesh)selected;
            if(Utils.removeMesh(model, mesh) != null) {
                this.clipboard.setValue(mesh);
                this.history.setTree(tree);
            }
            else {
                this.console.getNotifier().show((Object)UiText.failToRemovex.format(new Object[]{model.name}));
            }
        }
        else if(selected instanceof MaterialStandard) {
            MaterialStandard standard = (MaterialStandard)selected;
            if(Utils.removeMaterial(model, standard)) {
                this.clipboard.setValue(standard);
                this.history.setTree(tree);
            }
            else {
                this.console.getNotifier().show((Object)UiText.failToRemovex.format(new Object[]{model.name}));
            }
        }
        else {
            this.console.getNotifier().show(DialogAction.notSupportedDialog);
        }
    }
    /**
     * The selected node decides what it accepts: a model takes a model as a child or a mesh, a
     * mesh takes a mesh as a child, and the material and shader root labels take a standard or
     * shader material. Each success records pastedItem and refreshes the view that shows the
     * change, while the clipboard value stays set.
     */
    public final void pasteItem(Tree<Object> tree) {
        if(tree == null) return;
        Model model = this.scene.getModel();
        Object selected;
        if((selected = tree.get()) instanceof Model) {
            Model model2 = (Model)selected;
            Object value;
            // instanceof is already false for null, so an empty clipboard falls through to the
            // no-data notice.
            if((value = this.clipboard.getValue()) != null && value instanceof Model) {
                Model child = (Model)value;
                model2.addChild(child);
                this.pastedItem = child;
                this.history.refreshScene();
                return;
            }
            if(value != null && value instanceof Mesh) {
                Mesh mesh = (Mesh)value;
                // The mesh is added at the target model's current LOD level.
                model2.addMesh(model2.getLodLevel(), mesh);
                this.pastedItem = mesh;
                this.history.refreshScene();
                return;
            }
            this.console.getNotifier().show(UiText.noDataInClipboard);
        }
        else if(selected instanceof Mesh) {
            Mesh mesh1 = (Mesh)selected;
            Object value1;
            if((value1 = this.clipboard.getValue()) != null && value1 instanceof Mesh) {
                Mesh childMesh = (Mesh)value1;
                mesh1.addChild(childMesh);
                this.pastedItem = childMesh;
                this.history.refreshScene();
                return;
            }
            this.console.getNotifier().show(UiText.noDataInClipboard);
        }
        else if(selected instanceof String) {
            if(this.treeFilter.isMaterialRoot(tree)) {
                Object value2;
                if((value2 = this.clipboard.getValue()) != null && value2 instanceof MaterialStandard) {
                    model.addMaterial((MaterialStandard)value2);
                    this.pastedItem = value2;
                    this.history.refreshTree();
                    return;
                }
            }
            else if(this.treeFilter.isShaderRoot(tree)) {
                Object value3;
                if((value3 = this.clipboard.getValue()) != null && value3 instanceof MaterialShader) {
                    MaterialShader shader = (MaterialShader)value3;
                    model.assets.materials.addShader(shader);
                    this.pastedItem = shader;
                    this.history.updateShaders2();
                    return;
                }
            }
            // Also reached when a root label matches but the clipboard holds the wrong type, or
            // when the label is neither root.
            this.console.getNotifier().show(UiText.noDataInClipboard);
        }
        else this.console.getNotifier().show(DialogAction.notSupportedDialog);
    }
    public final void clearClipboard() {
        this.clipboard.clearValue();
    }
    /** Called when the viewer's model is rebuilt: the clipboard is emptied. */
    public final void reset() {
        this.clearClipboard();
    }
    /**
     * Private; the post-construct hook attaches the clipboard listener after these fields are set,
     * and pastedItem starts null.
     */
    private ModelTreeActions(AppContext console, ModelViewer scene, ViewerController history, TreeBuilder treeFilter, ObservableValue clipboard) {
        this.console = console;
        this.scene = scene;
        this.history = history;
        this.treeFilter = treeFilter;
        this.clipboard = clipboard;
    }
}
