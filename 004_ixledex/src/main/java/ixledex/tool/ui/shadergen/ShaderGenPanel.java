/*
 * A panel for editing the shader generator settings of one model and then generating or clearing
 * that model's shaders. widgetAutoInit binds the named widgets, installs listeners and sets the
 * label texts. init copies the config held by context.s().l() into the widgets, but only on its
 * first call. The generate action writes the widget state back into that same config object before
 * running a GenerateModelTask. The generate and unload actions each notify the optional
 * ShaderChangeListener when their task calls onValid, and the enabled flag given to init decides
 * whether both sub-panels accept input.
 */
package ixledex.tool.ui.shadergen;

import app.AppContext;
import app.GenerateModelTask;
import app.ClearModelShadersTask;
import app.Strings;
import app.ValidCallback;

import com.ixledex.io.event.ChangeListener;
import com.ixledex.model.Model;
import com.ixledex.shader.ShaderGenerator;
import com.ixledex.shader.ShaderGeneratorConfig;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

@WidgetXml("/ixledex/tool/ui/shadergen/shader-gen.ui.xml")
public class ShaderGenPanel extends Panel
{
	////	CALLBACK	////

	public static interface ShaderChangeListener
	{
		/**
		 * Called from the onValid callbacks of the generate and clear tasks, after the model's
		 * shaders have been rebuilt or removed.
		 */
		public abstract void onShaderChange();
	}

	////	FIELDS	////

	private AppContext context;
	/**
	 * May stay null; every notification checks for null before calling it.
	 */
	ShaderChangeListener callback;

	/**
	 * The model handed to GenerateModelTask and ClearModelShadersTask; it is replaced on each init
	 * call.
	 */
	private Model model;
	/**
	 * Starts false, so the setPanelsEnabled call at the end of widgetAutoInit disables both panels
	 * until init passes isBinding as true.
	 */
	private boolean enabled;

	@BindToName("shadergen-panel1")
	private Panel firstPanel;
	@BindToName("shadergen-panel2")
	private Panel secondPanel;

	@BindToName("shadergen-meshopts")
	private Label meshOptionsLabel;
	@BindToName("shadergen-gpumorph")
	private CheckBox gpuMorphCheck;
	@BindToName("shadergen-gpumorphtarget")
	private CheckBox gpuMorphTargetCheck;
	@BindToName("shadergen-gpuskin")
	private CheckBox gpuSkinCheck;

	@BindToName("shadergen-matopts")
	private Label materialOptionsLabel;
	@BindToName("shadergen-numlightslabel")
	private Label numLightsLabel;
	@BindToName("shadergen-lightAlgolabel")
	private Label lightingAlgoLabel;
	@BindToName("shadergen-numlights")
	private TextField numLightsField;
	@BindToName("shadergen-lightAlgo")
	private ComboBox<ShaderGeneratorConfig.LightingAlgo> lightingAlgoCombo;
	@BindToName("shadergen-diffuse")
	private CheckBox diffuseCheck;
	@BindToName("shadergen-diffuse2")
	private CheckBox diffuse2Check;
	@BindToName("shadergen-opacity")
	private CheckBox opacityCheck;
	@BindToName("shadergen-normal")
	private CheckBox normalCheck;
	@BindToName("shadergen-normalObjectSpace")
	private CheckBox normalObjectSpaceCheck;
	@BindToName("shadergen-height")
	private CheckBox heightCheck;
	@BindToName("shadergen-specular")
	private CheckBox specularCheck;
	@BindToName("shadergen-emission")
	private CheckBox emissionCheck;
	@BindToName("shadergen-reflection")
	private CheckBox reflectionCheck;
	@BindToName("shadergen-refraction")
	private CheckBox refractionCheck;
	@BindToName("shadergen-lightmap")
	private CheckBox lightmapCheck;

	@BindToName("shadergen-generate")
	private Label generateLabel;
	@BindToName("shadergen-unload")
	private Label unloadLabel;
	@BindToName("shadergen-allopts")
	private Label allOptionsLabel;
	@BindToName("shadergen-fast")
	private CheckBox fastCheck;

	////	METHODS	////

