/*
 * Context menu for a named animation graph: the constructor builds rename, delete, export and edit
 * entries, and each listener forwards the graph to the editor history or, for edit, to the project
 * panels. init must run before showPopup, since it supplies the graph and passes the popup to the
 * application's register call. The listeners read editor and panels, which are @Bound fields that
 * init never assigns itself. showPopup refuses to open while no graph is set.
 */
package ixledex.editor.ui.screen.asset.popup;

import app.AppContext;
import app.Bound;
import app.NamedValue;
import app.ProjectPanels;
import app.Strings;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.EditorText;
import ixledex.viewer.UiText;

import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.math.Point;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.MenuPopup;

public final class AnimGraphPopup extends MenuPopup {
    
    @Bound private AppContext appContext;
    
    @Bound private BonzaiEditor editor;
    @Bound private ProjectPanels panels;
    
    /**
     * Holds the whole named value rather than just the graph: the history calls receive
     * graph.value, while showAnimGraph receives the wrapper itself.
     */
    private NamedValue<AnimGraph> graph;
    
    public AnimGraphPopup() {
        
        Menu renameMenu = new Menu();
        Menu deleteMenu = new Menu();
        Menu exportMenu = new Menu();
        Menu editMenu = new Menu();
        
        renameMenu.setTextObject(UiText.rename);
        deleteMenu.setTextObject(Strings.delete);
        exportMenu.setTextObject(Strings.export);
        editMenu.setTextObject(EditorText.edit);
        
        add(renameMenu);
        add(deleteMenu);
        addSeparator();
        add(exportMenu);
        addSeparator();
        add(editMenu);
        
        // Every listener reads the graph field at click time, so a later init changes what all
        // entries act on without rebuilding the menu.
        renameMenu.addActionListener(event -> {
            editor.getHistory().editAnimGraph(graph.value);
        });
        deleteMenu.addActionListener(event -> {
            editor.getHistory().deleteAnimGraph(graph.value);
        });
        exportMenu.addActionListener(event -> {
            editor.getHistory().exportAnimGraph(graph.value);
        });
        editMenu.addActionListener(event -> {
            panels.showAnimGraph(graph);
        });
    }
    
    public final void init(BonzaiEditor editor, NamedValue<AnimGraph> graph) {
        editor.getApplication().register(this);
        this.graph = graph;
    }
    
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
