/*
 * Each feature check box (sun, foam, depth, smooth, caustics, godrays) drives the visibility of
 * its own sub-panel through syncUi, whereas the projected grid, Perlin and FFT panels are shown or
 * hidden only by resetSettings according to the engine's module and noise types. applySettings
 * rebuilds the whole component list from the check boxes and writes every scalar value whether or
 * not its component is enabled. Module and noise options are written only when their panel is
 * visible and the live object still has the matching type. A Real noise is unwrapped to its inner
 * Perlin noise in both directions.
 */
package ixledex.hydraxskyx.ui;

import ixledex.tool.plugin.ui.widget.NumericField;
import ixledex.tool.plugin.ui.widget.NumericIntField;
import ixledex.tool.plugin.ui.widget.math.Vec2Field;
import ixledex.tool.plugin.ui.widget.math.Vec3Field;

import com.ixledex.effects.soldelio.FFT;
import com.ixledex.effects.soldelio.SoldeLio;
import com.ixledex.effects.soldelio.SoldeLioComponent;
import com.ixledex.effects.soldelio.Module;
import com.ixledex.effects.soldelio.Noise;
import com.ixledex.effects.soldelio.Perlin;
import com.ixledex.effects.soldelio.ProjectedGrid;
import com.ixledex.effects.soldelio.Real;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.math.Vec3;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.CheckButton;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

/**
 * Editor panel for SoldeLio water settings; resetSettings copies engine values into the widgets and
 * applySettings writes them back, with module and noise sections shown only when the engine uses
 * that type.
 */
@WidgetXml("/ixledex/hydraxskyx/ui/soldelio-panel.ui.xml")
public class SoldelioPanel extends Panel {
    @BindToName("fullReflectionDistance") private NumericField fullReflectionDistance;
    @BindToName("globalTransparency") private NumericField globalTransparency;
    /**
     * The layout uses the spelling normalDistorsion, and it is bound to the normalDistortion
     * field.
     */
    @BindToName("normalDistorsion") private NumericField normalDistortion;
    /**
     * This widget holds the engine's underwater camera switch delta, read and written through the
     * UnderwaterCameraSwitchDelta accessors.
     */
    @BindToName("underwaterThreshold") private NumericField underwaterThreshold;
    @BindToName("planeError") private NumericField planeError;
    @BindToName("projectedGrid") private Panel projectedGridPanel;
    @BindToName("pgComplexity") private NumericIntField pgComplexity;
    @BindToName("pgElevation") private NumericField pgElevation;
    @BindToName("pgSmooth") private CheckButton pgSmooth;
    @BindToName("pgStrength") private NumericField pgStrength;
    @BindToName("pgChoppyWaves") private CheckButton pgChoppyWaves;
    @BindToName("pgChoppyStrength") private NumericField pgChoppyStrength;
    /**
     * The label shows the runtime class name of the module's noise, or no text when there is none.
     */
    @BindToName("noiseType") private Label noiseType;
    @BindToName("perlin") private Panel perlinPanel;
    @BindToName("fft") private Panel fftPanel;
    @BindToName("fResolution") private NumericIntField fResolution;
    @BindToName("fPhysicalResolution") private NumericField fPhysicalResolution;
    @BindToName("fScale") private NumericField fScale;
    @BindToName("fWindDirection") private Vec2Field fWindDirection;
    @BindToName("fAnimationSpeed") private NumericField fAnimationSpeed;
    @BindToName("fKwPower") private NumericField fKwPower;
    @BindToName("fAmplitude") private NumericField fAmplitude;
    @BindToName("pOctaves") private NumericIntField pOctaves;
    @BindToName("pScale") private NumericField pScale;
    @BindToName("pFallOff") private NumericField pFallOff;
    @BindToName("pAnimSpeed") private NumericField pAnimSpeed;
    @BindToName("pTimeMultiplier") private NumericField pTimeMultiplier;
    @BindToName("sun") private Panel sunPanel;
    @BindToName("sunEnabled") private CheckBox sunEnabled;
    @BindToName("sunStrength") private NumericField sunStrength;
    @BindToName("sunArea") private NumericField sunArea;
    @BindToName("foam") private Panel foamPanel;
    @BindToName("foamEnabled") private CheckBox foamEnabled;
    @BindToName("foamMaxDistance") private NumericField foamMaxDistance;
    @BindToName("foamScale") private NumericField foamScale;
    @BindToName("foamStart") private NumericField foamStart;
    @BindToName("foamTransparency") private NumericField foamTransparency;
    @BindToName("depth") private Panel depthPanel;
    @BindToName("depthEnabled") private CheckBox depthEnabled;
    @BindToName("depthDepthLimit") private NumericField depthDepthLimit;
    @BindToName("depthDistLimit") private NumericField depthDistLimit;
    @BindToName("smooth") private Panel smoothPanel;
    @BindToName("smoothEnabled") private CheckBox smoothEnabled;
    @BindToName("smoothPower") private NumericField smoothPower;
    @BindToName("caustics") private Panel causticsPanel;
    @BindToName("causticsEnabled") private CheckBox causticsEnabled;
    @BindToName("causticsScale") private NumericField causticsScale;
    @BindToName("causticsPower") private NumericField causticsPower;
    @BindToName("causticsEnd") private NumericField causticsEnd;
    /**
     * The two underwater check boxes have no sub-panel, so syncUi and the change listener ignore
     * them.
     */
    @BindToName("underwaterEnabled") private CheckBox underwaterEnabled;
    @BindToName("underwaterReflectionEnabled") private CheckBox underwaterReflectionEnabled;
    @BindToName("godrays") private Panel godraysPanel;
    @BindToName("godraysEnabled") private CheckBox godraysEnabled;
    @BindToName("godraysExposure") private Vec3Field godraysExposure;
    @BindToName("godraysIntensity") private NumericField godraysIntensity;