	public final void init(AppContext context, Model model, boolean isBinding)
	{
		// context is null only before the first init, so the widgets are seeded from the config
		// once; later calls keep whatever the user has set in them.
		final boolean firstInit = this.context==null;

		this.context = context;
		this.model = model;
		this.enabled = isBinding;

		if(firstInit)
		{
			final ShaderGenPanel t = this;
			final ShaderGeneratorConfig c = context.s().l().config;
			t.gpuMorphCheck.setSelected(c.morphingEnabled);
			t.gpuMorphTargetCheck.setSelected(c.morphTargetsEnabled);
			t.gpuSkinCheck.setSelected(c.skinningEnabled);
			t.numLightsField.setText(Integer.toString(c.maxNumLights));
			t.lightingAlgoCombo.setSelectedElement(c.lightingAlgo);
			t.diffuseCheck.setSelected(c.diffuseMapping);
			t.diffuse2Check.setSelected(c.diffuse2Mapping);
			t.opacityCheck.setSelected(c.opacityMapping);
			t.normalCheck.setSelected(c.normalMapping);
			t.normalObjectSpaceCheck.setSelected(c.objectSpaceNormapMap);
			// Object-space normals only make sense with normal mapping, so this option follows
			// normalCheck, as the change listener does.
			t.normalObjectSpaceCheck.setEnabled(t.normalCheck.isSelected());
			t.heightCheck.setSelected(c.parallaxMapping);
			t.reflectionCheck.setSelected(c.reflection);
			t.refractionCheck.setSelected(c.refraction);
			t.specularCheck.setSelected(c.specularMapping);
			t.emissionCheck.setSelected(c.emissionMapping);
			t.lightmapCheck.setSelected(c.lightmap);
		}

		// Runs on every init call, so switching isBinding re-enables or disables the panels even
		// when the widgets are not reseeded.
		this.setPanelsEnabled();
	}

	public final void setCallback(ShaderChangeListener callback)
	{
		this.callback = callback;
	}

	public final ShaderChangeListener getCallback()
	{
		return this.callback;
	}

	////	PRIVATE METHODS	////

	private void updateWidgets()
	{
		// Overwrites the widgets with the shared config's current values, discarding unsaved
		// widget edits.
		final ShaderGeneratorConfig config = context.s().l().config;
		gpuMorphCheck.setSelected(config.morphingEnabled);
		gpuMorphTargetCheck.setSelected(config.morphTargetsEnabled);
		gpuSkinCheck.setSelected(config.skinningEnabled);
		numLightsField.setText(Integer.toString(config.maxNumLights));
		lightingAlgoCombo.setSelectedElement(config.lightingAlgo);
		diffuseCheck.setSelected(config.diffuseMapping);
		diffuse2Check.setSelected(config.diffuse2Mapping);
		opacityCheck.setSelected(config.opacityMapping);
		normalCheck.setSelected(config.normalMapping);
		normalObjectSpaceCheck.setSelected(config.objectSpaceNormapMap);
		normalObjectSpaceCheck.setEnabled(normalCheck.isSelected());
		heightCheck.setSelected(config.parallaxMapping);
		reflectionCheck.setSelected(config.reflection);
		refractionCheck.setSelected(config.refraction);
		specularCheck.setSelected(config.specularMapping);
		emissionCheck.setSelected(config.emissionMapping);
		lightmapCheck.setSelected(config.lightmap);
	}

	private void setPanelsEnabled()
	{
		final boolean enabled = this.enabled;
		firstPanel.setEnabled(enabled);
		secondPanel.setEnabled(enabled);
	}

	/**
	 * Writes the widget state straight into the generator's own config object, so the change
	 * persists for every later user of context.s().l(); it returns that same generator, not a
	 * copy.
	 */
	private ShaderGenerator collectGenerator()
	{
		final ShaderGenerator gen = context.s().l();
		final ShaderGeneratorConfig config = gen.config;
		config.morphingEnabled = gpuMorphCheck.isSelected();
		config.morphTargetsEnabled = gpuMorphTargetCheck.isSelected();
		config.skinningEnabled = gpuSkinCheck.isSelected();
		// The current maxNumLights is passed as the fallback argument, so a value that cannot be
		// read as a number does not replace the stored count.
		config.maxNumLights = numLightsField.getTextAsIntOrSet(config.maxNumLights);
		config.lightingAlgo = lightingAlgoCombo.getSelectedElement();
		config.diffuseMapping = diffuseCheck.isSelected();
		config.diffuse2Mapping = diffuse2Check.isSelected();
		config.opacityMapping = opacityCheck.isSelected();
		config.normalMapping = normalCheck.isSelected();
		config.objectSpaceNormapMap = normalObjectSpaceCheck.isSelected();
		config.parallaxMapping = heightCheck.isSelected();
		config.reflection = reflectionCheck.isSelected();
		config.refraction = refractionCheck.isSelected();
		config.specularMapping = specularCheck.isSelected();
		config.emissionMapping = emissionCheck.isSelected();
		config.lightmap = lightmapCheck.isSelected();
		config.fast = fastCheck.isSelected();

		return gen;
	}

