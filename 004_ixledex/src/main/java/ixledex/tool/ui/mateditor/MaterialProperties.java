/*
 * Shows and edits one material's name and surface settings. bindMaterial, reached from init or
 * bindEditor, stores the material and its surface as a SurfaceStandard and/or a Surface, then
 * enables and fills the widgets to match. widgetAutoInit registers listeners that read those
 * fields each time they fire, so rebinding redirects them without registering them again. Each
 * edit compares the widget value with the surface, then calls notifyBeforeChange, writes the value
 * and calls notifyAfterChange; a few edits also report to the editor callback.
 */
package ixledex.tool.ui.mateditor;

import app.Strings;

import ixledex.tool.plugin.ui.widget.ChangeListener2;
import ixledex.tool.plugin.ui.widget.math.Color3Field;
import ixledex.tool.ui.mateditor.MaterialEditor.EditorCallback;

import com.ixledex.io.event.ChangeEvent;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.material.IMaterial;
import com.ixledex.material.ISurface;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.Surface;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.model.util.Utils;
import com.ixledex.texture.TextureID;
import com.ixledex.texture.TextureID.AlphaMode;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Slider2;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

/**
 * Widget-type panel that displays properties of a material
 */
@WidgetXml("/ixledex/tool/ui/mateditor/mat-properties.ui.xml")
public class MaterialProperties extends Panel
{
	/**
	 * Null when bound through init; the name field is then read-only.
	 */
	private MaterialEditor editor;
	
	/** the edited material */
	private IMaterial material;
	/** the currently edited standard surface (optional) */
	private SurfaceStandard standardSurface;
	/** the currently edited Surface */
	private Surface surface;
	
	/**
	 * Connection to code that can react upon events from the MaterialEditor
	 * like properties changing.
	 */
	private EditorCallback editorCallback;

	/**
	 * addChangeEventListener also registers each of these on the four color fields.
	 */
	private final Array<ChangeListener2> changeEventListeners = new Array<ChangeListener2>(); 
	
	@BindToName("matproperties-namelabel")
	private Label nameLabel;
	@BindToName("matproperties-name")
	private TextField nameField;
	
	@BindToName("matproperties-standard")
	private Panel standardPanel;
	@BindToName("matproperties-shader")
	private Panel shaderPanel;
	
	@BindToName("matproperties-colorlabel")
	private Label colorLabel;
	
	@BindToName("matproperties-ambientlabel")
	private Label ambientLabel;
	@BindToName("matproperties-ambient")
	private Color3Field ambientField;
	
	@BindToName("matproperties-diffuselabel")
	private Label diffuseLabel;
	@BindToName("matproperties-diffuse")
	private Color3Field diffuseField;
	
	@BindToName("matproperties-specularlabel")
	private Label specularLabel;
	@BindToName("matproperties-specular")
	private Color3Field specularField;
	
	@BindToName("matproperties-emissivelabel")
	private Label emissiveLabel;
	@BindToName("matproperties-emissive")
	private Color3Field emissiveField;
	
	@BindToName("matproperties-shininesslabel")
	private Label shininessLabel;
	@BindToName("matproperties-shininess")
	private Slider2 shininessSlider;
	
	@BindToName("matproperties-blendinglabel")
	private Label blendingLabel;
	@BindToName("matproperties-transparencylabel")
	private Label transparencyLabel;
	@BindToName("matproperties-transparency")
	private Slider2 transparencySlider;

	@BindToName("matproperties-alpha")
	private CheckBox alphaCheck;
	@BindToName("matproperties-alphatest")
	private CheckBox alphaTestCheck;
	
	@BindToName("matproperties-lighting")
	private CheckBox lightingCheck;
	@BindToName("matproperties-twosided")
	private CheckBox twoSidedCheck;
	
	
	@BindToName("matproperties-alphamodelabel")
	private Label alphaModeLabel;
	@BindToName("matproperties-alphamode")
	private ComboBox<TextureID.AlphaMode> alphaModeBox;

	
	public MaterialProperties ()
	{
	}

	
	/**
	 * Binds a material without an editor, so renaming stays disabled.
	 */
	public final void init (IMaterial material, EditorCallback callback)
	{
		bindMaterial(null, material, callback);
	}
	
	/**
	 * Initializes to the properties of a given MaterialEditor.
	 */
	final void bindEditor (MaterialEditor editor, EditorCallback callback)
	{
		bindMaterial(editor, editor.material, callback);
	}
	
	
	
