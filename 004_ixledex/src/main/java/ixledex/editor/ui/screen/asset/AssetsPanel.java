/*
 * Shows the project's assets in a tree widget backed by an AssetTree model and keeps it in step
 * with editor events. widgetAutoInit binds the widgets, tooltip and popups, and init then builds
 * the model, wires the popups and registers listeners, so widgetAutoInit must run first. Asset
 * change callbacks ask the model for one rebuilt branch and push it into the widget, falling back
 * to a full rebuild when the widget rejects it. Node actions open or inspect the asset, and
 * selection changes pick a single-asset inspector or hand scene nodes to the editor overlay.
 */
package ixledex.editor.ui.screen.asset;

import app.AppContext;
import app.Bound;
import app.BaseMotionAsset;
import app.AssetChangeListener.ChangeType;
import app.LangListener;
import app.MaterialAsset2;
import app.MaterialPlatformAsset;
import app.ModelAsset2;
import app.NamedPath;
import app.NamedValue;
import app.ProjectPanels;
import app.RetargetInfo;
import app.SceneNode;
import app.Service;
import app.TextureAsset;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.EditorEventDispatcher.ProjectState;
import ixledex.editor.EditorEventDispatcher.ProjectStateListener;
import ixledex.editor.EditorEventDispatcher.UpdateListener;
import ixledex.editor.ui.screen.asset.browser.PreviewItemTooltip;
import ixledex.editor.ui.screen.editor.EditorScreen;

import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.shader.Shader;
import com.ixledex.spline.Spline;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TreeDataProvider;
import com.ixledex.ui.widget.TreeListener;
import com.ixledex.ui.widget.TreeWidget;
import com.ixledex.ui.widget.Widget;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;
import com.ixledex.util.Tree;

