/*
 * Builds the right-click menu for the assets tree from the one selected node. A selected asset
 * object (model, motion, texture, material, material graph, scene node, or a named spline, anim
 * graph or retarget info) goes to its own sub-popup. That sub-popup is set up with the asset and
 * set as the UI popup in place of this one. A selected String node, which is a category root or a
 * folder under one, instead gets a menu built from shared Add, Import, Delete, Rename, Clean and
 * Browse items. Their listeners reread the tree selection when clicked and call the editor history
 * or the project panels. attachPanel must run before showPopup or any click, since both read the
 * stored panel.
 */
package ixledex.editor.ui.screen.asset;

import app.ProjectPanels;
import app.RetargetInfo;
import app.AppContext;
import app.Strings;
import app.Bound;
import app.Service;
import app.PathTree;
import app.MaterialAsset2;
import app.MaterialPlatformAsset;
import app.ModelAsset2;
import app.BaseMotionAsset;
import app.TextureAsset;
import app.NamedValue;
import app.SceneNode;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.EditorText;
import ixledex.editor.ui.screen.asset.popup.AnimGraphPopup;
import ixledex.editor.ui.screen.asset.popup.GameObjectBankPopup;
import ixledex.editor.ui.screen.asset.popup.MaterialGraphPopup;
import ixledex.editor.ui.screen.asset.popup.MaterialPopup;
import ixledex.editor.ui.screen.asset.popup.ModelPopup;
import ixledex.editor.ui.screen.asset.popup.MotionPopup;
import ixledex.editor.ui.screen.asset.popup.RetargetInfoPopup;
import ixledex.editor.ui.screen.asset.popup.SplinePopup;
import ixledex.editor.ui.screen.asset.popup.TexturePopup;
import ixledex.tool.plugin.ui.DialogAction;
import ixledex.viewer.UiText;

import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.math.Point;
import com.ixledex.spline.Spline;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.MenuPopup;
import com.ixledex.util.Array;
import com.ixledex.util.Tree;

@Service
public class AssetsPopup extends MenuPopup {
	/**
	 * popupManager is used only to reach the HUD for the not-supported dialog; browser receives
	 * every Browse filter.
	 */
	@Bound private AppContext popupManager;
	@Bound private BonzaiEditor editor;
	@Bound private ProjectPanels browser;
	/**
	 * Set by attachPanel, not injected; showPopup and every menu listener dereference it, so it
	 * must be set before either runs.
	 */
	private AssetsPanel assetsPanel;

	/**
	 * One sub-popup per asset kind is kept and reused: each show re-inits it with the selected
	 * asset instead of creating a new popup.
	 */
	private final ModelPopup modelPopup = new ModelPopup();
	private final MotionPopup motionPopup = new MotionPopup();
	private final TexturePopup texturePopup = new TexturePopup();
	private final AnimGraphPopup animGraphPopup = new AnimGraphPopup();
	private final MaterialPopup materialPopup = new MaterialPopup();
	private final MaterialGraphPopup materialGraphPopup = new MaterialGraphPopup();
	private final SplinePopup splinePopup = new SplinePopup();
	private final GameObjectBankPopup gameObjectBankPopup = new GameObjectBankPopup();
	private final RetargetInfoPopup retargetInfoPopup = new RetargetInfoPopup();
	/**
	 * Shared items; the same objects are added again on each show after removeAll, so their
	 * listeners are registered only once, in the initializer below.
	 */
	private final Menu addMenu = new Menu();
	private final Menu importMenu = new Menu();
	private final Menu deleteMenu = new Menu();
	private final Menu renameMenu = new Menu();
	private final Menu cleanMenu = new Menu();
	private final Menu browseMenu = new Menu();

	{
		// Labels are set once at construction, before any show adds these items.
		addMenu.setTextObject(Strings.add);
		importMenu.setTextObject(Strings.import_);
		deleteMenu.setTextObject(Strings.delete);
		renameMenu.setTextObject(UiText.rename);
		cleanMenu.setTextObject(EditorText.cleanTextureUnreferenced);
		browseMenu.setTextObject(Strings.browse);
	}