	private void bindMaterial (MaterialEditor editor, IMaterial material, EditorCallback callback)
	{
		this.editor = editor;
		this.material = material;
		
		editorCallback = callback;
		
		// Both surface references are cleared first so nothing from a previously bound material is
		// kept.
		standardSurface = null;
		surface = null;
		
		if (material != null)
		{
			@SuppressWarnings("rawtypes")
			ISurface s = material.getSurface(null);
			
			// The two checks are independent; a surface can fill both fields, one of them or
			// neither.
			if (s instanceof SurfaceStandard)
				standardSurface = (SurfaceStandard)s;
			
			if (s instanceof Surface)
				surface = (Surface)s;
		}
			
		boolean enabled = material != null;
		nameField.setEnabled(enabled);
		// With no material the name field is cleared.
		nameField.setText((enabled) ? material.getName() : null);
		// Renaming needs the editor's model for Utils.renameMaterial, and the name listener casts
		// the material to MaterialStandard, so the field is editable only with an editor, a model
		// and a standard surface.
		nameField.setEditable(editor != null && editor.model != null && standardSurface != null);

		
		{
			boolean surfaceEditable = standardSurface != null;
			standardPanel.setVisible(surfaceEditable);
			
			ambientField.setEnabled(surfaceEditable);
			diffuseField.setEnabled(surfaceEditable);
			specularField.setEnabled(surfaceEditable);
			emissiveField.setEnabled(surfaceEditable);
			shininessSlider.setEnabled(surfaceEditable);
			transparencySlider.setEnabled(surfaceEditable);
			
			alphaCheck.setEnabled(surfaceEditable);
			alphaTestCheck.setEnabled(surfaceEditable);
			lightingCheck.setEnabled(surfaceEditable);
			twoSidedCheck.setEnabled(surfaceEditable);

			
			{
				if (surfaceEditable)
				{
					ambientField.setColor(standardSurface.ambient);
					diffuseField.setColor(standardSurface.diffuse);
					specularField.setColor(standardSurface.specular);
					emissiveField.setColor(standardSurface.emission);
					shininessSlider.setValue(standardSurface.getShininess());
					transparencySlider.setPercent(standardSurface.getTransparency());
					
					alphaCheck.setSelected(standardSurface.isUseDiffuseAlpha());
					alphaTestCheck.setSelected(standardSurface.isForceAlphaTest());
					lightingCheck.setSelected(standardSurface.isReceiveLight());
					twoSidedCheck.setSelected(standardSurface.isTwoSided());
				}
				else
				{
					ambientField.setColor(null);
					diffuseField.setColor(null);
					specularField.setColor(null);
					emissiveField.setColor(null);
					shininessSlider.setValue(0f);
					transparencySlider.setPercent(0f);
					
					alphaCheck.setSelected(false);
					alphaTestCheck.setSelected(false);
					lightingCheck.setSelected(false);
					twoSidedCheck.setSelected(false);
				}
			}
			
			
			
			// The alpha-mode box works on the Surface type; without one it shows AlphaMode.No and
			// is disabled.
			boolean surfEditable = surface != null;
			shaderPanel.setVisible(surfEditable);
			alphaModeBox.setEnabled(surfEditable);
			if (surfEditable)
				alphaModeBox.setSelectedElement(surface.getAlphaMode());
			else
				alphaModeBox.setSelectedElement(AlphaMode.No);
		}
	}
	
	
	
	
	/**
	 * Shows or hides the name label and field.
	 */
	public void setShowName (boolean showName)
	{
		nameLabel.setVisible(showName);
		nameField.setVisible(showName);
	}
	
	
	
