/*
 * Edits SkyX sky, cloud and lightning settings through widgets that are bound by name from an XML
 * layout. resetSettings copies the current SkyX, volumetric cloud, lightning manager and
 * BasicController values into the widgets. getSettings reads the widgets back into a new
 * AtmospherePreset and does not touch the engine. Wind direction is held in radians by the engine
 * but shown in degrees. Lightning colour is converted between Vec3 and Color3 in both directions.
 */
package ixledex.hydraxskyx.ui;

import ixledex.hydraxskyx.AtmospherePreset;

import ixledex.tool.plugin.ui.widget.NumericField;
import ixledex.tool.plugin.ui.widget.NumericIntField;
import ixledex.tool.plugin.ui.widget.math.Color3Field;
import ixledex.tool.plugin.ui.widget.math.Vec2Field;
import ixledex.tool.plugin.ui.widget.math.Vec3Field;
import ixledex.tool.plugin.ui.widget.math.Vec4Field;

import com.ixledex.effects.skyx.AtmosphereManager;
import com.ixledex.effects.skyx.BasicController;
import com.ixledex.effects.skyx.LightningManager;
import com.ixledex.effects.skyx.SkyX;
import com.ixledex.effects.skyx.VolClouds;
import com.ixledex.effects.skyx.VolCloudsManager;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.math.Color3;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.ui.widget.CheckButton;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

@WidgetXml("/ixledex/hydraxskyx/ui/skyx-panel.ui.xml")
public class SkyxPanel extends Panel {
    @BindToName("lightningsPanel") private Panel lightningsPanel;
    @BindToName("volCloudPanel") private Panel volCloudPanel;
    @BindToName("time") private Vec3Field time;
    @BindToName("timeMultiplier") private NumericField timeMultiplier;
    @BindToName("moonPhase") private NumericField moonPhase;
    @BindToName("innerRadius") private NumericField innerRadius;
    @BindToName("outerRadius") private NumericField outerRadius;
    @BindToName("heightPosition") private NumericField heightPosition;
    @BindToName("rayleighMultiplier") private NumericField rayleighMultiplier;
    @BindToName("mieMultiplier") private NumericField mieMultiplier;
    @BindToName("sunIntensity") private NumericField sunIntensity;
    @BindToName("waveLength") private Vec3Field waveLength;
    /**
     * The layout name g is bound to mieAsymmetry, which holds the value kept in
     * AtmosphereManager.Options.g.
     */
    @BindToName("g") private NumericField mieAsymmetry;
    @BindToName("exposure") private NumericField exposure;
    @BindToName("numSamples") private NumericIntField numSamples;
    @BindToName("cloudLayer") private CheckButton cloudLayer;
    @BindToName("volCloud") private CheckButton volCloud;
    @BindToName("windSpeed") private NumericField windSpeed;
    @BindToName("autoUpdate") private CheckButton autoUpdate;
    @BindToName("windDir") private NumericField windDir;
    @BindToName("lightResponse") private Vec4Field lightResponse;
    @BindToName("ambientFactors") private Vec4Field ambientFactors;
    @BindToName("weather") private Vec2Field weather;
    @BindToName("lightnings") private CheckButton lightnings;
    /**
     * The layout names lightningsAT and lightningsTM are bound to lightningsApparitionTime and
     * lightningsTimeMultiplier, so a rename in the layout must keep these strings.
     */
    @BindToName("lightningsAT") private NumericField lightningsApparitionTime;
    @BindToName("lightningsColor") private Color3Field lightningsColor;
    @BindToName("lightningsTM") private NumericField lightningsTimeMultiplier;

    @BindAutoInit
    public final void widgetAutoInit() {
        // bindTo runs first so that the BindToName fields refer to layout widgets before listeners
        // are added to volCloud and lightnings.
        this.bindTo(this);
        // One listener is shared because syncUi reads both check buttons, so toggling either one
        // refreshes both sections.
        ChangeListener changeListener = event -> this.syncUi();
        this.volCloud.addChangeListener(changeListener);
        this.lightnings.addChangeListener(changeListener);
    }

    /**
     * Unlike SoldelioPanel, these sections are enabled or disabled rather than hidden, so they stay
     * visible while switched off.
     */
    public final void syncUi() {
        this.volCloudPanel.setEnabled(this.volCloud.isSelected());
        this.lightningsPanel.setEnabled(this.lightnings.isSelected());
    }