	final void attachPanel(AssetsPanel panel) {
		assetsPanel = panel;
		// Sub-popups are primed with the editor and no asset; showPopup re-inits them with the
		// real asset each time, so editor must already be injected when this runs.
		modelPopup.init(editor, null);
		motionPopup.init(editor, null);
		texturePopup.init(editor, null);
		animGraphPopup.init(editor, null);
		splinePopup.init(editor, null);
		gameObjectBankPopup.init(editor, null);
		retargetInfoPopup.init(editor, null);
	}

	@Override
	public boolean showPopup(UI ui, Point mouse) {
		boolean valid = true;

		{
			Array<Tree<Object>> selections = assetsPanel.assetsTree.getSelection();

			// Do not create a context menu when the tree has focus but no valid selection
			if (selections.size() != 1) {
				// No selection or several selected nodes give no menu at all, yet true is still
				// returned.
				return true;
			}

			Tree tree = selections.get(0);

			if (tree == null) {
				// A null entry in the selection is handled like no selection.
				return true;
			}

			Object obj = tree.get();

			// Items from the previous show are dropped first, because this instance and its menu
			// items are reused.
			removeAll();

			if (obj != null) {
				// For asset objects this popup delegates: the sub-popup is filled for the asset,
				// shown at the mouse and then made the active UI popup.
				if (obj instanceof ModelAsset2) {
					ModelAsset2 model = (ModelAsset2) obj;

					modelPopup.init(editor, model);
					modelPopup.showPopup(ui, mouse);
					ui.setPopup(modelPopup);
				}
				else if (obj instanceof BaseMotionAsset) {
					BaseMotionAsset motion = (BaseMotionAsset) obj;

					motionPopup.init(editor, motion);
					motionPopup.showPopup(ui, mouse);
					ui.setPopup(motionPopup);
				}
				else if (obj instanceof TextureAsset) {
					TextureAsset texture = (TextureAsset) obj;

					texturePopup.init(editor, texture);
					texturePopup.showPopup(ui, mouse);
					ui.setPopup(texturePopup);
				}
				else if (obj instanceof MaterialPlatformAsset) {
					MaterialPlatformAsset material = (MaterialPlatformAsset) obj;

					materialPopup.init(editor, material);
					materialPopup.showPopup(ui, mouse);
					ui.setPopup(materialPopup);
				}
				else if (obj instanceof MaterialAsset2) {
					MaterialAsset2 materialGraph = (MaterialAsset2) obj;

					materialGraphPopup.init(editor, materialGraph);
					materialGraphPopup.showPopup(ui, mouse);
					ui.setPopup(materialGraphPopup);
				}
				else if (obj instanceof SceneNode) {
					SceneNode bank = (SceneNode) obj;

					gameObjectBankPopup.init(editor, bank);
					gameObjectBankPopup.showPopup(ui, mouse);
					ui.setPopup(gameObjectBankPopup);
				}
				else if (obj instanceof NamedValue) {
					// Splines, anim graphs and retarget infos arrive wrapped with a name; dispatch
					// goes by the wrapped value, and a value of any other type gets no sub-popup.
					NamedValue<?> named = (NamedValue<?>) obj;
					Object sub = named.value;

					if (sub instanceof Spline) {
						Spline spline = (Spline) sub;

						splinePopup.init(editor, spline);
						splinePopup.showPopup(ui, mouse);
						ui.setPopup(splinePopup);
					}
					else if (sub instanceof AnimGraph) {
						// Unlike spline and retarget info, the anim graph popup gets the whole
						// named wrapper, so it keeps the name along with the graph; the instanceof
						// test on the value backs this unchecked cast.
						NamedValue<AnimGraph> namedAnimGraph = (NamedValue<AnimGraph>) obj;

						animGraphPopup.init(editor, namedAnimGraph);
						animGraphPopup.showPopup(ui, mouse);
						ui.setPopup(animGraphPopup);
					}
					else if (sub instanceof RetargetInfo) {
						RetargetInfo retargetInfo = (RetargetInfo) sub;

						retargetInfoPopup.init(editor, retargetInfo);
						retargetInfoPopup.showPopup(ui, mouse);
						ui.setPopup(retargetInfoPopup);
					}
				}
				else if (obj instanceof String) {
					if (assetsPanel.getNodes().isTextureNode(tree)) {
						add(browseMenu);
						addSeparator();
						add(importMenu);
						addSeparator();
						add(cleanMenu);
					}
					else if (assetsPanel.getNodes().isModelNode(tree)) {
						add(browseMenu);
						addSeparator();
						add(importMenu);
					}
					else if (assetsPanel.getNodes().isMotionNode(tree)) {
						add(browseMenu);
						addSeparator();
						add(importMenu);
						add(addMenu);
					}
					else if (assetsPanel.getNodes().isSplineNode(tree)) {
						add(addMenu);
						add(importMenu);
					}
					else if (assetsPanel.getNodes().isGameObjectNode(tree)) {
						add(addMenu);
						addSeparator();
						add(browseMenu);
					}
					else if (assetsPanel.getNodes().isRetargetNode(tree)) {
						add(addMenu);
					}
					else if (assetsPanel.getNodes().isAnimGraphNode(tree)) {
						add(addMenu);
						add(importMenu);
						addSeparator();
						add(browseMenu);
					}
					else if (assetsPanel.getNodes().isMaterialGraphNode(tree)) {
						add(addMenu);
						add(importMenu);
						addSeparator();
						add(browseMenu);
					}
					else if (assetsPanel.getNodes().isMaterialNode(tree)) {
						add(addMenu);
						add(importMenu);
						addSeparator();
						add(browseMenu);
					}
					else {
						// Only folders under the model or motion root offer Rename and Delete,
						// which act on that directory.
						if (findModelOrMotionPath(tree) != null) {
							add(browseMenu);
							addSeparator();
							add(importMenu);
							add(renameMenu);
							add(deleteMenu);
						}
						else {
							String path = null;

							// Texture subfolders get Browse and Import but not Clean, which is
							// offered only on the texture root.
							if (findTexturePath(tree) != null) {
								add(browseMenu);
								addSeparator();
								add(importMenu);
							}
							else {
								// Any other folder below one of the seven roots gets Browse alone;
								// a node under no root leaves the menu empty.
								if ((path = findAnyAssetPath(tree)) != null) {
									add(browseMenu);
								}
							}
						}
					}
				}
			}
		}

		// Reached on every path past the selection checks, including after a sub-popup was shown,
		// when this menu has just been emptied; valid is never changed, so true is returned.
		super.showPopup(ui, mouse);
		return valid;
	}

