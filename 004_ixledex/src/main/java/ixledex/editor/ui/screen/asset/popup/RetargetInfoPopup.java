/*
 * Context menu for a retarget info entry with edit, rename and delete, each passing it to the
 * editor history via selectRetargetInfoFor, editRetargetName and deleteRetargetInfo. init stores
 * the editor and the info directly, without registering the popup, so it must be called before any
 * entry is clicked. showPopup declines to open while the info is null.
 */
package ixledex.editor.ui.screen.asset.popup;

import app.RetargetInfo;
import app.Strings;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.EditorText;
import ixledex.viewer.UiText;

import com.ixledex.math.Point;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.MenuPopup;

public class RetargetInfoPopup extends MenuPopup {
    
    private BonzaiEditor editor;
    private RetargetInfo retargetInfo;
    
    public RetargetInfoPopup() {
        
        Menu editMenu = new Menu();
        Menu renameMenu = new Menu();
        Menu deleteMenu = new Menu();
       
        editMenu.setTextObject(EditorText.edit);
        renameMenu.setTextObject(UiText.rename);
        deleteMenu.setTextObject(Strings.delete);
        
        add(editMenu);
        addSeparator();
        add(renameMenu);
        add(deleteMenu);
         
        editMenu.addActionListener(event -> {
            editor.getHistory().selectRetargetInfoFor(retargetInfo);
        });
        renameMenu.addActionListener(event -> {
            editor.getHistory().editRetargetName(retargetInfo); 
        });
        deleteMenu.addActionListener(event -> {
            editor.getHistory().deleteRetargetInfo(retargetInfo); 
        });
    }
    
    public final void init(BonzaiEditor editor, RetargetInfo retargetInfo) {
        this.editor = editor;
        this.retargetInfo = retargetInfo;
    }
    
    /**
     * The class is not final, so a subclass can override this to add conditions before delegating
     * to the base showPopup.
     */
    @Override
    public boolean showPopup(UI ui, Point point) {
        
        if (retargetInfo == null) {
            return false;
        }
        
        return super.showPopup(ui, point);
    }
}