	/**
	 * Runs after the XML widgets are bound.
	 */
	@BindAutoInit
	public final void widgetAutoInit ()
	{
		bindTo(this);
		nameLabel.setTextObject(Strings.name);
		
		colorLabel.setTextObject(Strings.colors);
		transparencyLabel.setTextObject(Strings.transparency);
		shininessLabel.setTextObject(Strings.shininess);
		emissiveLabel.setTextObject(Strings.emissive);
		specularLabel.setTextObject(Strings.specular);
		blendingLabel.setTextObject(Strings.blending);
		diffuseLabel.setTextObject(Strings.diffuse);
		ambientLabel.setTextObject(Strings.ambient);
		
		alphaCheck.setTextObject(Strings.useTextureA);
		alphaTestCheck.setTextObject(Strings.forceATest);
		lightingCheck.setTextObject(Strings.dynamicLight);
		twoSidedCheck.setTextObject(Strings.twoSided);
		
		alphaModeLabel.setTextObject(Strings.blending);
		alphaModeBox.setElements(AlphaMode.values());
		

		nameField.addChangeListener(new ChangeListener()
		{
			public void valueChanged (ChangeEvent event)
			{
				// Only edits the field reports as value-adjusting lead to a rename.
				if (nameField.isValueAdjusting() == false)
					return;
				
				MaterialStandard mat = (MaterialStandard)material;
				String name = nameField.getText();
				if (name.equals(material.getName()) == false)
				{
					notifyBeforeChange();
					
					// The rename goes through Utils with the editor's model. updateMaterialTree
					// then asks the editor's callback, if one is set, to refresh the material
					// tree.
					Utils.renameMaterial(editor.model, mat, name);
					
					notifyAfterChange();
					
					// Refresh tree
					editor.updateMaterialTree();
				}
			}
		});

		shininessSlider.addChangeListener(new ChangeListener()
		{
			public void valueChanged (ChangeEvent event)
			{
				// With no standard surface (widgets disabled, panel hidden) only the reset of the
				// widgets reaches these listeners, and there is nothing to write.
				SurfaceStandard surf = standardSurface;
				if (surf == null) return;
				float shininess = shininessSlider.getValue();
				if (shininess != surf.getShininess())
				{
					notifyBeforeChange();
					surf.setShininess(shininess);
					notifyAfterChange();
				}
			}
		});

		transparencySlider.addChangeListener(new ChangeListener()
		{
			public void valueChanged (ChangeEvent event)
			{
				SurfaceStandard surf = standardSurface;
				if (surf == null) return;
				// The slider percent is stored directly as the surface transparency.
				float transp = transparencySlider.getPercent();
				if (transp != surf.getTransparency())
				{
					notifyBeforeChange();
					surf.setTransparency(transp);
					notifyAfterChange();
				}
			}
		});

		alphaCheck.addChangeListener(new ChangeListener()
		{
			public void valueChanged (ChangeEvent event)
			{
				SurfaceStandard surf = standardSurface;
				if (surf == null) return;
				boolean alpha = alphaCheck.isSelected();
				
				if (alpha != surf.isUseDiffuseAlpha())
				{
					notifyBeforeChange();
					surf.setUseDiffuseAlpha(alpha);
					notifyAfterChange();
					// Of the surface settings, only these three toggles also call
					// onMaterialChanged on the editor callback.
					editorCallback.onMaterialChanged();
				}
			}
		});
		
		alphaTestCheck.addChangeListener(new ChangeListener()
		{
			public void valueChanged (ChangeEvent event)
			{
				SurfaceStandard surf = standardSurface;
				if (surf == null) return;
				boolean alphaTest = alphaTestCheck.isSelected();
				
				if (alphaTest != surf.isForceAlphaTest())
				{
					notifyBeforeChange();
					surf.setForceAlphaTest(alphaTest);
					notifyAfterChange();
					editorCallback.onMaterialChanged();
				}
			}
		});
		
		lightingCheck.addChangeListener(new ChangeListener()
		{
			public void valueChanged (ChangeEvent event)
			{
				SurfaceStandard surf = standardSurface;
				if (surf == null) return;
				
				boolean receiveLight = lightingCheck.isSelected();
				if (receiveLight != surf.isReceiveLight())
				{
					notifyBeforeChange();
					surf.setReceiveLight(receiveLight);
					notifyAfterChange();
					editorCallback.onMaterialChanged();
				}
			}
		});
		
		twoSidedCheck.addChangeListener(new ChangeListener()
		{
			public void valueChanged (ChangeEvent event)
			{
				SurfaceStandard surf = standardSurface;
				if (surf == null) return;
				
				boolean twoSided = twoSidedCheck.isSelected();
				if (twoSided != surf.isTwoSided())
				{
					notifyBeforeChange();
					surf.setTwoSided(twoSided);
					notifyAfterChange();
				}
			}
		});
		
		
		alphaModeBox.addChangeListener(new ChangeListener()
		{
			@Override
			public void valueChanged (ChangeEvent event)
			{
				Surface surf = surface;
				if (surf == null) return;
				
				// The selected enum value is written as is and compared by identity.
				AlphaMode alpha = alphaModeBox.getSelectedElement();
				if (alpha != surf.getAlphaMode())
				{
					notifyBeforeChange();
					surf.setAlphaMode(alpha);
					notifyAfterChange();
				}
			}
		});
	}
	
	
	
	/**
	 * The four color fields report their own edits to this listener. The return value reflects
	 * only this panel's list.
	 */
	public final boolean addChangeEventListener (ChangeListener2 listener)
	{
		// pass to subcomponents
		ambientField.addChangeEventListener(listener);
		diffuseField.addChangeEventListener(listener);
		specularField.addChangeEventListener(listener);
		emissiveField.addChangeEventListener(listener);
		
		return changeEventListeners.add(listener);
	}
	
	public final boolean removeChangeEventListener (ChangeListener2 listener)
	{
		ambientField.removeChangeEventListener(listener);
		diffuseField.removeChangeEventListener(listener);
		specularField.removeChangeEventListener(listener);
		emissiveField.removeChangeEventListener(listener);
		
		return changeEventListeners.remove(listener);
	}
	
	/**
	 * Notifies only the panel's own list; the color fields notify the same listeners themselves.
	 */
	private void notifyBeforeChange()
	{
		for (ChangeListener2 listener : changeEventListeners)
			listener.beforeChange();
	}
	
	private void notifyAfterChange()
	{
		for (ChangeListener2 listener : changeEventListeners)
			listener.afterChange();
	}
	
	
}