	/**
	 * Each finder asks PathTree for tree's path relative to one category root; every caller reads
	 * a null result as the node not lying under that root.
	 */
	private String findModelPath(Tree<Object> tree) {
		return PathTree.getPathString(tree, assetsPanel.getNodes().modelNode());
	}

	private String findMotionPath(Tree<Object> tree) {
		return PathTree.getPathString(tree, assetsPanel.getNodes().motionNode());
	}

	private String findAnimGraphPath(Tree<Object> tree) {
		return PathTree.getPathString(tree, assetsPanel.getNodes().animGraphNode());
	}

	private String findMaterialGraphPath(Tree<Object> tree) {
		return PathTree.getPathString(tree, assetsPanel.getNodes().materialGraphNode());
	}

	private String findMaterialPath(Tree<Object> tree) {
		return PathTree.getPathString(tree, assetsPanel.getNodes().materialNode());
	}

	private String findTexturePath(Tree<Object> tree) {
		return PathTree.getPathString(tree, assetsPanel.getNodes().textureNode());
	}

	private String findGameObjectPath(Tree<Object> tree) {
		return PathTree.getPathString(tree, assetsPanel.getNodes().gameObjectNode());
	}

	private String findModelOrMotionPath(Tree<Object> tree) {
		// Model takes precedence: the motion root is asked only when the model lookup returned
		// null.
		String ret = findModelPath(tree);

		if (ret == null) {
			ret = findMotionPath(tree);
		}

		return ret;
	}

