/*
 * Panel holding the light controls: a "relative to model" box, a "show lights" box with a slider,
 * and a nested LightManagerPanel that edits the lights themselves. The box and slider state is not
 * stored here; it lives behind a LightEditorCallback, which init reads from and the change
 * listeners write to. setCallback has to come before init for the widgets to pick up the
 * callback's values. With no callback, the widgets still work but nothing is reported.
 */
package ixledex.tool.ui.lighteditor;

import app.AppContext;
import app.Strings;

import com.ixledex.light.Light;
import com.ixledex.light.Lights;
import com.ixledex.math.MathFunc;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Slider2;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

/** Panel for editing all information about lights */
@WidgetXml("/ixledex/tool/ui/lighteditor/light-editor.ui.xml")
public class LightEditor extends Panel {
  /**
   * Outside holder of the editor's view state, read in init and written whenever a widget changes.
   */
  public interface LightEditorCallback {
    public void setRelativeSelected(boolean value);
    public void setShowSelected(boolean value);
    public boolean isRelativeSelected();
    public boolean isShowSelected();
    public void setSliderValue(float value);
    public float getSliderValue();
  }
  
  private LightEditorCallback callback;
  
  @BindToName("lighteditor-relative")
  private CheckBox relativeCheckBox;
  
  @BindToName("lighteditor-show")
  private CheckBox showCheckBox;
  
  @BindToName("lighteditor-showslide")
  private Slider2 showSlider;
  
  @BindToName("lighteditor-lightmanager")
  private LightManagerPanel lightManagerPanel;
  
  /**
   * Passes the lights to the manager panel, then fills the widgets from the callback. The slider
   * is shown only while the show box is selected.
   */
  public final void init(AppContext x,Lights<Light> lights) {
    lightManagerPanel.init(x,lights);
    if (callback!=null) {
      relativeCheckBox.setSelected(callback.isRelativeSelected());
      showCheckBox.setSelected(callback.isShowSelected());
      showSlider.setValue(callback.getSliderValue());
      showSlider.setVisible(showCheckBox.isSelected());
    }
  }
  
  public final LightEditorCallback getCallback(){
    return callback;
  }
  
  public final void setCallback(LightEditorCallback callback) {
    this.callback=callback;
  }
  
  /**
   * Hides or shows both the box and slider together; a later toggle of the show box sets the
   * slider's visibility again from the box's selection.
   */
  public final void setShowLightsVisible(boolean value) {
    showCheckBox.setVisible(value);
    showSlider.setVisible(value);
  }
  
    @BindAutoInit
  public final void widgetAutoInit() {
    // The named fields are used only after bindTo(this), on which their BindToName bindings rely.
    bindTo(this);
    relativeCheckBox.setTextObject(Strings.lightRelToModel);
    showCheckBox.setTextObject(Strings.showLights);
    
    relativeCheckBox.addChangeListener(e->{
      if (callback!=null) {
        callback.setRelativeSelected(relativeCheckBox.isSelected());
      }
    });
    showCheckBox.addChangeListener(e->{
      if (callback!=null) {
        callback.setShowSelected(showCheckBox.isSelected());
      }
      showSlider.setVisible(showCheckBox.isSelected());
    });
    showSlider.addChangeListener(e->{
      if (callback!=null) {
        // Clamps the reported value to at least 1, so a slider value of 0.4 reaches the callback
        // as 1 while the slider itself keeps 0.4.
        callback.setSliderValue(MathFunc.max(showSlider.getValue(),1f));
      }
    });
  }
  
}
