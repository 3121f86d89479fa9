/*
 * Context menu for a platform material asset offering options, preview and delete. Options opens
 * the material in the panels' inspector, preview selects it as a path in the panels, and delete
 * goes through the editor history. init registers the popup with the application and stores the
 * material before it is shown. showPopup refuses to open while the material is null, and
 * setShowPreview lets the caller hide the preview entry.
 */
package ixledex.editor.ui.screen.asset.popup;

import app.AppContext;
import app.Bound;
import app.MaterialPlatformAsset;
import app.NamedPath;
import app.ProjectPanels;
import app.Strings;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.EditorText;

import com.ixledex.math.Point;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.MenuPopup;

public final class MaterialPopup extends MenuPopup {
    
    @Bound private AppContext appContext;
    
    @Bound private BonzaiEditor editor;
    @Bound private ProjectPanels panels;
    
    private MaterialPlatformAsset material;
    /**
     * Kept as a field so setShowPreview can toggle it after construction; showPopup never resets
     * it, so the last value set stays in force.
     */
    private final Menu previewMenu;
    
    public MaterialPopup() {
        
        Menu optionsMenu = new Menu();
        Menu deleteMenu = new Menu();
        previewMenu = new Menu();
        
        optionsMenu.setTextObject(EditorText.options);
        deleteMenu.setTextObject(Strings.delete);
        previewMenu.setTextObject(Strings.preview);
        
        add(optionsMenu);
        add(previewMenu);
        addSeparator();
        add(deleteMenu);
        
        optionsMenu.addActionListener(event -> {
            panels.inspectMaterial(material, true);
        });
        previewMenu.addActionListener(event -> {
            panels.selectPath((NamedPath) material);
        });
        deleteMenu.addActionListener(event -> {
            editor.getHistory().deleteMaterial(material);
        });
    }
    
    public final void init(BonzaiEditor editor, MaterialPlatformAsset material) {
        editor.getApplication().register(this);
        this.material = material;
    }
    
    @Override
    public final boolean showPopup(UI ui, Point point) {
        
        if (material == null) {
            return false;
        }
        
        return super.showPopup(ui, point);
    }

    public final void setShowPreview(boolean visible) {
        previewMenu.setVisible(visible);
    }
}