	@BindAutoInit
	public final void widgetAutoInit()
	{
		// Fills the @BindToName fields from the layout; every statement below dereferences those
		// fields, so this call must come first.
		this.bindTo(this);

		////

		final ChangeListener cl = (e) ->
		{
			// Shared by every option widget, but it only reads normalCheck, so any change keeps
			// the object-space checkbox enabled exactly while normal mapping is selected.
			normalObjectSpaceCheck.setEnabled(normalCheck.isSelected());
		};
		gpuMorphCheck.addChangeListener(cl);
		gpuMorphTargetCheck.addChangeListener(cl);
		gpuSkinCheck.addChangeListener(cl);
		numLightsField.addChangeListener(cl);
		lightingAlgoCombo.addChangeListener(cl);
		diffuseCheck.addChangeListener(cl);
		diffuse2Check.addChangeListener(cl);
		opacityCheck.addChangeListener(cl);
		normalCheck.addChangeListener(cl);
		normalObjectSpaceCheck.addChangeListener(cl);
		heightCheck.addChangeListener(cl);
		specularCheck.addChangeListener(cl);
		emissionCheck.addChangeListener(cl);
		reflectionCheck.addChangeListener(cl);
		refractionCheck.addChangeListener(cl);
		lightmapCheck.addChangeListener(cl);
		fastCheck.addChangeListener(cl);

		// Offers every LightingAlgo constant, in declaration order, so any value init later
		// selects from the config is in the list.
		lightingAlgoCombo.setElements(ShaderGeneratorConfig.LightingAlgo.values());

		////

		generateLabel.addActionListener((e) ->
		{
			// Copies the widgets into the shared config just before generating, so the task sees
			// the current choices, including the fast flag.
			final ShaderGenPanel t = this;
			final ShaderGeneratorConfig c = this.context.s().l().config;
			c.morphingEnabled = t.gpuMorphCheck.isSelected();
			c.morphTargetsEnabled = t.gpuMorphTargetCheck.isSelected();
			c.skinningEnabled = t.gpuSkinCheck.isSelected();
			c.maxNumLights = t.numLightsField.getTextAsIntOrSet(c.maxNumLights);
			c.lightingAlgo = t.lightingAlgoCombo.getSelectedElement();
			c.diffuseMapping = t.diffuseCheck.isSelected();
			c.diffuse2Mapping = t.diffuse2Check.isSelected();
			c.opacityMapping = t.opacityCheck.isSelected();
			c.normalMapping = t.normalCheck.isSelected();
			c.objectSpaceNormapMap = t.normalObjectSpaceCheck.isSelected();
			c.parallaxMapping = t.heightCheck.isSelected();
			c.reflection = t.reflectionCheck.isSelected();
			c.refraction = t.refractionCheck.isSelected();
			c.specularMapping = t.specularCheck.isSelected();
			c.emissionMapping = t.emissionCheck.isSelected();
			c.lightmap = t.lightmapCheck.isSelected();
			c.fast = t.fastCheck.isSelected();

			// Generation runs against the app's current module; the listener is notified only
			// through onValid, so it is not called by this path when the task does not call
			// onValid.
			new GenerateModelTask(this.model, new ValidCallback()
			{
				private void notifyShaderChange(){if(ShaderGenPanel.this.callback!=null)ShaderGenPanel.this.callback.onShaderChange();}

				@Override
				public final void onValid(Object param)
				{this.notifyShaderChange();}
			}).run(this.context.getCurrentModule());
		});

		unloadLabel.addActionListener((e) ->
		{
			// Clearing leaves the config and the widgets unchanged and only notifies the listener
			// when the task calls onValid.
			new ClearModelShadersTask(this.model, new ValidCallback()
			{
				private void notifyShaderChange(){if(ShaderGenPanel.this.callback!=null)ShaderGenPanel.this.callback.onShaderChange();}

				@Override
				public final void onValid(Object param)
				{this.notifyShaderChange();}
			}).run(this.context.getCurrentModule());
		});

		////

		unloadLabel.setTextObject(Strings.unload);
		// Texts come from Strings objects, not literal text.
		generateLabel.setTextObject(Strings.generate);
		meshOptionsLabel.setTextObject(Strings.meshOptions);
		materialOptionsLabel.setTextObject(Strings.materialOptions);
		gpuMorphCheck.setTextObject(Strings.gpuMorph);
		gpuMorphTargetCheck.setTextObject(Strings.gpuMorphTarget);
		gpuSkinCheck.setTextObject(Strings.gpuSkin);
		specularCheck.setTextObject(Strings.specularMap);
		emissionCheck.setTextObject(Strings.emissionMap);
		refractionCheck.setTextObject(Strings.refractionMap);
		reflectionCheck.setTextObject(Strings.reflectionMap);
		lightmapCheck.setTextObject(Strings.lightmap);
		heightCheck.setTextObject(Strings.heightMap);
		normalCheck.setTextObject(Strings.normalMap);
		normalObjectSpaceCheck.setTextObject(Strings.normalMapObjectSpace);
		diffuse2Check.setTextObject(Strings.diffuse2Map);
		opacityCheck.setTextObject(Strings.opacityMap);
		diffuseCheck.setTextObject(Strings.diffuseMap);
		allOptionsLabel.setTextObject(Strings.generalOptions);
		fastCheck.setTextObject(Strings.fast);
		numLightsLabel.setTextObject(Strings.maxNumLights);
		lightingAlgoLabel.setTextObject(Strings.lightingAlgo);

		////

		this.setPanelsEnabled();
	}
}
