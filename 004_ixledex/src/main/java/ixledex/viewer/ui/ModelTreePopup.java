/*
 * Right-click menu for the model tree, with its five menus bound from XML by name and the viewer,
 * controller and tree injected. showPopup reads the controller's selection count and current tree
 * node to choose which menus to show. It refuses to open for texture nodes, for the texture root,
 * or for shader nodes when the model has no shader assets.
 */
package ixledex.viewer.ui;

import app.Bound;
import app.Service;
import app.Strings;
import app.ViewerController;

import ixledex.viewer.ModelViewer;
import ixledex.viewer.UiText;

import com.ixledex.material.MaterialShader;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.Point;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.texture.Texture;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.MenuPopup;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Tree;

@Service
@WidgetXml("/ixledex/viewer/ui/modeltreepopup.xml")
public class ModelTreePopup extends MenuPopup {
	
	@Bound
	private ModelViewer viewerModule;
	@Bound
	private ViewerController viewerController;
	@Bound
	private TreeBuilder modelTree;
	
	@BindToName("modeltreepopup-copy")
	private Menu copyMenu;
	@BindToName("modeltreepopup-cut")
	private Menu cutMenu;
	@BindToName("modeltreepopup-paste")
	private Menu pasteMenu;
	@BindToName("modeltreepopup-new")
	private Menu newMenu;
	@BindToName("modeltreepopup-delete")
	private Menu deleteMenu;
	
	@BindAutoInit
	public final void widgetAutoInit(){
		// Called before any menu field is touched; the labels then come from UiText for copy, cut
		// and paste and from Strings for new and delete.
		bindTo(this);
		
		copyMenu  .setTextObject(UiText.copy);
		cutMenu   .setTextObject(UiText.cut);
		pasteMenu .setTextObject(UiText.paste);
		newMenu   .setTextObject(Strings.new_);
		deleteMenu.setTextObject(Strings.delete);
	}
	
	@Override
	public boolean showPopup(UI ui, Point point) {
		int l=viewerController.getCount();
		Tree tree=viewerController.getTree();
		
		// No selection means no popup.
		if(l==0)
			return false;
		
		// several items selected at once
		boolean multiSelect=l>1;
		
		// With several items selected only Delete stays visible.
		newMenu.setVisible(!multiSelect);
		deleteMenu.setVisible(true);
		copyMenu.setVisible(!multiSelect);
		cutMenu.setVisible(!multiSelect);
		pasteMenu.setVisible(!multiSelect);
		
		if(!multiSelect) {
			// A null tree leaves every type flag false, which shows Delete, Cut and Paste.
			Object object=(tree!=null)?
					tree.get():null;
			
			boolean isModel=object instanceof Model;
			boolean isMesh=object instanceof Mesh;
			boolean isTex=object instanceof Texture;
			boolean isMtl=object instanceof MaterialStandard;
			boolean isSh=object instanceof MaterialShader;
			boolean isTexRoot=object instanceof String;
			
			// the texture root
			if(isTex || isTexRoot && modelTree.isTextureRoot(tree)) {
				return false;
			}
			
			// shader
			if(isSh && viewerModule.getModel().assets.shaders==null) {
				return false;
			}
			
			// Any String reaching here is not the texture root and gets only New; a material, for
			// example, gets Delete, Copy, Cut and Paste.
			newMenu.setVisible(isTexRoot || isModel || isMesh);
			
			deleteMenu.setVisible(!isTex && !isTexRoot);
			copyMenu.setVisible(isMtl || isSh);
			cutMenu.setVisible(!isTexRoot && !isSh);
			pasteMenu.setVisible(!isTexRoot);
		}
		
		return super.showPopup(ui, point);
	}
	
	public ModelViewer getViewerModule() {
		return viewerModule;
	}
	
	public ViewerController getViewerController() {
		return viewerController;
	}
	
	public TreeBuilder getModelTree() {
		return modelTree;
	}
	
	public Menu getCopyMenu() {
		return copyMenu;
	}
	
	public Menu getCutMenu() {
		return cutMenu;
	}
	
	public Menu getPasteMenu() {
		return pasteMenu;
	}
	
	public Menu getNewMenu() {
		return newMenu;
	}
	
	public Menu getDeleteMenu() {
		return deleteMenu;
	}
	
}
