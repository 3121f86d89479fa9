/*
 * Defines a menu widget built from shader-menu.ui.xml whose export, import and compile submenus
 * are bound by name. On auto-init, the menu and each of the three submenus get their localized
 * labels.
 */
package ixledex.shader.ui;

import app.UiStrings;

import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

@WidgetXml("/ixledex/shader/ui/shader-menu.ui.xml")
public class ShaderMenu extends Menu {

    @BindToName(value = "shadermenu-export")
    private Menu exportMenu;
    @BindToName(value = "shadermenu-import")
    private Menu importMenu;
    @BindToName(value = "shadermenu-compil")
    private Menu compileMenu;

    @BindAutoInit
    public final void widgetAutoInit() {
        // Load the Ui-Xml into this widget.
        this.bindTo(this);
        // The three submenu fields are null until the bindTo call above fills them, so the labels
        // must be set after it.
        this.setTextObject(UiStrings.menu);
        this.exportMenu.setTextObject(UiStrings.export);
        this.importMenu.setTextObject(UiStrings.import_);
        this.compileMenu.setTextObject(UiStrings.compile);
    }

    public Menu getMenu_export() {
        return this.exportMenu;
    }

    public Menu getMenu_import() {
        return this.importMenu;
    }

    /**
     * Returns the compile submenu bound from shadermenu-compil.
     */
    public Menu getCompil() {
        return this.compileMenu;
    }
}
