/*
 * Connects the model tree widget to the loaded model. Activating a node opens its model, mesh,
 * material, texture or shader, and the popup menu's copy, cut, paste, new and delete entries
 * change the model and then update the tree. bindMenus registers the listener and the menu
 * actions, and each action reads the tree's selection at the moment it fires. New items are named
 * through prompt dialogs whose suggested names join a lower-cased type word and a count. Deletions
 * go through a confirm dialog, release resources through runInGl and remove the node from the
 * tree. Tree contents come from the TreeBuilder, rebuilt whole by restoreTreeState or partly by
 * the refresh methods.
 */
package app;

import ixledex.tool.plugin.ui.DialogAction;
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

import java.util.HashSet;

final class ModelTreeListener implements TreeListener<Object> {

	private final AppContext context;
	private final ModelViewer modelHolder;
	private final ViewerPanel treeHolder;
	private final ViewerController selectionHandler;
	private final ModelTreeActions clipboard;
	private final TreeBuilder treeOps;
	
	/**
	 * The tree's popup must be a ModelTreePopup, or the cast here throws.
	 */
	public final void bindMenus() {
		treeHolder.getTree().addTreeListener(this);
		for (ModelTreePopup modelTreeMenu : new ModelTreePopup[]{
			(ModelTreePopup) treeHolder.getTree().getMenuPopup()
		}) {
			// Copy, cut and paste act only on the first selected node, which is null when nothing
			// is selected.
			modelTreeMenu.getCopyMenu().addActionListener(event-> clipboard.copyItem(getSelectedNode()));
			modelTreeMenu.getCutMenu().addActionListener(event-> clipboard.deleteItem(getSelectedNode()));
			modelTreeMenu.getPasteMenu().addActionListener(event-> clipboard.pasteItem(getSelectedNode()));
			modelTreeMenu.getNewMenu().addActionListener(event-> {
				Model root = modelHolder.getModel();
				// The new item depends on the type of the first selected node. With an empty
				// selection this is null and nothing is created.
				Tree<Object> node =getSelectedNode();
				if (node == null) {
					return;
				}
				Object o;
				if ((o=node.get()) instanceof Model) {
					String modelType = Strings.model.getText();
					String meshType = UiText.mesh.getText();
					// choose offers the two type words, and the reply is compared with == against
					// those same String objects, so only the exact instances from the options
					// array match.
					context.getDialogs().choose(choice -> {
						Model model = (Model) o;
						if (choice == modelType) {
							// The suggested name is the lower-cased model word plus the current
							// child count; for a word of "Model" and two children it reads
							// "model2".
							context.getDialogs().prompt(name -> {
								Model childModel = new Model(model.assets);
								childModel.name = name;
								model.addChild(childModel);
								refreshMeshes();
							}, Strings.name, Strings.model.getText().toLowerCase() + model.getNumChilds(), null);
						}
						else if (choice == meshType) {
							context.getDialogs().prompt(name -> {
								Mesh mesh = new Mesh();
								mesh.name = name;
								// The new mesh goes into the model's current LOD level, and its
								// suggested name counts the meshes already in that level.
								model.addMesh(model.getLodLevel(), mesh);
								refreshMeshes();
							}, Strings.name, UiText.mesh.getText().toLowerCase() + model.getMeshes(model.getLodLevel()).size(), null);
						}
					}, UiText.newModelMeshTitle, UiText.newModelMesh, new String[] {modelType, meshType}, modelType);
				}
				else if (o instanceof Mesh) {
					Mesh parentMesh = (Mesh) o;
					// The child mesh is attached under the selected mesh, and its suggested name
					// uses that mesh's current child count.
					context.getDialogs().prompt(name -> {
						Mesh mesh = new Mesh();
						mesh.name = name;
						parentMesh.addChild(mesh);
						refreshMeshes();
					}, Strings.name, UiText.mesh.getText().toLowerCase() + parentMesh.getNumChilds(), null);
				}
				else if (o instanceof String) {
					// category nodes (materials, shaders) are plain strings
					if (treeOps.isMaterialRoot(node)) {
						// The suggested material number is one past the size from
						// Utils.listMaterials(root, true), so a model listing three materials
						// suggests a name ending in 4.
						context.getDialogs().prompt(name -> {
							MaterialStandard material = new MaterialStandard(name);
							root.addMaterial(material);
							refreshMaterials();
						}, UiText.materialName, Strings.material.getText().toLowerCase() + (Utils.listMaterials(root, true).size() + 1), null);
					}
					else if (treeOps.isShaderRoot(node)) {
						MaterialLibrary lib = root.assets.materials;
						// The library size is read before the prompt opens, so the suggested
						// shader name uses the count at that moment.
						int selectedCount = lib.size();
						context.getDialogs().prompt(name -> {
							// The callback given to useShader does nothing, and the shader branch
							// is updated as soon as useShader returns.
							lib.useShader(root.assets, name, mat -> {});
							refreshShaders();
						}, UiText.shaderName, Strings.shader.getText().toLowerCase() + selectedCount, null);
					}
				}
				else {
					// Any other node type shows the not-supported dialog.
					context.getDialogs().show(DialogAction.notSupportedDialog);
				}
			});
			modelTreeMenu.getDeleteMenu().addActionListener(event-> {
				Model root = modelHolder.getModel();
				// The selection is captured before the confirm dialog opens, so the nodes deleted
				// are the ones selected when Delete was chosen.
				Array<Tree<Object>> selection = treeHolder.getTree().getSelection();

				context.getDialogs().confirm(v -> {
					for (Tree<Object> node : selection) {
						Object o;
						if ((o=node.get()) instanceof Model) {
							final Model childModel = (Model)o;
							// The loaded root model, matched with equals, is never removed; a
							// message is shown instead.
							if (((Object) root).equals(childModel)) { // The root model... Don't delete
								context.getDialogs().show(UiText.rootModelCantBeDeleted);
							}
							else {
								// A null result means the model could not be removed, and a
								// message is shown. Otherwise its destroy is queued through
								// runInGl and its node leaves the tree.
								Model removedModel = Utils.removeModel(root, childModel);
								if (removedModel != null) {
									context.runInGl(removedModel::destroy);
									removeTreeNode(node);
								}
								else {
									context.getDialogs().show((Object) UiText.cantRemovex.format(childModel));
								}
							}
						}
						else if (o instanceof Mesh) {
							Mesh mesh = (Mesh) o;
							Mesh removedMesh = Utils.removeMesh(root, mesh);
							if (removedMesh != null) {
								context.runInGl(removedMesh::destroy);
								removeTreeNode(node);
							}
							else {
								context.getDialogs().show((Object) UiText.cantRemovex.format(mesh));
							}		
						}
						else if (o instanceof MaterialStandard) {
							MaterialStandard material = (MaterialStandard) o;
							// A removed material releases its referenced assets before its node is
							// removed; a failed removal leaves both in place and shows a message.
							if (Utils.removeMaterial(root, material)) {
								material.unreferenceAssets();
								removeTreeNode(node);
							}
							else {
								context.getDialogs().show((Object) UiText.cantRemovex.format(material));
							}
						}
						else if (o instanceof MaterialShader) {
							MaterialShader shader = (MaterialShader) o;
							// Shader deletion is handed to ClearModelShadersTask, run on the
							// current module, and the shader view is updated through
							// updateShaders2 when the task reports a valid result.
							new ClearModelShadersTask(root, shader, new ValidCallback() {
								private void onDone() {
									selectionHandler.updateShaders2();
								}
								@Override
								public final void onValid(Object value) {
									selectionHandler.updateShaders2();
								}
							}).run(context.getCurrentModule());
						}
					}
				}, Strings.deleteSelectedItemsQ);
			});
		}
	}