    /**
     * Reads from three sources: the atmosphere options, the volumetric cloud manager with its
     * clouds and lightning manager, and the controller for time and moon phase. The managers and
     * clouds are used without null checks, so skyx must already have them.
     */
    public final void resetSettings(SkyX skyx, BasicController controller) {
        AtmosphereManager.Options atmosphereManagerOptions = skyx.getAtmosphereManager().getOptions();

        VolCloudsManager volCloudsManager = skyx.getVolCloudsManager();
        VolClouds volClouds = volCloudsManager.getVolClouds();
        LightningManager lightningManager = volClouds.getLightningManager();

        // A fresh Vec3 is passed in to receive the controller's time, so the widget gets its own
        // vector.
        this.time.setVector(controller.getTime(new Vec3()));
        this.timeMultiplier.setNumeric(skyx.getTimeMultiplier());
        this.moonPhase.setNumeric(controller.getMoonPhase());
        this.innerRadius.setNumeric(atmosphereManagerOptions.innerRadius);
        this.outerRadius.setNumeric(atmosphereManagerOptions.outerRadius);
        this.heightPosition.setNumeric(atmosphereManagerOptions.heightPosition);
        this.rayleighMultiplier.setNumeric(atmosphereManagerOptions.rayleighMultiplier);
        this.mieMultiplier.setNumeric(atmosphereManagerOptions.mieMultiplier);
        this.sunIntensity.setNumeric(atmosphereManagerOptions.sunIntensity);
        // Cloning means the widget does not hold the options object's own waveLength instance.
        this.waveLength.setVector(atmosphereManagerOptions.waveLength.clone());
        this.mieAsymmetry.setNumeric(atmosphereManagerOptions.g);
        this.exposure.setNumeric(atmosphereManagerOptions.exposure);
        this.numSamples.setNumeric(atmosphereManagerOptions.numberOfSamples);
        // This is checked when at least one cloud layer exists, not from a stored flag; with zero
        // layers it shows unchecked.
        this.cloudLayer.setSelected(!skyx.getCloudsManager().getCloudLayers().isEmpty());
        this.volCloud.setSelected(volCloudsManager.isCreated());
        this.windSpeed.setNumeric(volCloudsManager.getWindSpeed());
        this.autoUpdate.setSelected(volCloudsManager.isAutoUpdate());
        // For example, an engine direction of π/2 radians is shown as 90; getSettings converts it
        // back with toRadians.
        this.windDir.setNumeric(MathFunc.toDegrees(volClouds.getWindDirection()));
        this.lightResponse.setVector(volClouds.getLightResponse(new Vec4()));
        this.ambientFactors.setVector(volClouds.getAmbientFactors(new Vec4()));
        this.weather.setVector(volClouds.getWeather(new Vec2()));
        this.lightnings.setSelected(lightningManager.isEnabled());
        this.lightningsApparitionTime.setNumeric(lightningManager.getAverageLightningApparitionTime());
        // The lightning colour arrives as a Vec3 whose x, y and z are copied into r, g and b.
        this.lightningsColor.setColor(toColor3(lightningManager.getLightningColor(new Vec3())));
        this.lightningsTimeMultiplier.setNumeric(lightningManager.getLightningTimeMultiplier());
    }

    private static Color3 toColor3(Vec3 vec3) {
        return new Color3(vec3.x, vec3.y, vec3.z);
    }

    /**
     * Arguments are positional, so their order must match the AtmospherePreset and
     * AtmosphereManager.Options constructors. The wind direction goes back to radians and the
     * colour back to a Vec3.
     */
    public final AtmospherePreset getSettings() {
        return new AtmospherePreset(
                this.time.getVector(),
                this.getTimeMultiplier(),
                this.moonPhase.getNumeric(),
                new AtmosphereManager.Options(
                        this.innerRadius.getNumeric(),
                        this.outerRadius.getNumeric(),
                        this.heightPosition.getNumeric(),
                        this.rayleighMultiplier.getNumeric(),
                        this.mieMultiplier.getNumeric(),
                        this.sunIntensity.getNumeric(),
                        this.waveLength.getVector(),
                        this.mieAsymmetry.getNumeric(),
                        this.exposure.getNumeric(),
                        this.numSamples.getNumeric()
                ),
                this.cloudLayer.isSelected(),
                this.volCloud.isSelected(),
                this.windSpeed.getNumeric(),
                this.autoUpdate.isSelected(),
                MathFunc.toRadians(this.windDir.getNumeric()),
                this.lightResponse.getVector(),
                this.ambientFactors.getVector(),
                this.weather.getVector(),
                this.lightnings.isSelected(),
                this.lightningsApparitionTime.getNumeric(),
                toVec3(this.lightningsColor.getColor()),
                this.lightningsTimeMultiplier.getNumeric()
        );
    }

    private static Vec3 toVec3(Color3 color3) {
        return new Vec3(color3.r, color3.g, color3.b);
    }

    /**
     * Also used by getSettings, so the preset and direct callers read the same widget.
     */
    public float getTimeMultiplier() {
        return this.timeMultiplier.getNumeric();
    }
}
