/*
 * Edits one Light through a form of colour, vector, slider and combo widgets. init copies the
 * light's values into the widgets, and the listeners set up in widgetAutoInit write each edit
 * straight back into the light. refreshState reads the light's type to set the type text and the
 * position label, and to enable only the widgets that apply to that type. It runs after init,
 * after edits that can change the type, and on each language change.
 */
package ixledex.tool.ui.lighteditor;

import app.AppContext;
import app.LangListener;
import app.Strings;

import ixledex.tool.plugin.ui.widget.math.Color3Field;
import ixledex.tool.plugin.ui.widget.math.Vec3Field;
import ixledex.tool.plugin.ui.widget.math.Vec4Field;

import com.ixledex.light.Light;
import com.ixledex.light.LightType;
import com.ixledex.math.Vec3;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Slider2;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

/** Panel for editing light parameters */

@WidgetXml("/ixledex/tool/ui/lighteditor/light-panel.ui.xml")
public class LightPanel extends Panel implements LangListener {
  /**
   * May be null; the panel is then disabled and the listeners have no light to write to.
   */
  private Light light;
  
  @BindToName("lightpanel-typelabel")
  private Label typeLabel;
  
  @BindToName("lightpanel-type")
  private TextField typeField;
  
  @BindToName("lightpanel-enablelabel")
  private Label enableLabel;
  
  @BindToName("lightpanel-enable")
  private ComboBox<Boolean> enableBox;
  
  @BindToName("lightpanel-ambiantlabel")
  private Label ambientLabel;
  
  @BindToName("lightpanel-ambiant")
  private Color3Field ambientField;
  
  @BindToName("lightpanel-diffuselabel")
  private Label diffuseLabel;
  
  @BindToName("lightpanel-diffuse")
  private Color3Field diffuseField;
  
  @BindToName("lightpanel-specularlabel")
  private Label specularLabel;
  
  @BindToName("lightpanel-specular")
  private Color3Field specularField;
  
  @BindToName("lightpanel-positionlabel")
  private Label positionLabel;
  
  @BindToName("lightpanel-position")
  private Vec4Field positionField;
  
  @BindToName("lightpanel-cutofflabel")
  private Label cutoffLabel;
  
  @BindToName("lightpanel-cutoff")
  private Slider2 cutoffSlider;
  
  @BindToName("lightpanel-spotdirlabel")
  private Label spotDirectionLabel;
  
  @BindToName("lightpanel-spotdir")
  private Vec3Field spotDirectionField;
  
  @BindToName("lightpanel-exponentlabel")
  private Label exponentLabel;
  
  @BindToName("lightpanel-exponent")
  private Slider2 exponentSlider;
  
  @BindToName("lightpanel-attenuationlabel")
  private Label attenuationLabel;
  
  @BindToName("lightpanel-attenuation")
  private Vec3Field attenuationField;
  
  /**
   * The field keeps the original, possibly null, light; a fresh Light stands in only to fill the
   * widgets with default values.
   */
  public void init(AppContext x,Light light) {
    this.light=light;
    setEnabled(light!=null);
    if (light==null) {
      light=new Light();
    }
    enableBox.setSelectedElement(light.isEnabled());
    // The fields get clones, so editing a field changes the light only through the change
    // listeners and never through a shared object.
    ambientField.setColor(light.getAmbient().clone());
    diffuseField.setColor(light.getDiffuse().clone());
    specularField.setColor(light.getSpecular().clone());
    positionField.setVector(light.getPositionOrDirection().clone());
    cutoffSlider.setValue(light.getSpotCutoff());
    spotDirectionField.setVector(light.getSpotDirection().clone());
    exponentSlider.setValue(light.getSpotExponent());
    // The three attenuation terms go into one vector: x is constant, y is linear, z is quadratic;
    // the attenuation listener unpacks them in the same order.
    attenuationField.setVector(new Vec3(
            light.getConstantAttenuation(),
            light.getLinearAttenuation(),
            light.getQuadracticAttenuation())
    );
    refreshState();
    x.getLangManager().addListener(this);
  }
  
  private void refreshState() {
    String name = Strings.unknown.getText();
    // With no light, only the type text is set, and the other widgets keep their current state.
    if(light==null) {
      typeField.setText(name);
      return;
    }
    LightType type=light.getLightType();
    // A type with no case here keeps the "unknown" text.
    switch(type) {
      case Directional:
        name=Strings.directional.getText();
        break;
      case Positional:
        name=Strings.positional.getText();
        break;
      case Spot:
        name=Strings.spot.getText();
        break;
    }
    typeField.setText(name);
    // One field holds either a position or a direction, so the label follows the type.
    if(type.isPositional()) {
      name=Strings.position.getText();
    } else {
      name=Strings.direction.getText();
    }
    positionLabel.setText(name);
    boolean b;
    // Attenuation and cutoff are enabled for positional types, and spot direction and exponent
    // only for spot types.
    b=type.isPositional();
    attenuationField.setEnabled(b);
    cutoffSlider.setEnabled(b);
    b=type.isSpot();
    spotDirectionField.setEnabled(b);
    exponentSlider.setEnabled(b);
  }

  @Override
  public void onLangChanged() {
    refreshState();
  }
  
  @BindAutoInit
  public final void widgetAutoInit() {
    bindTo(this);
    // Only two elements, so the combo box maps directly onto the light's boolean enabled flag.
    enableBox.setElements(new Boolean[]{false,true});
    typeLabel.setTextObject(Strings.type);
    enableLabel.setTextObject(Strings.enabled);
    ambientLabel.setTextObject(Strings.ambient);
    diffuseLabel.setTextObject(Strings.diffuse);
    specularLabel.setTextObject(Strings.specular);
    positionLabel.setTextObject(Strings.position);
    cutoffLabel.setTextObject(Strings.spotCutOff);
    spotDirectionLabel.setTextObject(Strings.spotDirection);
    exponentLabel.setTextObject(Strings.spotExponent);
    attenuationLabel.setTextObject(Strings.attenuation);
    enableBox.addChangeListener(e->light.setEnabled(enableBox.getSelectedElement()));
    ambientField.addChangeListener(e->light.setAmbient(ambientField.getColor()));
    diffuseField.addChangeListener(e->light.setDiffuse(diffuseField.getColor()));
    specularField.addChangeListener(e->light.setSpecular(specularField.getColor()));
    positionField.addChangeListener(e->{
      // The type is read back from the light after this edit, so refreshState runs to update the
      // label and enabled widgets; the cutoff, spot direction and attenuation listeners call it
      // for the same reason.
      light.setPositionOrDirection(positionField.getVector());
      refreshState();
    });
    cutoffSlider.addChangeListener(e->{
      light.setSpotCutoff(cutoffSlider.getValue());
      refreshState();
    });
    spotDirectionField.addChangeListener(e->{
      light.setSpotDirection(spotDirectionField.getVector());
      refreshState();
    });
    exponentSlider.addChangeListener(e->light.setSpotExponent(exponentSlider.getValue()));
    attenuationField.addChangeListener(e->{
      Vec3 vec=attenuationField.getVector();
      light.setConstantAttenuation(vec.x);
      light.setLinearAttenuation(vec.y);
      light.setQuadracticAttenuation(vec.z);
      refreshState();
    });
  }
}