	/**
	 * Same prompt as the Model choice of the New menu: it adds a user-named child model under the
	 * given model.
	 */
	private void promptNewModel(Model model) {
		context.getDialogs().prompt(name -> {
			Model childModel = new Model(model.assets);
			childModel.name = name;
			model.addChild(childModel);
			refreshMeshes();
		}, Strings.name, Strings.model.getText().toLowerCase() + model.getNumChilds(), null);
	}

	/**
	 * Same prompt as the Mesh choice of the New menu: it adds a mesh to the model's current LOD
	 * level.
	 */
	private void promptNewMesh(Model model) {
		context.getDialogs().prompt(name -> {
			Mesh mesh = new Mesh();
			mesh.name = name;
			model.addMesh(model.getLodLevel(), mesh);
			refreshMeshes();
		}, Strings.name, UiText.mesh.getText().toLowerCase() + model.getMeshes(model.getLodLevel()).size(), null);
	}

	private void promptNewChildMesh(Mesh parentMesh) {
		context.getDialogs().prompt(name -> {
			Mesh mesh = new Mesh();
			mesh.name = name;
			parentMesh.addChild(mesh);
			refreshMeshes();
		}, Strings.name, UiText.mesh.getText().toLowerCase() + parentMesh.getNumChilds(), null);
	}

