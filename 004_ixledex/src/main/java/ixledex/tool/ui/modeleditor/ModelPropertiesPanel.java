/*
 * Binds a model-properties form from XML and edits one Model: LOD distance, bounding volume
 * display, and back and front face culling. init copies the model's values into the widgets, and
 * the listeners set up in widgetAutoInit write edits back. The propagate check box supplies the
 * second flag to the bounding volume and culling changes.
 */
package ixledex.tool.ui.modeleditor;

import app.Strings;
import app.SetBoundingVolumeAction;

import com.ixledex.model.Model;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

@WidgetXml("/ixledex/tool/ui/modeleditor/model-properties.ui.xml")
public class ModelPropertiesPanel extends Panel {
	/** Editor and model reference */
	private ModelEditor editor;
	private Model model;
	/** Component references */
	@BindToName("modelproperties-lodlabel")
	private Label lodLabel;
	@BindToName("modelproperties-lod")
	private TextField lodField;
	@BindToName("modelproperties-bv")
	private CheckBox boundingVolumeCheck;
	@BindToName("modelproperties-cullback")
	private CheckBox cullBackCheck;
	@BindToName("modelproperties-cullfront")
	private CheckBox cullFrontCheck;
	@BindToName("modelproperties-propagate")
	private CheckBox propagateCheck;
	
	/**
	 * Initialize with given model
	 * @param modelEditor Model editor
	 * @param m Model reference
	 */
	public void init(ModelEditor modelEditor, Model m) {
		editor = modelEditor;
		model = m;
		// A null model clears the fields and disables the LOD field and the check boxes, so
		// their listeners do not use a null model.
		boolean v = m != null;
		if (v) {
			// The LOD distance is shown in Float.toString form, for example 25.0 for 25.
			lodField.setText(Float.toString(m.getLodDistance()));
			boundingVolumeCheck.setSelected(m.isDrawBoundingVolume());
			cullBackCheck.setSelected(m.isCullBackFace());
			cullFrontCheck.setSelected(m.isCullFrontFace());
		} else {
			lodField.setText(null);
			boundingVolumeCheck.setSelected(false);
			cullBackCheck.setSelected(false);
			cullFrontCheck.setSelected(false);}
		lodField.setEnabled(v);
		boundingVolumeCheck.setEnabled(v);
		cullBackCheck.setEnabled(v);
		cullFrontCheck.setEnabled(v);
	}
	
	@BindAutoInit
	public final void widgetAutoInit() {
		bindTo(this);
		lodLabel.setTextObject(Strings.lodDistance);
		boundingVolumeCheck.setTextObject(Strings.showModelBV);
		cullBackCheck.setTextObject(Strings.cullBack);
		cullFrontCheck.setTextObject(Strings.cullFront);
		propagateCheck.setTextObject(Strings.propagateToChilds);
		// Each listener returns early unless its widget reports isValueAdjusting, so only changes
		// flagged that way reach the model.
		lodField.addChangeListener(event -> {
			if (!lodField.isValueAdjusting()) {
				return;}
			// getTextAsFloatOrSet receives the current distance as its fallback value.
			model.setLodDistance(lodField.getTextAsFloatOrSet(model.getLodDistance()));
		});
		boundingVolumeCheck.addChangeListener(event -> {
			if (!boundingVolumeCheck.isValueAdjusting()) {
				return;}
			// Bounding volume changes go through a SetBoundingVolumeAction built from the new
			// state and the propagate flag, and are applied at once.
			SetBoundingVolumeAction action = new SetBoundingVolumeAction(model, boundingVolumeCheck.isSelected(), propagateCheck.isSelected());
			editor.getTool().getActions();
			action.applyDrawBoundingVolume();
		});
		cullBackCheck.addChangeListener(event -> {
			if (!cullBackCheck.isValueAdjusting()) {
				return;}
			// The culling setters take the propagate flag directly rather than through an action
			// object.
			model.setCullBackFace(cullBackCheck.isSelected(), propagateCheck.isSelected());
		});
		cullFrontCheck.addChangeListener(event -> {
			if (!cullFrontCheck.isValueAdjusting()) {
				return;}
			model.setCullFrontFace(cullFrontCheck.isSelected(), propagateCheck.isSelected());
		});
	}
}
