/*
 * Connects the model hierarchy tree widget to editing and viewing actions. registerListeners makes
 * this object the tree listener and attaches handlers to the popup's copy, cut, paste, new and
 * delete items. The new and delete handlers read the selected nodes and branch on each node's user
 * object type. They change the loaded model through dialogs and then rebuild only the affected
 * tree section through the TreeBuilder. Selection changes and node actions go to the
 * ViewerController, and a shader node triggers a material preview once the materials that
 * reference that shader have been found.
 */
package app;

import ixledex.viewer.ModelTreeActions;
import ixledex.viewer.ModelViewer;
import ixledex.viewer.UiText;
import ixledex.viewer.ui.ModelTreePopup;
import ixledex.viewer.ui.TreeBuilder;
import ixledex.viewer.ui.ViewerPanel;

import com.ixledex.material.IMaterial;
import com.ixledex.material.MaterialShader;
import com.ixledex.material.MaterialStandard;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.asset.MaterialLibrary;
import com.ixledex.model.util.Utils;
import com.ixledex.texture.Texture;
import com.ixledex.ui.widget.TreeListener;
import com.ixledex.ui.widget.TreeWidget;
import com.ixledex.ui.widget.Widget;
import com.ixledex.util.Array;
import com.ixledex.util.Tree;

import ixledex.tool.plugin.ui.DialogAction;

import java.util.HashSet;

/**
 * Controls the model hierarchy tree view.
 * <p>
 * Wires the tree's context menu (copy, cut, paste, new, delete), forwards selection
 * changes to the viewer controller and handles node actions on models, meshes,
 * materials, shaders and textures.
 *
 * @see ViewerController
 */
final class ModelTreeController implements TreeListener<Object> {

	/**
	 * Supplies the dialogs, the GL thread runner, the logger and the current module that the
	 * handlers below use.
	 */
	private final AppContext context;
	private final ModelViewer modelProvider;
	/**
	 * Source of the model tree widget; every read of the selection and every tree update goes
	 * through it.
	 */
	private final ViewerPanel treeWidgetProvider;
	private final ViewerController treeCallbacks;
	private final ModelTreeActions clipboard;
	/**
	 * Builds the tree contents; its refresh methods return rebuilt sections that are passed to the
	 * widget's update.
	 */
	private final TreeBuilder treeOperations;