	/**
	 * Material counterpart of the New menu's material-root case, with the same count-plus-one
	 * suggested name.
	 */
	private void promptNewMaterial(Model model) {
		context.getDialogs().prompt(name -> {
			MaterialStandard material = new MaterialStandard(name);
			model.addMaterial(material);
			refreshMaterials();
		}, UiText.materialName, Strings.material.getText().toLowerCase() + (Utils.listMaterials(model, true).size() + 1), null);
	}

	/**
	 * Shader counterpart of the New menu's shader-root case; the suggested name uses the library
	 * size read before the prompt.
	 */
	private void promptNewShader(Model model) {
		MaterialLibrary lib = model.assets.materials;
		int selectedCount = lib.size();
		context.getDialogs().prompt(name -> {
			lib.useShader(model.assets, name, mat -> {});
			refreshShaders();
		}, UiText.shaderName, Strings.shader.getText().toLowerCase() + selectedCount, null);
	}
	
	/**
	 * Replaces the whole tree with a fresh build, expands down to the model root and turns on
	 * expanding to later selections. It also runs on language changes so that labels are rebuilt.
	 */
	public final void restoreTreeState() {
		treeHolder.getTree().set(treeOps.createTree());
		treeHolder.getTree().expandTo(treeOps.getModelRoot());
		treeHolder.getTree().setExpandToSelection(true);
	}
	/**
	 * Each refresh method pushes only the part the TreeBuilder rebuilds, instead of rebuilding the
	 * whole tree.
	 */
	public final void refreshMeshes() {
		treeHolder.getTree().update(treeOps.refreshModel());
	}
	public final void refreshMaterials() {
		treeHolder.getTree().update(treeOps.refreshMaterials());
	}
	public final void refreshModels() {
		treeHolder.getTree().update(treeOps.refreshTextures());
	}
	public final void refreshShaders() {
		treeHolder.getTree().update(treeOps.refreshShaders());
	}
	/**
	 * The node is removed from the builder's root tree, and the result is pushed to the widget.
	 */
	public final void removeTreeNode(Tree<Object> node) {
		treeHolder.getTree().update(treeOps.getTreeRoot().removeNode(node));
	}
	public final void onSelectionChanged() {
		selectionHandler.addItems(treeHolder.getTree().getSelectionElements());
	}
	/**
	 * Returns the first entry of the tree's selection, or null when nothing is selected; the menu
	 * actions have to allow for that null.
	 */
	public final Tree<Object> getSelectedNode() {
		Array<Tree<Object>> sel = treeHolder.getTree().getSelection();
		if (sel.isEmpty()) {
			return null;
		}
		else {
			return sel.get(0);
		}
	}
	public final int getSelectedCount() {
		return treeHolder.getTree().getNumSelected();
	}
	/**
	 * Looks up the tree nodes that hold the given objects and selects them, passing true to
	 * select.
	 */
	public final void selectNodes(Array<Object> nodes) {
		Array<Tree<Object>> indices = treeHolder.getTree().findNodes(nodes);
		treeHolder.getTree().select(indices, true);
	}
	
