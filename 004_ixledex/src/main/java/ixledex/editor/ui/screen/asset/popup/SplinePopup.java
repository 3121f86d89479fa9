/*
 * Context menu for a spline: options and preview open it in the panels' spline inspector, while
 * delete, duplicate and export go through the editor history. init registers the popup with the
 * application and stores the spline. The editor screen is also a @Bound dependency, which preview
 * uses to hide both side panels. showPopup refuses to open while the spline is null, and
 * setShowPreview toggles the preview entry.
 */
package ixledex.editor.ui.screen.asset.popup;

import app.AppContext;
import app.Bound;
import app.ProjectPanels;
import app.Strings;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.EditorText;
import ixledex.editor.ui.screen.editor.EditorScreen;

import com.ixledex.math.Point;
import com.ixledex.spline.Spline;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.MenuPopup;

public class SplinePopup extends MenuPopup {
    
    @Bound private AppContext appContext;
    
    @Bound private BonzaiEditor editor;
    @Bound private ProjectPanels panels;
    @Bound private EditorScreen editorScreen;
    
    private Spline spline;
    private final Menu previewMenu;
    
    public SplinePopup() {
        
        Menu optionsMenu = new Menu();
        Menu deleteMenu = new Menu();
        Menu duplicateMenu = new Menu();
        Menu exportMenu = new Menu();
        previewMenu = new Menu();
        
        optionsMenu.setTextObject(EditorText.options);
        deleteMenu.setTextObject(Strings.delete);
        duplicateMenu.setTextObject(Strings.duplicate);
        exportMenu.setTextObject(Strings.export);
        previewMenu.setTextObject(Strings.preview);
        
        add(optionsMenu);
        add(previewMenu);
        addSeparator();
        add(deleteMenu);
        addSeparator();
        add(duplicateMenu);
        add(exportMenu);
        
        deleteMenu.addActionListener(event -> {
            editor.getHistory().deleteSpline(spline);
        });
        // Passes spline.clone() rather than the spline itself, so newSpline receives a different
        // object from the one this popup holds.
        duplicateMenu.addActionListener(event -> {
            editor.getHistory().newSpline(spline.clone());
        });
        // Options and preview differ in the third inspectSpline flag, true here and false for
        // preview. Preview also hides the right and left panels afterwards.
        optionsMenu.addActionListener(event -> {
            panels.inspectSpline(spline, true, true);
        });
        previewMenu.addActionListener(event -> {
            panels.inspectSpline(spline, true, false);
            editorScreen.setRightPanelsVisible(false);
            editorScreen.hideLeftPanels();
        });
        exportMenu.addActionListener(event -> {
            editor.getHistory().exportSpline(spline);
        });
    }
    
    public final void init(BonzaiEditor editor, Spline spline) {
        editor.getApplication().register(this);
        this.spline = spline;
    }
    
    @Override
    public boolean showPopup(UI ui, Point point) {
        
        if (spline == null) {
            return false;
        }
        
        return super.showPopup(ui, point);
    }

    public final void setShowPreview(boolean visible) {
        previewMenu.setVisible(visible);
    }
}
