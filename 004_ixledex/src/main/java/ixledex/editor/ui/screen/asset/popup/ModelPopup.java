/*
 * Context menu for a model asset: most entries forward the model to a ProjectActions call, while
 * select, preview and browse textures also drive the project panels. init registers the popup with
 * the application and stores the model; actions and panels are @Bound fields the listeners depend
 * on. Each showPopup recomputes two optional entries: retarget depends on the loaded model's
 * skeleton, and browse textures depends on whether the model has any textures. Preview is left to
 * setShowPreview.
 */
package ixledex.editor.ui.screen.asset.popup;

import app.Bound;
import app.ModelAsset2;
import app.NamedPath;
import app.ProjectPanels;
import app.Strings;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.EditorText;
import ixledex.editor.ProjectActions;

import com.ixledex.math.Point;
import com.ixledex.model.Model;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.MenuPopup;
import com.ixledex.util.Array;

public final class ModelPopup extends MenuPopup {
    
    @Bound private BonzaiEditor editor;
    @Bound private ProjectPanels panels;
    @Bound private ProjectActions actions;
    
    private ModelAsset2 model;
    
    /**
     * These three entries are fields because their visibility changes after construction; the
     * other entries stay as added.
     */
    private final Menu previewMenu;
    private final Menu retargetMenu;
    private final Menu browseTexturesMenu;
    
    public ModelPopup() {
        
        Menu instanciateMenu = new Menu();
        Menu reimportMenu = new Menu();
        Menu rebuildMenu = new Menu();
        Menu exportMenu = new Menu();
        Menu deleteMenu = new Menu();
        Menu selectMenu = new Menu();
        previewMenu = new Menu();
        retargetMenu = new Menu();
        Menu optionsMenu = new Menu();
        Menu showSrcInFsMenu = new Menu();
        browseTexturesMenu = new Menu();
       
        instanciateMenu.setTextObject(EditorText.instanciate);
        reimportMenu.setTextObject(EditorText.reimport);
        rebuildMenu.setTextObject(EditorText.rebuild);
        exportMenu.setTextObject(Strings.export);
        deleteMenu.setTextObject(Strings.delete);
        selectMenu.setTextObject(EditorText.select);
        previewMenu.setTextObject(Strings.preview);
        retargetMenu.setTextObject(EditorText.retarget);
        optionsMenu.setTextObject(EditorText.options);
        showSrcInFsMenu.setTextObject(EditorText.showSrcInFs);
        browseTexturesMenu.setTextObject(EditorText.browseTextures);
        
        add(instanciateMenu);
        add(selectMenu);
        addSeparator();
        add(optionsMenu);
        add(previewMenu);
        add(showSrcInFsMenu);
        add(browseTexturesMenu);
        addSeparator();
        add(reimportMenu);
        add(rebuildMenu);
        add(exportMenu);
        addSeparator();
        add(retargetMenu);
        addSeparator();
        add(deleteMenu);
         
        instanciateMenu.addActionListener(event -> {
            actions.addModelToLevel(model);
        });
        reimportMenu.addActionListener(event -> {
            actions.openModel(model);
        });
        rebuildMenu.addActionListener(event -> {
            actions.resetModel(model);
        });
        exportMenu.addActionListener(event -> {
            actions.exportModel(model);
        });
        deleteMenu.addActionListener(event -> {
            actions.deleteModel(model);
        });
        // Wraps the single model with Array.of because refreshModelSelection takes an array, then
        // asks the panels to apply the selection.
        selectMenu.addActionListener(event -> {
            actions.refreshModelSelection(Array.of(model));
            panels.applySelection();
        });
        previewMenu.addActionListener(event -> {
            panels.selectPath((NamedPath) model);
        });
        retargetMenu.addActionListener(event -> {
            actions.showMotionRetarget(model);
        });
        // Options calls selectModel; browse textures selects the model's textures in the browser.
        optionsMenu.addActionListener(event -> {
            actions.selectModel(model);
        });
        // The show-source-in-filesystem entry is wired to exportModelDefault.
        showSrcInFsMenu.addActionListener(event -> {
            actions.exportModelDefault(model);
        });
        // Uses the same getTextures(false) call that showPopup checks, so the entry is only
        // visible when this list is non-empty.
        browseTexturesMenu.addActionListener(event -> {
            panels.selectPaths(model.getTextures(false));
        });
    }
    
    public final void init(BonzaiEditor editor, ModelAsset2 model) {
        editor.getApplication().register(this);
        this.model = model;
    }
    
    @Override
    public final boolean showPopup(UI ui, Point point) {
        if (model == null) {
            return false;
        }
        
        // Retarget stays visible when getIfLoaded returns null. For example, an unloaded model
        // shows retarget, a loaded model with a skeleton shows it, and a loaded model whose
        // skeleton is null hides it.
        Model loaded = this.model.getAsyncModel().getIfLoaded();
        boolean retargetable = loaded == null || loaded.skeleton != null;
        retargetMenu.setVisible(retargetable);
        
        // A model whose getTextures(false) is empty has nothing to browse, so the entry is hidden.
        browseTexturesMenu.setVisible(!model.getTextures(false).isEmpty());
        
        return super.showPopup(ui, point);
    }

    /**
     * showPopup leaves previewMenu untouched, so the value set here lasts across shows.
     */
    public final void setShowPreview(boolean visible) {
        previewMenu.setVisible(visible);
    }
}
