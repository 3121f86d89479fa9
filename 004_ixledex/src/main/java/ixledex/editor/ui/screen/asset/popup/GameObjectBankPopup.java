/*
 * Context menu for a scene node: the instantiate, add child, edit parent, center view and delete
 * entries each pass the current node to a call on the editor history. Unlike the popups that
 * register themselves, init stores the editor directly, and both editor and node must be set
 * before any entry is clicked. showPopup returns false without opening when no node is set, and
 * otherwise shows instantiate only for a root node.
 */
package ixledex.editor.ui.screen.asset.popup;

import app.SceneNode;
import app.Strings;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.EditorText;

import com.ixledex.math.Point;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.MenuPopup;

public class GameObjectBankPopup extends MenuPopup {
    
    private BonzaiEditor editor;
    private SceneNode node;
    
    /**
     * Kept as a field, unlike the other entries, because showPopup changes its visibility each
     * time the menu opens.
     */
    private final Menu instanciateMenu;
    
    public GameObjectBankPopup() {
        
        instanciateMenu = new Menu();
        
        Menu addChildMenu = new Menu();
        Menu centerViewMenu = new Menu();
        Menu deleteMenu = new Menu();
        Menu editParentMenu = new Menu();
       
        instanciateMenu.setTextObject(EditorText.instanciate);
        addChildMenu.setTextObject(EditorText.addChild);
        deleteMenu.setTextObject(Strings.delete);
        centerViewMenu.setTextObject(Strings.centerView);
        editParentMenu.setTextObject(EditorText.editParent);
         
        add(instanciateMenu);
        addSeparator();
        add(addChildMenu);
        add(editParentMenu);
        add(centerViewMenu);
        addSeparator();
        add(deleteMenu);
         
        deleteMenu.addActionListener(event -> {
            editor.getHistory().deleteGameObject(node);
        });
        addChildMenu.addActionListener(event -> {
            editor.getHistory().addSubGameObject(node);        
        });
        centerViewMenu.addActionListener(event -> {
            editor.getHistory().focusGameObject(node);
        });
        instanciateMenu.addActionListener(event -> {
            editor.getHistory().placeGameObject(node);
        });
        editParentMenu.addActionListener(event -> {
            editor.getHistory().editGameObject(node);
        });
    }
    
    public final void init(BonzaiEditor editor, SceneNode node) {
        this.editor = editor;
        this.node   = node;
    }
    
    @Override
    public boolean showPopup(UI ui, Point point) {
        
        if (node == null) {
            return false;
        }
        
        // A node with no parent counts as root. For example, a child of another node returns a
        // parent here, so isRoot is false and instantiate is hidden. Visibility is set again on
        // every show because init can swap in a different node between shows.
        boolean isRoot = node.getParentNode() == null;
        instanciateMenu.setVisible(isRoot);
        
        return super.showPopup(ui, point);
    }

    public final void setShowPreview(boolean visible) {
    }
}
