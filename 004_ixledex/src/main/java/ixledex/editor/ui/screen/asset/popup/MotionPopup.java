/*
 * Context menu for a motion asset whose entries depend on the motion's concrete type and on
 * whether it is derived. Edit and options dispatch on type, RetargetedMotionAsset versus
 * MotionFromStream, and fall back to the not-supported dialog from the app context. The other
 * entries pass the motion to the editor history or select it in the panels. init registers the
 * popup and stores the motion, and each showPopup recomputes which entries are visible.
 */
package ixledex.editor.ui.screen.asset.popup;

import app.AppContext;
import app.BaseMotionAsset;
import app.Bound;
import app.ModelAsset2;
import app.MotionFromStream;
import app.NamedPath;
import app.ProjectPanels;
import app.RetargetedMotionAsset;
import app.Strings;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.EditorText;
import ixledex.tool.plugin.ui.DialogAction;

import com.ixledex.math.Point;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.MenuPopup;

public final class MotionPopup extends MenuPopup {
    
    @Bound private AppContext appContext;
    
    @Bound private BonzaiEditor editor;
    @Bound private ProjectPanels panels;
    
    private BaseMotionAsset motion;
    
    /**
     * These are fields because showPopup changes their visibility for each motion, or, for
     * preview, setShowPreview does.
     */
    private final Menu reimportMenu;
    private final Menu editMenu;
    private final Menu previewMenu;
    private final Menu showSrcInFsMenu;
    
    public MotionPopup() {
        
        reimportMenu = new Menu();
        editMenu = new Menu();
        Menu optionsMenu = new Menu();
        Menu rebuildMenu = new Menu();
        Menu exportMenu = new Menu();
        Menu deleteMenu = new Menu();
        previewMenu = new Menu();
        showSrcInFsMenu = new Menu();
       
        reimportMenu.setTextObject(EditorText.reimport);
        editMenu.setTextObject(EditorText.edit);
        optionsMenu.setTextObject(EditorText.options);
        rebuildMenu.setTextObject(EditorText.rebuild);
        exportMenu.setTextObject(Strings.export);
        deleteMenu.setTextObject(Strings.delete);
        previewMenu.setTextObject(Strings.preview);
        showSrcInFsMenu.setTextObject(EditorText.showSrcInFs);
        
        add(editMenu);
        add(optionsMenu);
        add(previewMenu);
        add(showSrcInFsMenu);
        addSeparator();
        add(reimportMenu);
        add(rebuildMenu);
        add(exportMenu);
        addSeparator();
        add(deleteMenu);
         
        // Only a retargeted motion has an edit action; any other type gets the not-supported
        // dialog instead.
        editMenu.addActionListener(event -> {
            
            if (motion instanceof RetargetedMotionAsset) {
                editor.getHistory().editMotionRetarget((RetargetedMotionAsset)motion);
            } else {
                appContext.getDialogs().show(DialogAction.notSupportedDialog);
            }
        });
        // Options picks its action by type. A retargeted motion is reloaded through the history,
        // and a motion from a stream selects its parent model instead. Anything else shows the
        // not-supported dialog.
        optionsMenu.addActionListener(event -> {
            
            if (motion instanceof RetargetedMotionAsset) {
                RetargetedMotionAsset retargeted = (RetargetedMotionAsset)motion;
                editor.getHistory().reloadAsset(retargeted);
            } else if (motion instanceof MotionFromStream) {
                
                ModelAsset2 model = ((MotionFromStream)motion).getParentModel();
                editor.getHistory().selectModel(model);
                
            } else {
                appContext.getDialogs().show(DialogAction.notSupportedDialog);
            }
        });
        // Reimport is wired to openAsset, while the show-source entry below is wired to
        // reimportAsset.
        reimportMenu.addActionListener(event -> {
            editor.getHistory().openAsset(motion);
        });
        rebuildMenu.addActionListener(event -> {
            editor.getHistory().updateAsset(motion);
        });
        exportMenu.addActionListener(event -> {
            editor.getHistory().exportAsset(motion);
        });
        deleteMenu.addActionListener(event -> {
            editor.getHistory().deleteAsset(motion);
        });
        previewMenu.addActionListener(event -> {
            panels.selectPath((NamedPath) motion);
        });
        showSrcInFsMenu.addActionListener(event -> {
            editor.getHistory().reimportAsset(motion);
        });
    }
    
    public final void init(BonzaiEditor editor, BaseMotionAsset motion) {
        editor.getApplication().register(this);
        this.motion = motion;
    }
    
    @Override
    public final boolean showPopup(UI ui, Point point) {
        
        if (motion == null) {
            return false;
        }
        
        // Derived motions show reimport and show-source and hide edit. Non-derived motions hide
        // those two and show edit only when retargeted. For example, a non-derived
        // RetargetedMotionAsset shows edit only, and a derived motion of any type shows reimport
        // and show-source. A non-derived MotionFromStream shows none of the three.
        boolean derived = motion.isDerived();
        reimportMenu.setVisible(derived);
        
        editMenu.setVisible(!derived && motion instanceof RetargetedMotionAsset);
        showSrcInFsMenu.setVisible(derived);
        
        return super.showPopup(ui, point);
    }

    public final void setShowPreview(boolean visible) {
        previewMenu.setVisible(visible);
    }
}