    @BindAutoInit
    public final void widgetAutoInit() {
        this.bindTo(this);
        // Each of the six listened check boxes owns a sub-panel, and one listener serves all of
        // them because syncUi refreshes every panel together.
        ChangeListener changeListener = event -> this.syncUi();
        this.sunEnabled.addChangeListener(changeListener);
        this.foamEnabled.addChangeListener(changeListener);
        this.depthEnabled.addChangeListener(changeListener);
        this.smoothEnabled.addChangeListener(changeListener);
        this.causticsEnabled.addChangeListener(changeListener);
        this.godraysEnabled.addChangeListener(changeListener);
    }

    /**
     * Only the feature sections are handled here; the projected grid, Perlin and FFT panels keep
     * whatever visibility resetSettings gave them.
     */
    public final void syncUi() {
        this.sunPanel.setVisible(this.sunEnabled.isSelected());
        this.foamPanel.setVisible(this.foamEnabled.isSelected());
        this.depthPanel.setVisible(this.depthEnabled.isSelected());
        this.smoothPanel.setVisible(this.smoothEnabled.isSelected());
        this.causticsPanel.setVisible(this.causticsEnabled.isSelected());
        this.godraysPanel.setVisible(this.godraysEnabled.isSelected());
    }

    public void resetSettings(SoldeLio soldelio) {
        this.fullReflectionDistance.setNumeric(soldelio.getFullReflectionDistance());
        this.globalTransparency.setNumeric(soldelio.getGlobalTransparency());
        this.normalDistortion.setNumeric(soldelio.getNormalDistortion());
        this.underwaterThreshold.setNumeric(soldelio.getUnderwaterCameraSwitchDelta());
        this.planeError.setNumeric(soldelio.getPlanesError());

        // The module is dereferenced further down without a null check, so the engine must have
        // one.
        Module module = soldelio.getModule();
        boolean isProjectedGrid = module instanceof ProjectedGrid;
        // For a module that is not a ProjectedGrid, the panel is hidden and its widgets keep their
        // earlier values.
        this.projectedGridPanel.setVisible(isProjectedGrid);
        if (isProjectedGrid) {
            ProjectedGrid.Options projectedGridOptions = ((ProjectedGrid) module).getOptions();
            this.pgComplexity.setNumeric(projectedGridOptions.complexity);
            this.pgElevation.setNumeric(projectedGridOptions.elevation);
            this.pgSmooth.setSelected(projectedGridOptions.smooth);
            this.pgStrength.setNumeric(projectedGridOptions.strength);
            this.pgChoppyWaves.setSelected(projectedGridOptions.choppyWaves);
            this.pgChoppyStrength.setNumeric(projectedGridOptions.choppyStrength);
        }
        Noise noise = module.getNoise();
        // This is set before Real is unwrapped, so for a Real noise the label reads the wrapper's
        // class while the Perlin panel shows the inner noise.
        this.noiseType.setText(noise == null ? null : noise.getClass().getSimpleName());
        // A Real noise carries a Perlin noise, and that inner noise is what the Perlin panel
        // edits.
        if (noise instanceof Real) {
            noise = ((Real) noise).getPerlinNoise();
        }
        // With no noise, both instanceof checks are false, so the Perlin and FFT panels are both
        // hidden.
        boolean isPerlin = noise instanceof Perlin;
        this.perlinPanel.setVisible(isPerlin);
        if (isPerlin) {
            Perlin.Options perlinOptions = ((Perlin) noise).getOptions();
            this.pOctaves.setNumeric(perlinOptions.octaves);
            this.pScale.setNumeric(perlinOptions.scale);
            this.pFallOff.setNumeric(perlinOptions.fallOff);
            this.pAnimSpeed.setNumeric(perlinOptions.animSpeed);
            this.pTimeMultiplier.setNumeric(perlinOptions.timeMultiplier);
        }
        boolean isFft = noise instanceof FFT;
        this.fftPanel.setVisible(isFft);
        if (isFft) {
            FFT.Options fftOptions = ((FFT) noise).getOptions();
            this.fResolution.setNumeric(fftOptions.resolution);
            this.fPhysicalResolution.setNumeric(fftOptions.physicalResolution);
            this.fScale.setNumeric(fftOptions.scale);
            // The wind direction is cloned so the widget does not share the options object's
            // vector.
            this.fWindDirection.setVector(fftOptions.windDirection.clone());
            this.fAnimationSpeed.setNumeric(fftOptions.animationSpeed);
            this.fKwPower.setNumeric(fftOptions.kwPower);
            this.fAmplitude.setNumeric(fftOptions.amplitude);
        }

        // Each feature loads its enabled flag and its values. Values are loaded even when the flag
        // is off, so a section that is later shown starts from the engine's current numbers.
        this.sunEnabled.setSelected(soldelio.isComponent(SoldeLioComponent.SUN));
        this.sunStrength.setNumeric(soldelio.getSunStrength());
        this.sunArea.setNumeric(soldelio.getSunArea());

        this.foamEnabled.setSelected(soldelio.isComponent(SoldeLioComponent.FOAM));
        this.foamMaxDistance.setNumeric(soldelio.getFoamMaxDistance());
        this.foamScale.setNumeric(soldelio.getFoamScale());
        this.foamStart.setNumeric(soldelio.getFoamStart());
        this.foamTransparency.setNumeric(soldelio.getFoamTransparency());

        this.depthEnabled.setSelected(soldelio.isComponent(SoldeLioComponent.DEPTH));
        this.depthDepthLimit.setNumeric(soldelio.getDepthLimit());
        this.depthDistLimit.setNumeric(soldelio.getDistLimit());

        this.smoothEnabled.setSelected(soldelio.isComponent(SoldeLioComponent.SMOOTH));
        this.smoothPower.setNumeric(soldelio.getSmoothPower());

        this.causticsEnabled.setSelected(soldelio.isComponent(SoldeLioComponent.CAUSTICS));
        this.causticsScale.setNumeric(soldelio.getCausticsScale());
        this.causticsPower.setNumeric(soldelio.getCausticsPower());
        this.causticsEnd.setNumeric(soldelio.getCausticsEnd());

        this.underwaterEnabled.setSelected(soldelio.isComponent(SoldeLioComponent.UNDERWATER));
        this.underwaterReflectionEnabled.setSelected(soldelio.isComponent(SoldeLioComponent.UNDERWATER_REFLECTIONS));
        this.godraysEnabled.setSelected(soldelio.isComponent(SoldeLioComponent.UNDERWATER_GODRAYS));
        // A new Vec3 is passed in to receive the exposure, so the widget gets its own vector.
        this.godraysExposure.setVector(soldelio.getGodRaysExposure(new Vec3()));
        this.godraysIntensity.setNumeric(soldelio.getGodRaysIntensity());
    }

