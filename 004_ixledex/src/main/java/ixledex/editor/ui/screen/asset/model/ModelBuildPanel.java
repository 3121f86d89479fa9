/*
 * Edits one platform's LZMA build flag for a model through a check box with Apply and Revert
 * labels. init loads the stored flag into the box, and toggling the box enables both labels only
 * while it differs from the stored flag. Apply writes the box back between the callback's
 * beforeChange and afterChange, and Revert reruns init with the same arguments to reload the
 * stored value. With a null options object the box shows unchecked, both labels stay disabled and
 * Apply does nothing.
 */
package ixledex.editor.ui.screen.asset.model;

import app.ModelAsset2;
import app.ModelBuildOptions;
import app.Strings;

import ixledex.editor.BonzaiEditor;
import ixledex.tool.plugin.ui.widget.ChangeListener2;

import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

@WidgetXml("/ixledex/editor/ui/screen/asset/model/model-build-options.ui.xml")
public class ModelBuildPanel extends Panel {

	private BonzaiEditor editor;
	private ModelBuildOptions buildOptions;
	private ModelAsset2 model;
	private ChangeListener2 callback;
	
	@BindToName("modelbuild-lzma")
	private CheckBox lzmaCheckBox;

	@BindToName("modelbuild-apply")
	private Label applyLabel;

	@BindToName("modelbuild-revert")
	private Label revertLabel;
	
	public ModelBuildPanel() {}

	
	/**
	 * Also used as the Revert action, so it may run many times; each call resets the box from
	 * buildOptions and disables both labels, because the view then matches the stored state.
	 */
	public final void init(BonzaiEditor editor, ModelAsset2 model, ModelBuildOptions buildOptions) {
		
		this.editor = editor;
		this.model = model;
		this.buildOptions = buildOptions;
		if (buildOptions != null) {
			lzmaCheckBox.setSelected(buildOptions.lzma);
		} else {
			lzmaCheckBox.setSelected(false);
		}
		applyLabel.setEnabled(false);
		revertLabel.setEnabled(false);
	}
	

	public void setCallback(ChangeListener2 callback) {
		this.callback = callback;
	}

	/**
	 * Example: stored lzma false and box ticked gives changed true, which enables both labels;
	 * unticking again disables them. Null options always count as unchanged.
	 */
	private void updateButtons() {
		
		boolean changed = false;
		if (buildOptions != null) {
			boolean lzma = lzmaCheckBox.isSelected();
			changed = buildOptions.lzma != lzma;
		}
		applyLabel.setEnabled(changed);
		revertLabel.setEnabled(changed);
	}

	private void applyChanges() {

		if (buildOptions == null) {
			return;
		}
		
		// beforeChange runs before the field is written, so whatever it records still sees the old
		// value; afterChange runs once the new value is in place.
		if (callback != null) {
			callback.beforeChange();
		}
		
		boolean lzma = lzmaCheckBox.isSelected();
		buildOptions.lzma = lzma;

		if (callback != null) {
			callback.afterChange();
		}

		applyLabel.setEnabled(false);
		revertLabel.setEnabled(false);
	}

	@BindAutoInit
	public final void widgetAutoInit() {

		bindTo(this);
		
		lzmaCheckBox.setTextObject(Strings.lzmaCompression);

		applyLabel.setTextObject(Strings.apply);
		revertLabel.setTextObject(Strings.revert);
		
		lzmaCheckBox.addChangeListener(e -> {
			// Events not flagged as value-adjusting return early; only adjusting events refresh
			// the labels.
			if (lzmaCheckBox.isValueAdjusting() == false) {
				return;
			}
			updateButtons();
		});
		applyLabel.addActionListener(e -> applyChanges());
		revertLabel.addActionListener(e -> init(editor, model, buildOptions));
	}
}