	/**
	 * Runs on LangChangedEvent and rebuilds the whole tree.
	 */
	@Subscribes(eventType = LangChangedEvent.class)
	public final void onRefreshEvent() {
		restoreTreeState();
	}

	/**
	 * The node's object is sent to the selection handler by type, and the method returns true when
	 * one of the five cases matches. Any other type returns false, and an exception is logged and
	 * also gives false. The type checks run in the order Model, Mesh, IMaterial, Texture and then
	 * MaterialShader, so an object fitting several cases takes the first.
	 */
	public final boolean onNodeAction(Tree<Object> node, Widget tree) {
		try {
			Object o;
			if ((o=node.get()) instanceof Model) {
				Model model = (Model) o;
				selectionHandler.setModel(model);
				return true;
			}
			else if (o instanceof Mesh) {
				Mesh mesh = (Mesh) o;
				selectionHandler.setMesh(mesh);
				return true;
			}
			else if (o instanceof IMaterial) {
				IMaterial material = (IMaterial) o;
				selectionHandler.setMaterial(material);
				return true;
			}
			else if (o instanceof Texture) {
				Texture texture = (Texture) o;
				selectionHandler.setTexture(texture);
				return true;
			}
			else if (o instanceof MaterialShader) {
				Model root = modelHolder.getModel();
				MaterialShader shader = (MaterialShader) o;
				
				Model rootModel = root;
				MaterialShader shader2 = shader;
				// Every material in the model tree whose shader is this shader is gathered; the
				// HashSet holds each material once even if it is reached more than once.
				HashSet<IMaterial> materials = new HashSet<IMaterial>();
				collectMaterials(rootModel, materials, shader2);
				
				HashSet<IMaterial> uses = materials;
				// With several matches the user picks which material previews the shader. The
				// default is the first one the HashSet yields, and that order is not defined.
				if (uses.size() > 1) {
					context.getDialogs().choose(newValue -> {
							IMaterial selectedMat = (IMaterial)newValue;
							new MaterialPreviewCommand(shader, selectedMat, false).applyMaterialPreview(modelHolder);
						}, UiText.selectAMesh, UiText.selectMeshQ, uses.toArray(), uses.iterator().next());
				}
				else {
					// A single match is previewed directly; with no match, a null material is
					// passed to the preview.
					IMaterial material = uses.isEmpty()?null:uses.iterator().next();
					new MaterialPreviewCommand(shader, material, false).applyMaterialPreview(modelHolder);
				}
				return true;
			}
		} catch (Exception eTreeSelected) {
			context.getLogger().logException(Logger.LogMessage.Error, eTreeSelected);
		}
		return false;
	}
	
	// Finds the materials of the model tree that use the given shader
	private static HashSet<IMaterial> findMaterials(Model model, MaterialShader shader) {
		HashSet<IMaterial> materialsOfModel = new HashSet<IMaterial>();
		collectMaterials(model, materialsOfModel, shader);
		return materialsOfModel;
	}
	/**
	 * Walks the model and all its descendants depth-first, adding each material whose surface
	 * shader is the very same object as foundShader; this is an identity test, not equals.
	 */
	private static void collectMaterials(Model model, HashSet<IMaterial> materialsOfModel, MaterialShader foundShader) {
		for (int m=0; m < model.getNumMaterials(); m++) {
			IMaterial material = model.getMaterial(m);
			MaterialShader shader = material.getSurface(null).getShader();
			if (shader == foundShader) {
				materialsOfModel.add(material);
			}
		}
		for (Model child : model.getChilds()) {
			collectMaterials(child, materialsOfModel, foundShader);
		}
	}

	private TreeWidget<Object> getTreeWidget() {
		return treeHolder.getTree();
	}

	private ModelTreeListener(AppContext context, ModelViewer modelHolder, ViewerPanel treeHolder,
			ViewerController selectionHandler, ModelTreeActions clipboard, TreeBuilder treeOps) {
		this.context = context;
		this.modelHolder = modelHolder;
		this.treeHolder = treeHolder;
		this.selectionHandler = selectionHandler;
		this.clipboard = clipboard;
		this.treeOps = treeOps;
	}
}