	public final void registerListeners () {
		treeWidgetProvider.getModelTree().addTreeListener(this);

		ModelTreePopup popup = (ModelTreePopup)treeWidgetProvider.getModelTree().getMenuPopup();
		// Copy, cut and paste act only on the first selected node, which is null when nothing is
		// selected.
		popup.getCopyMenu().addActionListener(e -> clipboard.copyItem(getSelectedNode()));
		popup.getCutMenu().addActionListener(e -> clipboard.deleteItem(getSelectedNode()));
		popup.getPasteMenu().addActionListener(e -> clipboard.pasteItem(getSelectedNode()));
		// Creates an item under the first selected node. The dialog offered depends on the node's
		// user object type, and nothing happens when no node is selected.
		popup.getNewMenu().addActionListener(e -> {
			// The root model is read before any dialog opens, so material and shader additions
			// target the model that was loaded when the menu was clicked.
			Model root = modelProvider.getModel();
			Tree<Object> selNode = getSelectedNode();
			if (selNode == null) return;
			Object userObject = selNode.get();
			if (userObject instanceof Model) {
				String MODEL_TITLE = Strings.model.getText();
				String MESH_TITLE = UiText.mesh.getText();
				// For a model node the user first picks a child model or a mesh, with the model
				// option preselected. The chosen string is compared by reference with the two
				// titles built just above.
				context.getDialogs().choose(selected -> {
					Model parent = (Model)userObject;
					if (selected == MODEL_TITLE) {
						// The suggested name is the lowercased model label followed by the
						// parent's child count, so a parent with two children proposes that label
						// plus 2.
						context.getDialogs().prompt(name -> {
							Model child = new Model(parent.assets);
							child.name = name;
							parent.addChild(child);
							refreshNodes();
						}, Strings.name, Strings.model.getText().toLowerCase() + parent.getNumChilds(), null);
					} else if (selected == MESH_TITLE) {
						context.getDialogs().prompt(name -> {
							Mesh child = new Mesh();
							child.name = name;
							// The new mesh goes into the parent's current LOD level, and its
							// suggested name counts only the meshes of that level.
							parent.addMesh(parent.getLodLevel(), child);
							refreshNodes();
						}, Strings.name, UiText.mesh.getText().toLowerCase() + parent.getMeshes(parent.getLodLevel()).size(), null);
					}
				}, UiText.newModelMeshTitle, UiText.newModelMesh, new String[]{MODEL_TITLE, MESH_TITLE}, MODEL_TITLE);
			} else if (userObject instanceof Mesh) {
				Mesh parent = (Mesh)userObject;
				context.getDialogs().prompt(name -> {
					Mesh mesh = new Mesh();
					mesh.name = name;
					parent.addChild(mesh);
					refreshNodes();
				}, Strings.name, UiText.mesh.getText().toLowerCase() + parent.getNumChilds(), null);
			} else if (userObject instanceof String) {
				// String user objects are section headers. Only the material and shader roots
				// support New; other headers do nothing.
				if (treeOperations.isMaterialRoot(selNode)) {
					Model model = root;
					// The suggested material name counts what Utils.listMaterials returns and adds
					// one, so three listed materials suggest the label plus 4. After the add, only
					// the section from refreshMaterials is rebuilt.
					context.getDialogs().prompt(name -> {
						model.addMaterial(new MaterialStandard(name));
						refreshMeshes();
					}, UiText.materialName, Strings.material.getText().toLowerCase() + (Utils.listMaterials(model, true).size() + 1), null);
				} else if (treeOperations.isShaderRoot(selNode)) {
					Model model = root;
					MaterialLibrary library = root.assets.materials;
					// The library size is read before the prompt opens, so the suggested shader
					// name uses the count at click time.
					int num = library.size();
					context.getDialogs().prompt(name -> {
						// The shader callback does nothing; the tree update runs right after
						// useShader returns and passes the section built by refreshShaders.
						library.useShader(model.assets, name, shader -> {
						});
						refreshModels();
					}, UiText.shaderName, Strings.shader.getText().toLowerCase() + num, null);
				}
			} else {
				// Any other node type gets the not-supported message.
				context.getDialogs().showMessage(DialogAction.notSupportedDialog);
			}
		});
		popup.getDeleteMenu().addActionListener(
			e -> {
				// The model and the full selection are captured now. The confirmation callback
				// then walks every captured node.
				Model model = modelProvider.getModel();
				Array<Tree<Object>> selectedNodes = this.treeWidgetProvider.getModelTree().getSelection();
				{
					context.getDialogs().confirm(new ValidCallback<Void>() {
						public final void onValid (Void value) {
							for (Tree<Object> node: selectedNodes) {
								Object data = node.get();
								// The root model is skipped with a message and the loop continues
								// with the rest of the selection. Nodes of types not tested here
								// are skipped silently.
								if (data instanceof Model) {
									Model rem = (Model)data;
									if (model.equals(rem)) {
										context.getDialogs().showMessage(UiText.rootModelCantBeDeleted);
										continue;
									}
									// A non-null result means the model was detached. Its
									// resources are destroyed on the GL thread and its node is
									// removed; a null result shows a cannot-remove message naming
									// it.
									Model result = Utils.removeModel(model, rem);
									if (result != null) {
										context.runOnGLThread(result::destroy);
										removeNode(node);
									} else context.getDialogs().showMessage((Object)UiText.cantRemovex.format(rem));
								} else if (data instanceof Mesh) {
									Mesh fe = (Mesh)data;
									Mesh result = Utils.removeMesh(model, fe);
									if (result != null) {
										context.runOnGLThread(result::destroy);
										removeNode(node);
									} else {
										context.getDialogs().showMessage((Object)UiText.cantRemovex.format(fe));
									}
								} else if (data instanceof MaterialStandard) {
									MaterialStandard fe = (MaterialStandard)data;
									// Only when removal succeeds are the material's assets
									// unreferenced and its node dropped.
									boolean result = Utils.removeMaterial(model, fe);
									if (!result) {
										context.getDialogs().showMessage((Object)UiText.cantRemovex.format(fe));
									} else {
										fe.unreferenceAssets();
										removeNode(node);
									}
								} else if (data instanceof MaterialShader) {
									// Shader nodes are not removed here. A ClearModelShadersTask
									// runs in the current module, and the shader list is refreshed
									// through updateShaders2 when the task reports valid.
									MaterialShader shader = (MaterialShader)data;
									new ClearModelShadersTask(model, shader, new ValidCallback<Boolean>() {
										@Override
										public void onValid (Boolean data) {
											treeCallbacks.updateShaders2();
										}

										private void reload () {
											treeCallbacks.updateShaders2();
										}
									}).run(context.getCurrentModule());
								}
							}
						}
					}, Strings.deleteSelectedItemsQ);
				}
			}
		);
	}

