/*
 * Context menu for a material graph asset, with edit first, then rename and delete, then export.
 * Edit opens the graph through the project panels, while rename, delete and export hand it to the
 * editor history's editMaterialGraph, deleteMaterialGraph and exportMaterialGraph. init registers
 * the popup with the editor's application and stores the graph; editor and panels are @Bound
 * fields that init leaves unassigned. showPopup declines to open while no graph is set.
 */
package ixledex.editor.ui.screen.asset.popup;

import app.Bound;
import app.MaterialAsset2;
import app.ProjectPanels;
import app.Strings;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.EditorText;
import ixledex.viewer.UiText;

import com.ixledex.math.Point;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.MenuPopup;

public final class MaterialGraphPopup extends MenuPopup {
    
    @Bound private BonzaiEditor editor;
    @Bound private ProjectPanels panels;
    
    private MaterialAsset2 graph;
    
    public MaterialGraphPopup() {
        
        Menu renameMenu = new Menu();
        Menu deleteMenu = new Menu();
        Menu exportMenu = new Menu();
        Menu editMenu = new Menu();
        
        renameMenu.setTextObject(UiText.rename);
        deleteMenu.setTextObject(Strings.delete);
        exportMenu.setTextObject(Strings.export);
        editMenu.setTextObject(EditorText.edit);
        
        add(editMenu);
        addSeparator();
        add(renameMenu);
        add(deleteMenu);
        addSeparator();
        add(exportMenu);
        
        // The rename entry calls editMaterialGraph with the asset read at click time.
        renameMenu.addActionListener(event -> {
            editor.getHistory().editMaterialGraph(graph);
        });
        deleteMenu.addActionListener(event -> {
            editor.getHistory().deleteMaterialGraph(graph);
        });
        exportMenu.addActionListener(event -> {
            editor.getHistory().exportMaterialGraph(graph);
        });
        editMenu.addActionListener(event -> {
            panels.showMaterialGraph(graph);
        });
    }
    
    public final void init(BonzaiEditor editor, MaterialAsset2 graph) {
        editor.getApplication().register(this);
        this.graph = graph;
    }
    
    /**
     * Returns false without showing when init has not supplied a graph or supplied null.
     */
    @Override
    public final boolean showPopup(UI ui, Point point) {
        
        if (graph == null) {
            return false;
        }
        
        return super.showPopup(ui, point);
    }

    public final void setShowPreview(boolean visible) {
    }
}