    public void applySettings(SoldeLio soldelio) {
        // Components are collected in a fixed order from the check boxes; with nothing checked an
        // empty list is passed, and setComponents receives the full list each time.
        Array<SoldeLioComponent> components = new Array<>();
        if (this.sunEnabled.isSelected()) {
            components.add(SoldeLioComponent.SUN);
        }
        if (this.foamEnabled.isSelected()) {
            components.add(SoldeLioComponent.FOAM);
        }
        if (this.depthEnabled.isSelected()) {
            components.add(SoldeLioComponent.DEPTH);
        }
        if (this.smoothEnabled.isSelected()) {
            components.add(SoldeLioComponent.SMOOTH);
        }
        if (this.causticsEnabled.isSelected()) {
            components.add(SoldeLioComponent.CAUSTICS);
        }
        if (this.underwaterEnabled.isSelected()) {
            components.add(SoldeLioComponent.UNDERWATER);
        }
        if (this.underwaterReflectionEnabled.isSelected()) {
            components.add(SoldeLioComponent.UNDERWATER_REFLECTIONS);
        }
        if (this.godraysEnabled.isSelected()) {
            components.add(SoldeLioComponent.UNDERWATER_GODRAYS);
        }
        soldelio.setComponents(components);

        // Scalar settings are written even for features left unchecked, so their values are kept
        // for when the feature is enabled again.
        soldelio.setFullReflectionDistance(this.fullReflectionDistance.getNumeric());
        soldelio.setGlobalTransparency(this.globalTransparency.getNumeric());
        soldelio.setNormalDistortion(this.normalDistortion.getNumeric());
        soldelio.setUnderwaterCameraSwitchDelta(this.underwaterThreshold.getNumeric());
        soldelio.setPlanesError(this.planeError.getNumeric());

        soldelio.setSunStrength(this.sunStrength.getNumeric());
        soldelio.setSunArea(this.sunArea.getNumeric());

        soldelio.setFoamMaxDistance(this.foamMaxDistance.getNumeric());
        soldelio.setFoamScale(this.foamScale.getNumeric());
        soldelio.setFoamStart(this.foamStart.getNumeric());
        soldelio.setFoamTransparency(this.foamTransparency.getNumeric());

        soldelio.setDepthLimit(this.depthDepthLimit.getNumeric());
        soldelio.setDistLimit(this.depthDistLimit.getNumeric());

        soldelio.setSmoothPower(this.smoothPower.getNumeric());

        soldelio.setCausticsScale(this.causticsScale.getNumeric());
        soldelio.setCausticsPower(this.causticsPower.getNumeric());
        soldelio.setCausticsEnd(this.causticsEnd.getNumeric());

        soldelio.setGodRaysExposure(this.godraysExposure.getVector());
        soldelio.setGodRaysIntensity(this.godraysIntensity.getNumeric());

        Module module = soldelio.getModule();
        // Panel visibility reflects the module type at the last resetSettings, and the instanceof
        // check guards against the module having changed since then. The options are edited where
        // getOptions returns them and then passed back through setOptions.
        if (this.projectedGridPanel.isVisible() && module instanceof ProjectedGrid) {
            ProjectedGrid projectedGrid = (ProjectedGrid) module;
            ProjectedGrid.Options projectedGridOptions = projectedGrid.getOptions();
            projectedGridOptions.complexity = this.pgComplexity.getNumeric();
            projectedGridOptions.elevation = this.pgElevation.getNumeric();
            projectedGridOptions.smooth = this.pgSmooth.isSelected();
            projectedGridOptions.strength = this.pgStrength.getNumeric();
            projectedGridOptions.choppyWaves = this.pgChoppyWaves.isSelected();
            projectedGridOptions.choppyStrength = this.pgChoppyStrength.getNumeric();
            projectedGrid.setOptions(projectedGridOptions);
        }
        // The same unwrapping as in resetSettings, so the Perlin widgets write into the Perlin
        // noise inside a Real noise.
        Noise noise = module.getNoise();
        if (noise instanceof Real) {
            noise = ((Real) noise).getPerlinNoise();
        }
        if (this.perlinPanel.isVisible() && noise instanceof Perlin) {
            Perlin perlin = (Perlin) noise;
            Perlin.Options perlinOptions = perlin.getOptions();
            perlinOptions.octaves = this.pOctaves.getNumeric();
            perlinOptions.scale = this.pScale.getNumeric();
            perlinOptions.fallOff = this.pFallOff.getNumeric();
            perlinOptions.animSpeed = this.pAnimSpeed.getNumeric();
            perlinOptions.timeMultiplier = this.pTimeMultiplier.getNumeric();
            perlin.setOptions(perlinOptions);
        }
        if (this.fftPanel.isVisible() && noise instanceof FFT) {
            FFT fft = (FFT) noise;
            FFT.Options fftOptions = fft.getOptions();
            fftOptions.resolution = this.fResolution.getNumeric();
            fftOptions.physicalResolution = this.fPhysicalResolution.getNumeric();
            fftOptions.scale = this.fScale.getNumeric();
            // The wind direction is copied into the existing options vector with set rather than
            // replaced.
            fftOptions.windDirection.set(this.fWindDirection.getVector());
            fftOptions.animationSpeed = this.fAnimationSpeed.getNumeric();
            fftOptions.kwPower = this.fKwPower.getNumeric();
            fftOptions.amplitude = this.fAmplitude.getNumeric();
            fft.setOptions(fftOptions);
        }
    }
}