	/**
	 * Prompts for a name and adds a child model to the given model.
	 *
	 * @param model parent model
	 */
	private void addChildModel (Model model) {
		// Same flow as the popup's model branch: the child shares the parent's assets, and only
		// the section from refreshModel is rebuilt.
		context.getDialogs().prompt(name -> {
			Model child = new Model(model.assets);
			child.name = name;
			model.addChild(child);
			refreshNodes();
		}, Strings.name, Strings.model.getText().toLowerCase() + model.getNumChilds(), null);
	}

	/**
	 * Prompts for a name and adds a new mesh to the given model.
	 *
	 * @param model target model
	 */
	private void addMeshToModel (Model model) {
		// The mesh is added to the model's current LOD level, and the suggested name counts the
		// meshes already in that level.
		context.getDialogs().prompt(name -> {
			Mesh mesh = new Mesh();
			mesh.name = name;
			model.addMesh(model.getLodLevel(), mesh);
			refreshNodes();
		}, Strings.name, UiText.mesh.getText().toLowerCase() + model.getMeshes(model.getLodLevel()).size(), null);
	}

	/**
	 * Prompts for a name and adds a child mesh to the given parent mesh.
	 *
	 * @param mesh parent mesh
	 */
	private void addChildMesh (Mesh mesh) {
		context.getDialogs().prompt(name -> {
			Mesh child = new Mesh();
			child.name = name;
			mesh.addChild(child);
			refreshNodes();
		}, Strings.name, UiText.mesh.getText().toLowerCase() + mesh.getNumChilds(), null);
	}

	/**
	 * Prompts for a name and adds a material to the given model.
	 *
	 * @param model target model
	 */
	private void addMaterialToModel (final Model model) {
		// The suggested name is the lowercased material label plus the listed material count plus
		// one.
		context.getDialogs().prompt(name -> {
			model.addMaterial(new MaterialStandard(name));
			refreshMeshes();
		}, UiText.materialName, Strings.material.getText().toLowerCase() + (Utils.listMaterials(model, true).size() + 1), null);
	}

	/**
	 * Prompts for a name and adds a shader to the model's material library.
	 *
	 * @param model target model
	 */
	private void addShaderToModel (final Model model) {
		MaterialLibrary library = model.assets.materials;
		// The count is taken before prompting, so it reflects the library at call time.
		int num = library.size();
		context.getDialogs().prompt(name -> {
			library.useShader(model.assets, name, shader -> {
			});
			refreshModels();
		}, UiText.shaderName, Strings.shader.getText().toLowerCase() + num, null);
	}

	public final void expandToSelection () {
		// Replaces the whole tree with a freshly created one, unlike the refresh methods, which
		// pass a single rebuilt section to update. It then expands down to the model root and
		// turns on the widget's expand-to-selection setting.
		this.treeWidgetProvider.getModelTree().set(treeOperations.createTree());
		this.treeWidgetProvider.getModelTree().expandTo(treeOperations.getModelRoot());
		this.treeWidgetProvider.getModelTree().setExpandToSelection(true);
	}

	/** Updates the tree with the models node. */
	public final void refreshNodes () {
		this.treeWidgetProvider.getModelTree().update(treeOperations.refreshModel());
	}

	/** Updates the tree with the materials node. */
	public final void refreshMeshes () {
		this.treeWidgetProvider.getModelTree().update(treeOperations.refreshMaterials());
	}

	/** Updates the tree with the textures node. */
	public final void refreshShaders () {
		this.treeWidgetProvider.getModelTree().update(treeOperations.refreshTextures());
	}

	/** Updates the tree with the shaders node. */
	public final void refreshModels () {
		this.treeWidgetProvider.getModelTree().update(treeOperations.refreshShaders());
	}

	public final void removeNode (Tree<Object> tree) {
		// The node is removed from the builder's root first, and the value that call returns is
		// handed to the widget, so the builder's tree and the widget change together.
		this.treeWidgetProvider.getModelTree().update(treeOperations.getTreeRoot().removeNode(tree));
	}

	/**
	 * Handles tree selection changes: forwards the selected elements to the
	 * viewer controller.
	 */
	@Override
	public final void onSelectionChanged () {
		// Passes every selected element, not just the first, so a multi-selection reaches the
		// viewer controller.
		treeCallbacks.addItems(this.treeWidgetProvider.getModelTree().getSelectionElements());
	}

