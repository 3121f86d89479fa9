/*
 * Menu widget whose layout comes from shader-menu.ui.xml; on auto-init it binds its export, import
 * and compile submenus and gives them and itself localized texts.
 */
package ixledex.shader.ui;

import app.Strings;

import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

@WidgetXml("/ixledex/shader/ui/shader-menu.ui.xml")
public class ShaderMenu extends Menu
{

    @BindToName("shadermenu-export")
    private Menu menu_export;
    
    @BindToName("shadermenu-import")
    private Menu menu_import;
    
    @BindToName("shadermenu-compil")
    private Menu compil;

    @BindAutoInit
    public final void widgetAutoInit()
    {
        // Must run before the setTextObject calls, because it is what sets the three submenu
        // fields.
        bindTo(this);
        
        setTextObject(Strings.menu);
        menu_export.setTextObject(Strings.export);
        menu_import.setTextObject(Strings.import_);
        compil.setTextObject(Strings.compile);
    }
    
    public Menu getMenu_export() {
        return menu_export;
    }

    public Menu getMenu_import() {
        return menu_import;
    }

    public Menu getCompil() {
        return compil;
    }

    public ShaderMenu()
    {
    }
}
