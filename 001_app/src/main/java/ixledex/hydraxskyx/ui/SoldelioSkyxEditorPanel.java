/*
 * Besides the layout described below, widgetAutoInit titles the two tabs, selects SkyX and starts
 * with the settings panel hidden, so callers must show it through getSettings.
 */
package ixledex.hydraxskyx.ui;

import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.SelectButton;
import com.ixledex.ui.widget.TabPanel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

/**
 * Top-level editor layout holding the SoldeLio and SkyX tabs, the menu, the view and the reset and
 * apply controls. It exposes its bound widgets to callers through getters.
 */
@WidgetXml("/ixledex/hydraxskyx/ui/hydraxskyx-editor.ui.xml")
public class SoldelioSkyxEditorPanel extends Panel {
    @BindToName("infos") private Label infoLabel;
    @BindToName("showHide") private SelectButton showHideButton;
    @BindToName("view") private Panel viewPanel;
    @BindToName("menu") private Menu menuWidget;
    @BindToName("settings") private Panel settingsPanel;
    @BindToName("hydraxskyx") private TabPanel hydraxskyxTabs;
    @BindToName("skyx") private SkyxPanel skyxPanel;
    @BindToName("soldelio") private SoldelioPanel soldelioPanel;
    @BindToName("reset") private Label resetLabel;
    @BindToName("apply") private Label applyLabel;

    @BindAutoInit
    public final void widgetAutoInit() {
        this.bindTo(this);
        // Tab index 0 is SoldeLio and index 1 is SkyX; isSkyxTab depends on this order.
        this.hydraxskyxTabs.setTabTitle(0, "SoldeLio");
        this.hydraxskyxTabs.setTabTitle(1, "SkyX");
        // Selecting index 1 means isSkyxTab returns true at start, until the user switches tabs.
        this.hydraxskyxTabs.setTabSelected(1);
        this.settingsPanel.setVisible(false);
    }

    /**
     * Returns true only for index 1. Index 0, the SoldeLio tab, or any other index gives false.
     */
    public boolean isSkyxTab() {
        if (this.hydraxskyxTabs.getTabSelectedIndex() == 1) {
            return true;
        }
        return false;
    }

    public Label getInfos() {
        return this.infoLabel;
    }

    public SelectButton getShowHide() {
        return this.showHideButton;
    }

    public Panel getView() {
        return this.viewPanel;
    }

    public Menu getMenu() {
        return this.menuWidget;
    }

    public Panel getSettings() {
        return this.settingsPanel;
    }

    public TabPanel getHydraxskyx() {
        return this.hydraxskyxTabs;
    }

    public SkyxPanel getSkyx() {
        return this.skyxPanel;
    }

    public SoldelioPanel getSoldelio() {
        return this.soldelioPanel;
    }

    public Label getReset() {
        return this.resetLabel;
    }

    public Label getApply() {
        return this.applyLabel;
    }
}