	private String findAnyAssetPath(Tree<Object> tree) {
		// Roots are tried in a fixed order (model, motion, anim graph, material graph, material,
		// texture, game object), and the first non-null path is returned, or null when the node is
		// under none of them.
		String ret = findModelPath(tree);

		if (ret == null) {
			ret = findMotionPath(tree);
		}

		if (ret == null) {
			ret = findAnimGraphPath(tree);
		}

		if (ret == null) {
			ret = findMaterialGraphPath(tree);
		}

		if (ret == null) {
			ret = findMaterialPath(tree);
		}

		if (ret == null) {
			ret = findTexturePath(tree);
		}

		if (ret == null) {
			ret = findGameObjectPath(tree);
		}

		return ret;
	}

	// Check if the selection refers to model or to motion
	private boolean isModelPath(Tree<Object> tree) {
		// True only under the model root; a node under the motion root yields false, which delete
		// and rename pass on as their flag.
		return findModelPath(tree) != null;
	}

	{
		// Add acts on every selected folder by its category root, and each branch starts a create
		// or select action in the editor history. A String node matching no root shows the
		// not-supported dialog, while non-String selections are skipped silently.
		addMenu.addActionListener(event -> {
			Array<Tree<Object>> selections = assetsPanel.assetsTree.getSelection();

			for (Tree tree : selections) {
				Object obj = tree.get();

				if (obj instanceof String) {
					if (assetsPanel.getNodes().isMotionNode(tree)) {
						editor.getHistory().showMotionRetarget(null);
					}
					else if (assetsPanel.getNodes().isSplineNode(tree)) {
						editor.getHistory().newSpline(new Spline());
					}
					else if (assetsPanel.getNodes().isGameObjectNode(tree)) {
						editor.getHistory().newGameObject();
					}
					else if (assetsPanel.getNodes().isRetargetNode(tree)) {
						editor.getHistory().selectRetargetInfo(null);
					}
					else if (assetsPanel.getNodes().isAnimGraphNode(tree)) {
						editor.getHistory().newAnimGraph();
					}
					else if (assetsPanel.getNodes().isMaterialGraphNode(tree)) {
						editor.getHistory().newMaterialGraph();
					}
					else if (assetsPanel.getNodes().isMaterialNode(tree)) {
						editor.getHistory().newMaterial(null, null, null);
					}
					else {
						popupManager.getHud().showDialog(DialogAction.notSupportedDialog);
					}
				}
			}
		});

		importMenu.addActionListener(event -> {
			Array<Tree<Object>> selections = assetsPanel.assetsTree.getSelection();

			for (Tree tree : selections) {
				Object obj = tree.get();

				if (obj instanceof String) {
					// Both paths are computed up front; the model-or-motion test comes first, so a
					// folder for which both were non-null would import as a model.
					String modelPath = findModelOrMotionPath(tree);
					String texturePath = findTexturePath(tree);

					if (assetsPanel.getNodes().isModelNode(tree)
						|| assetsPanel.getNodes().isMotionNode(tree)
						|| modelPath != null) {

						editor.getHistory().loadModelFromPath(modelPath);
					}
					else if (assetsPanel.getNodes().isTextureNode(tree) || texturePath != null) {
						editor.getHistory().importTextureFromPath(texturePath);
					}
					else if (assetsPanel.getNodes().isSplineNode(tree)) {
						editor.getHistory().importSplines();
					}
					else if (assetsPanel.getNodes().isAnimGraphNode(tree)) {
						editor.getHistory().importAnimGraphs();
					}
					else if (assetsPanel.getNodes().isMaterialGraphNode(tree)) {
						editor.getHistory().importMaterialGraphs();
					}
				}
				else {
					// Unlike Add, a non-String selection here shows the not-supported dialog, and
					// a String folder matching no branch does nothing.
					popupManager.getHud().showDialog(DialogAction.notSupportedDialog);
				}
			}
		});

		deleteMenu.addActionListener(event -> {
			Array<Tree<Object>> selections = assetsPanel.assetsTree.getSelection();

			for (Tree tree : selections) {
				Object obj = tree.get();

				if (obj instanceof String) {
					String path = null;

					path = findModelOrMotionPath(tree);

					if (path != null) {
						// The flag tells removeDirectory whether the path came from the model root
						// (true) or the motion root (false).
						editor.getHistory().removeDirectory(path, isModelPath(tree));
					}
				}
				else {
					popupManager.getHud().showDialog(DialogAction.notSupportedDialog);
				}
			}
		});

		renameMenu.addActionListener(event -> {
			Array<Tree<Object>> selections = assetsPanel.assetsTree.getSelection();

			for (Tree tree : selections) {
				Object obj = tree.get();

				if (obj instanceof String) {
					String path = null;

					path = findModelOrMotionPath(tree);

					if (path != null) {
						// Same model-versus-motion flag as delete; selections under neither root
						// are skipped without a message.
						editor.getHistory().renameDirectory(path, isModelPath(tree));
					}
				}
			}
		});

		cleanMenu.addActionListener(event -> {
			Array<Tree<Object>> selections = assetsPanel.assetsTree.getSelection();

			for (Tree tree : selections) {
				Object obj = tree.get();

				if (obj instanceof String) {

					// Only the texture root itself triggers removeAllTextures; any other String
					// node shows the not-supported dialog.
					if (assetsPanel.getNodes().isTextureNode(tree)) {
						editor.getHistory().removeAllTextures();
					}
					else {
						popupManager.getHud().showDialog(DialogAction.notSupportedDialog);
					}
				}
			}
		});

		browseMenu.addActionListener(event -> {
			Array<Tree<Object>> selections = assetsPanel.assetsTree.getSelection();

			for (Tree tree : selections) {
				Object obj = tree.get();

				if (obj instanceof String) {

					// A category root is browsed with a null filter, covering the whole category.
					if (assetsPanel.getNodes().isModelNode(tree)) {
						browser.filterModels(null);
					}
					else if (assetsPanel.getNodes().isMotionNode(tree)) {
						browser.filterMotions(null);
					}
					else if (assetsPanel.getNodes().isAnimGraphNode(tree)) {
						browser.filterAnimGraphs(null);
					}
					else if (assetsPanel.getNodes().isMaterialGraphNode(tree)) {
						browser.filterMaterialGraphs(null);
					}
					else if (assetsPanel.getNodes().isMaterialNode(tree)) {
						browser.filterMaterials(null);
					}
					else if (assetsPanel.getNodes().isTextureNode(tree)) {
						browser.filterTextures(null);
					}
					else if (assetsPanel.getNodes().isGameObjectNode(tree)) {
						browser.filterGameObjects(null);
					}
					else {
						// For nested folders all seven paths are computed, and the first non-null
						// one picks the browser filter, in the same order findAnyAssetPath uses.
						// For example, a folder under the texture root gives null for the first
						// five and filters textures by its own path.
						String modelPath = findModelPath(tree);
						String motionPath = findMotionPath(tree);
						String animgraphPath = findAnimGraphPath(tree);
						String materialGraphPath = findMaterialGraphPath(tree);
						String materialPath = findMaterialPath(tree);
						String texturePath = findTexturePath(tree);
						String gameobjectPath = findGameObjectPath(tree);

						if (modelPath != null) {
							browser.filterModels(modelPath);
						}
						else if (motionPath != null) {
							browser.filterMotions(motionPath);
						}
						else if (animgraphPath != null) {
							browser.filterAnimGraphs(animgraphPath);
						}
						else if (materialGraphPath != null) {
							browser.filterMaterialGraphs(materialGraphPath);
						}
						else if (materialPath != null) {
							browser.filterMaterials(materialPath);
						}
						else if (texturePath != null) {
							browser.filterTextures(texturePath);
						}
						else if (gameobjectPath != null) {
							browser.filterGameObjects(gameobjectPath);
						}
						else {
							popupManager.getHud().showDialog(DialogAction.notSupportedDialog);
						}
					}
				}
			}
		});
	}
}
