/*
 * Edits the global ambient colour and holds one LightPanel tab for each light of a Lights
 * collection. init rebuilds the tabs from scratch on every call and registers the panel for
 * language changes, and onLangChanged renumbers the tab titles. The ambient field writes its
 * colour back into the lights each time it changes.
 */
package ixledex.tool.ui.lighteditor;

import app.AppContext;
import app.LangListener;
import app.Strings;

import ixledex.tool.plugin.ui.WidgetLoader;
import ixledex.tool.plugin.ui.widget.math.Color3Field;

import com.ixledex.light.Light;
import com.ixledex.light.Lights;
import com.ixledex.math.Color3;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TabPanel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

/** Panel for editing lights */

@WidgetXml("/ixledex/tool/ui/lighteditor/light-manager.ui.xml")
public class LightManagerPanel extends Panel implements LangListener {
  
  private Lights<Light> lights;
  private final Array<LightPanel> panels=new Array<>();
  
  @BindToName("lightmanager-ambiantlabel")
  private Label ambientLabel;
  
  @BindToName("lightmanager-ambiant")
  private Color3Field ambientField;
  
  @BindToName("lightmanager-lights")
  private TabPanel tabPanel;
  
  /**
   * Drops every old tab and panel before rebuilding. A null lights object leaves the tab panel
   * empty and the ambient field disabled.
   */
  public final void init(AppContext x,Lights<Light> lights) {
    this.lights=lights;
    panels.clear();
    while(tabPanel.getNumTabs()>0){
      tabPanel.removeTab(0);
    }
    boolean enabled=lights!=null;
    ambientField.setEnabled(enabled);
    if (enabled)  {
      ambientField.setColor(lights.getAmbientGlobal(new Color3()));
      LightPanel lightPanel;
      int n=lights.getNumLights();
      for(int i=0;i<n;i++) {
        lightPanel=WidgetLoader.loadWidgetByClass(x,LightPanel.class,false);
        // A light whose panel fails to load gets no tab, so after a skip the tab index no longer
        // matches the light index.
        if (lightPanel!=null) {
          lightPanel.init(x,lights.getLight(i));
          tabPanel.addTab(lightPanel,null);
          panels.add(lightPanel);
        }
      }
    }
    x.getLangManager().addListener(this);
    onLangChanged();
  }

  @Override
  public void onLangChanged() {
    // Titles are 1-based: tab 0 gets light_x.format(1), tab 1 gets light_x.format(2).
    for(int i=0;i<tabPanel.getNumTabs();i++) {
      tabPanel.setTabTitle(i,Strings.light_x.format(i+1));
    }
  }
  
  
  @BindAutoInit
  public final void widgetAutoInit() {
    bindTo(this);
    ambientLabel.setTextObject(Strings.ambientGlobal);
    ambientField.setColor(new Color3());
    ambientField.addChangeListener(e->{
      Color3 color;
      // A null colour from the field is ignored, so the lights keep their previous ambient value.
      if((color=ambientField.getColor())!=null){
        lights.setAmbientGlobal(color);
      }
    });
  }
}