	/**
	 * Returns the first node of the widget's selection, or null when it is empty. Copy, cut, paste
	 * and new use this single node, while delete reads the whole selection.
	 */
	public final Tree<Object> getSelectedNode () {
		Array<Tree<Object>> selection = this.treeWidgetProvider.getModelTree().getSelection();
		if (selection.isEmpty()) return null;
		return selection.get(0);
	}

	public final int getSelectionCount () {
		return this.treeWidgetProvider.getModelTree().getNumSelected();
	}

	/**
	 * Selects the tree nodes whose userObject is in the given list.
	 *
	 * @param items objects to select
	 */
	public final void selectNodes (Array<Object> items) {
		Array<Tree<Object>> nodes = this.treeWidgetProvider.getModelTree().findNodes(items);
		this.treeWidgetProvider.getModelTree().select(nodes, true);
	}

	/**
	 * On a language change the tree is recreated through createTree rather than refreshed section
	 * by section.
	 */
	@Subscribes(eventType = LangChangedEvent.class)
	public final void onTreeRefresh () {
		expandToSelection();
	}

	/**
	 * Handles node actions: forwards models, meshes, materials and textures to the
	 * viewer controller; for a shader, applies it to the material using it, asking
	 * which one when several materials use it.
	 *
	 * @param node selected node
	 */
	@Override
	public final boolean onNodeAction (Tree<Object> node, Widget w) {
		// ret stays false for a user object that matches no branch and for any exception, which is
		// logged instead of thrown.
		boolean ret = false;
		try {
			Object userObject = node.get();
			if (userObject instanceof Model) {
				Model model = (Model)userObject;
				treeCallbacks.setModel(model);
				ret = true;
			} else if (userObject instanceof Mesh) {
				Mesh mesh = (Mesh)userObject;
				treeCallbacks.setMesh(mesh);
				ret = true;
			} else if (userObject instanceof IMaterial) {
				IMaterial mat = (IMaterial)userObject;
				treeCallbacks.setMaterial(mat);
				ret = true;
			} else if (userObject instanceof Texture) {
				Texture tex = (Texture)userObject;
				treeCallbacks.setTexture(tex);
				ret = true;
			} else if (userObject instanceof MaterialShader) {
				Model root = this.modelProvider.getModel();
				MaterialShader shader = (MaterialShader)userObject;
				HashSet<IMaterial> all = findMaterialsUsing(root, shader);
				// With several materials using the shader, the user picks one, and the first in
				// set iteration order is preselected. With exactly one it is used directly, and
				// with none the preview gets a null material.
				if (all.size() > 1) {
					context.getDialogs().choose(selected -> {
						IMaterial selectedMaterial = (IMaterial)selected;
						new MaterialPreviewCommand(shader, selectedMaterial, false).applyMaterialPreview(modelProvider);
					}, UiText.selectAMesh, UiText.selectMeshQ, all.toArray(), all.iterator().next());
				} else {
					IMaterial selectedMaterial = all.isEmpty() ? null : all.iterator().next();
					new MaterialPreviewCommand(shader, selectedMaterial, false).applyMaterialPreview(modelProvider);
				}
				ret = true;
			}
			return ret;
		} catch (Exception e) {
			context.getLogger().logException(Logger.LogMessage.Error, e);
		}
		return ret;
	}

	/**
	 * Walks the whole hierarchy below the given model; the set keeps each material only once.
	 */
	private static HashSet<IMaterial> findMaterialsUsing (Model model, MaterialShader shader) {
		HashSet<IMaterial> all = new HashSet<>();
		collectMaterials(model, all, shader);
		return all;
	}

	private static void collectMaterials (Model node, HashSet<IMaterial> out, MaterialShader shader) {
		for (int i = 0; i < node.getNumMaterials(); i++) {
			MaterialStandard mat = node.getMaterial(i);
			// Matches by identity against the shader that the material's surface returns for a
			// null argument.
			if (mat.getSurface(null).getShader() == shader) out.add(mat);
		}
		for (Model child: node.getChilds())
			collectMaterials(child, out, shader);
	}

	private TreeWidget<Object> getTreeWidget () {
		return this.treeWidgetProvider.getModelTree();
	}

	private ModelTreeController (AppContext context, ModelViewer modelProvider,
								 ViewerPanel treeWidgetProvider, ViewerController treeCallbacks, ModelTreeActions clipboard, TreeBuilder treeOperations) {
		this.context = context;
		this.modelProvider = modelProvider;
		this.treeWidgetProvider = treeWidgetProvider;
		this.treeCallbacks = treeCallbacks;
		this.clipboard = clipboard;
		this.treeOperations = treeOperations;
	}
}