@Service
@WidgetXml ("/ixledex/editor/ui/screen/asset/assets-panel.ui.xml")
public class AssetsPanel extends Panel 
implements LangListener, UpdateListener, ProjectStateListener,
			IDestroyable, TreeDataProvider<Object>, TreeListener<Object> {
	@Bound private AppContext project;
	@Bound private BonzaiEditor editor;
	@Bound private ProjectPanels assetOpener;
	@Bound private EditorScreen editorScreen;
	
	// Created in init and null until then, so no update or select method may run before init.
	private AssetTree treeModel;
	@BindToName ("assets-tree")
	TreeWidget<Object> assetsTree;
	
	private PreviewItemTooltip tooltip;
	private AssetsPopup assetsPopup;
	private AssetRepoPopup repoPopup;
	
	// Uses assetsPopup and repoPopup, which widgetAutoInit sets. Row 0 is expanded and row 1
	// collapsed on the first tree. Listeners are registered last, after refreshTree has filled the
	// tree, so no callback arrives while it is empty.
	public final void init() {
		treeModel = new AssetTree(editor);
		assetsTree.set(treeModel.getRoot());
		assetsTree.setExpanded(0, true);
		assetsTree.setExpanded(1, false);
		
		assetsPopup.attachPanel(this);
		repoPopup.setEditor(editor);
		refreshTree();
		
		project.getLangManager().addListener(this);
		editor.getManipulators().addUpdateListener(this);
		editor.getManipulators().addProjectListener(this);
	}
	
	@Override
	public void destroy(IGLApi gl) {
		// The tooltip is the only GL-backed resource this panel releases.
		tooltip.destroy(gl);
	}
	
	// Plain string nodes are shown unchanged; other values show the text after their last '/',
	// e.g. "chars/hero/run" becomes "run", and a value with no '/' is shown whole.
	public final String getDisplayText(Object node) {
		if(node instanceof String) {
			return (String)node;
		}
		var s = node.toString();
		int pos = s.lastIndexOf("/");
		if(pos >= 0) {
			s = s.substring(pos + 1);
		}
		return s;
	}
	
	private String baseName(String name) {
		int pos = name.lastIndexOf("/");
		if(pos >= 0) {
			name = name.substring(pos + 1);
		}
		return name;
	}

	@Override
	public String getThumbnailStyle(Tree<Object> node, boolean selected, boolean hover) {
		return null;
	}
	
	@Override
	public void onModelUpdate(ModelAsset2 oldModel, ModelAsset2 newModel, ChangeType type) {
		// Every asset callback ignores its arguments and asks the model for just the matching
		// branch; updateTree handles a null result.
		updateTree(treeModel.addModels());
	}

	@Override
	public void onMotionUpdate(BaseMotionAsset oldMotion, BaseMotionAsset newMotion, ChangeType type) {
		updateTree(treeModel.addMotions());
	}

	@Override
	public void onAnimGraphUpdate(NamedValue<AnimGraph> oldGraph, NamedValue<AnimGraph> newGraph, ChangeType type) {
		updateTree(treeModel.addAnimGraphs());
	}

	@Override
	public void onMaterialGraphUpdate(MaterialAsset2 oldMaterial, MaterialAsset2 newMaterial, ChangeType type) {
		updateTree(treeModel.addMaterialGraphs());
	}

	@Override
	public void onMaterialUpdate(MaterialPlatformAsset oldMaterial, MaterialPlatformAsset newMaterial, ChangeType type) {
		updateTree(treeModel.addMaterials());
	}

	@Override
	public void onRetargetInfoUpdate(NamedValue<RetargetInfo> oldInfo, NamedValue<RetargetInfo> newInfo, ChangeType type) {
		updateTree(treeModel.addRetargets());
	}

	@Override
	public void onTextureUpdate(TextureAsset oldAsset, TextureAsset newAsset, ChangeType type) {
		updateTree(treeModel.addTextures());
	}

	@Override
	public void onShaderUpdate(NamedValue<Shader> oldShader, NamedValue<Shader> newShader, ChangeType type) {
		updateTree(treeModel.addShaders());
	}

	@Override
	public void onSplineUpdate(NamedValue<Spline> oldSpline, NamedValue<Spline> newSpline, ChangeType type) {
		updateTree(treeModel.addSplines());
	}
	
	@Override
	public void onGameObjectUpdate(SceneNode object, ChangeType type) {
		// Nodes that sit in any scene do not affect this tree, so their changes are skipped.
		if(editor.getHistory().isInAnyScene(object)) {
			return;
		}
		switch(type) {
		// Only add, move and remove rebuild the retarget branch; every other change type is
		// ignored.
		case add:
		case move:
		case remove:
			updateTree(treeModel.buildRetargetTree());
			break;
			
		default:
		}
	}

	@Override
	public void onProjectStateChanged(ProjectState state) {
		// Only the Assets state forces a full rebuild.
		switch(state) {
		case Assets:
			refreshTree();
			break;
		default:
		}
	}
	
	// Full rebuild from createTree, used on init, on language change, on the Assets project state,
	// and when a branch update is rejected.
	private void refreshTree() {
		assetsTree.update(treeModel.createTree());
	}
	
	private void updateTree(Tree<Object> node) {
		// A null branch means the model had nothing to apply, so the widget is left as is.
		if(node != null) {
			// When the widget reports it could not merge the branch, the whole tree is rebuilt
			// instead.
			if(!assetsTree.update(node)) {
				refreshTree();
			}
		}
	}
	
	public void selectModel(ModelAsset2 model) {
		// findNode may return null for an asset not in the tree; selectTree then leaves the
		// selection alone.
		selectTree(treeModel.findNode(model));
	}
	
	public void selectMotion(BaseMotionAsset motion) {
		selectTree(treeModel.findNode(motion));
	}
	
	public void selectTexture(TextureAsset texture) {
		selectTree(treeModel.findNode(texture));
	}
	
	public void selectSpline(Spline spline) {
		selectTree(treeModel.findNode(spline));
	}
	
	public void selectRetargetInfo(RetargetInfo info) {
		selectTree(treeModel.findNode(info));
	}
	
	public void selectAnimGraph(AnimGraph graph) {
		selectTree(treeModel.findNode(graph));
	}
	
	public void selectMaterialGraph(MaterialAsset2 graph) {
		selectTree(treeModel.findNode(graph));
	}
	
	public void selectMaterial(MaterialPlatformAsset mtl) {
		selectTree(treeModel.findNode(mtl));
	}
	
	public void selectGameObject(SceneNode object) {
		selectTree(treeModel.findNode(object));
	}
	
	// Scene nodes without a tree node are dropped, and select is still called when none were
	// found.
	public final void selectGameObjects(Array<SceneNode> objects) {
		Array<Tree<Object>> arr = new Array<>();
		for(var o: objects) {
			var t = treeModel.findNode(o);
			if(t != null) {
				arr.add(t);
			}
		}
		assetsTree.select(arr, true);
	}
	
	private void selectTree(Tree<Object> node) {
		if(node != null) {
			assetsTree.select(node, true);
		}
	}
	
	@Override
	public void onLangChanged() {
		refreshTree();
	}
	
	@BindAutoInit
	public final void widgetAutoInit() {
		// bindTo fills the named widget fields, so it must come before assetsTree is used below.
		bindTo(this);
		tooltip = new PreviewItemTooltip();
		// Both casts assume the layout gives the tree an AssetsPopup and the panel an
		// AssetRepoPopup; any other popup type throws ClassCastException.
		assetsPopup = (AssetsPopup)assetsTree.getMenuPopup();
		repoPopup = (AssetRepoPopup)getMenuPopup();
		assetsTree.addTreeListener(this);
		assetsTree.setTreeDataProvider(this);
	}

	@Override
	public boolean onNodeAction(Tree<Object> node, Widget widget) {
		boolean handled = false;
		var key = node.get();
		if(key instanceof ModelAsset2) {
			editor.getHistory().openModel((ModelAsset2)key);
			handled = true;
		} else if(key instanceof BaseMotionAsset) {
			editor.getHistory().openAsset((BaseMotionAsset)key);
			handled = true;
		} else if(key instanceof TextureAsset) {
			assetOpener.inspectTexture((TextureAsset)key, true);
			handled = true;
		} else if(key instanceof MaterialPlatformAsset) {
			assetOpener.inspectMaterial((MaterialPlatformAsset)key, true);
			handled = true;
		} else if(key instanceof MaterialAsset2) {
			assetOpener.showMaterialGraph((MaterialAsset2)key);
			handled = true;
		} else if(key instanceof NamedValue) {
			var obj = ((NamedValue<?>)key).value;
			if(obj instanceof Spline) {
				assetOpener.inspectSpline((Spline)obj, true, true);
				handled = true;
			} else if(obj instanceof AnimGraph) {
				assetOpener.showAnimGraph((NamedValue<AnimGraph>)key);
				handled = true;
			}
		}
		return handled;
	}

	@Override
	public boolean onNodeMouseEvent(MouseEvent event, Tree<Object> node, Widget widget) {
		switch(event.getID()) {
		// For event id 504 the shared tooltip is attached to the row widget and set up with the
		// node's NamedPath, or null when the node value is not one; the method returns false for
		// every event.
		case 504:
			widget.setTooltip(tooltip);
			var it = node.get();
			tooltip.init(editor, it instanceof NamedPath ? (NamedPath)it : null);
		}
		return false;
	}
	
	@Override
	public void onSelectionChanged() {
		// The first kind with exactly one selected item wins, checked as models, motions,
		// materials, textures, then splines. For example, one model plus one texture inspects the
		// model, while two models and nothing else reach the last branch with no scene nodes,
		// which clears the editor's object selection.
		var s = collectSelection();
		if(s.models.size() == 1) {
			var m = s.models.get(0);
			assetOpener.inspectModel(m, true);
		} else if(s.motions.size() == 1) {
			var m = s.motions.get(0);
			assetOpener.inspectMotion(m, true);
		} else if(s.materials.size() == 1) {
			var m = s.materials.get(0);
			assetOpener.inspectMaterial(m, true);
		} else if(s.textures.size() == 1) {
			var t = s.textures.get(0);
			assetOpener.inspectTexture(t, true);
		} else if(s.splines.size() == 1) {
			var t = s.splines.get(0);
			assetOpener.inspectSpline(t, false, true);
		} else {
			// All selected scene nodes go to the overlay, even when one asset of another kind is
			// also selected but no kind has exactly one.
			editorScreen.getOverlayState().selectObjects(s.gameObjects);
			if(s.gameObjects.isEmpty()) {
				editorScreen.selectObject(null, false);
			}
		}
	}
	
	private AssetGroups collectSelection() {
		// Sorts selected node values into lists by type; a NamedValue adds only a Spline value,
		// and material graphs, anim graphs, strings and other values are left out.
		var s = new AssetGroups();
		for(var sel: assetsTree.getSelection()) {
			var key = sel.get();
			if(key instanceof ModelAsset2) {
				s.models.add((ModelAsset2)key);
			} else if(key instanceof BaseMotionAsset) {
				s.motions.add((BaseMotionAsset)key);
			} else if(key instanceof TextureAsset) {
				s.textures.add((TextureAsset)key);
			} else if(key instanceof MaterialPlatformAsset) {
				s.materials.add((MaterialPlatformAsset)key);
			} else if(key instanceof NamedValue) {
				var obj = ((NamedValue<?>)key).value;
				if(obj instanceof Spline) {
					s.splines.add((Spline)obj);
				}
			} else if(key instanceof SceneNode) {
				s.gameObjects.add((SceneNode)key);
			}
		}
		return s;
	}

	// Returns the tree model, which is null before init.
	public AssetTree getNodes() {
		return treeModel;
	}
}
