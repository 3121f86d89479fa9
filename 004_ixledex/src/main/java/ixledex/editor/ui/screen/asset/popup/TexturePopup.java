/*
 * Context menu for a texture asset whose every entry forwards the texture to a call on the editor
 * history. init assigns both the editor and the texture directly rather than registering the
 * popup, and it must run before any entry is clicked. showPopup returns false while no texture is
 * set. Only the preview entry can be hidden, through setShowPreview.
 */
package ixledex.editor.ui.screen.asset.popup;

import app.Strings;
import app.TextureAsset;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.EditorText;

import com.ixledex.math.Point;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.MenuPopup;

public final class TexturePopup extends MenuPopup {
    
    /**
     * Set only by init, together with texture; because showPopup will not open until a texture is
     * present, a shown menu has always been through init.
     */
    private BonzaiEditor editor;
    private TextureAsset texture;
    private final Menu previewMenu;
    
    public TexturePopup() {
        
        Menu optionsMenu = new Menu();
        Menu reimportMenu = new Menu();
        Menu deleteMenu = new Menu();
        previewMenu = new Menu();
        Menu rebuildMenu = new Menu();
        Menu exportMenu = new Menu();
        Menu showSrcInFsMenu = new Menu();
        
        optionsMenu.setTextObject(EditorText.options);
        reimportMenu.setTextObject(EditorText.reimport);
        deleteMenu.setTextObject(Strings.delete);
        previewMenu.setTextObject(Strings.preview);
        rebuildMenu.setTextObject(EditorText.rebuild);
        exportMenu.setTextObject(Strings.export);
        showSrcInFsMenu.setTextObject(EditorText.showSrcInFs);
        
        add(optionsMenu);
        add(previewMenu);
        add(showSrcInFsMenu);
        addSeparator();
        add(reimportMenu);
        add(rebuildMenu);
        add(exportMenu);
        addSeparator();
        add(deleteMenu);
        
        // Options and preview both call displayTexture and differ only in the flag, false for
        // options and true for preview.
        optionsMenu.addActionListener(event -> {
            editor.getHistory().displayTexture(texture, false);
        });
        reimportMenu.addActionListener(event -> {
            editor.getHistory().reimportTexture(texture);
        });
        deleteMenu.addActionListener(event -> {
            editor.getHistory().removeTexture(texture);
        });
        previewMenu.addActionListener(event -> {
            editor.getHistory().displayTexture(texture, true);
        });
        rebuildMenu.addActionListener(event -> {
            editor.getHistory().updateTextureFile(texture);
        });
        exportMenu.addActionListener(event -> {
            editor.getHistory().exportTexture(texture);
        });
        // The show-source entry calls exportTextureDefault, while reimport calls reimportTexture.
        showSrcInFsMenu.addActionListener(event -> {
            editor.getHistory().exportTextureDefault(texture);
        });
    }
    
    public final void init(BonzaiEditor editor, TextureAsset texture) {
        this.editor = editor;
        this.texture = texture;
    }
    
    @Override
    public final boolean showPopup(UI ui, Point point) {
        
        if (texture == null) {
            return false;
        }
        
        return super.showPopup(ui, point);
    }

    public final void setShowPreview(boolean visible) {
        previewMenu.setVisible(visible);
    }
}
