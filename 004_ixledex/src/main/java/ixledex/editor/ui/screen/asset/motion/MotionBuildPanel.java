/*
 * Edits one platform's LZMA flag in a retargeted motion's export settings through a check box plus
 * Apply and Revert labels. The box starts from the stored flag, and both labels are enabled only
 * while the two differ. Apply copies the box into the settings, wrapped in the callback's
 * beforeChange and afterChange, and Revert calls init again with the stored arguments to reload
 * the flag and disable the labels. With null settings the box is unchecked and Apply returns at
 * once.
 */
package ixledex.editor.ui.screen.asset.motion;

import app.ExportSettings;
import app.RetargetedMotionAsset;
import app.Strings;

import ixledex.editor.BonzaiEditor;
import ixledex.tool.plugin.ui.widget.ChangeListener2;

import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

@WidgetXml("/ixledex/editor/ui/screen/asset/motion/motion-build-options.ui.xml")
public class MotionBuildPanel extends Panel {

	private BonzaiEditor editor;
	private ExportSettings buildOptions;
	private RetargetedMotionAsset motion;
	private ChangeListener2 callback;
	
	@BindToName("motionbuild-lzma")
	private CheckBox lzmaCheckBox;

	@BindToName("motionbuild-apply")
	private Label applyLabel;

	@BindToName("motionbuild-revert")
	private Label revertLabel;
	
	public MotionBuildPanel() {}

	
	/**
	 * Also the Revert action; each call resets the box from the settings and disables both labels,
	 * since nothing is pending afterwards.
	 */
	public final void init(BonzaiEditor editor, RetargetedMotionAsset motion, ExportSettings buildOptions) {
		
		this.editor = editor;
		this.motion = motion;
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
	 * Both labels get the same state: true only when settings exist and the box no longer matches
	 * their flag.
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
		
		// The callback is optional; without one, only the settings field changes here.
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
			// Only change events flagged as value-adjusting reach updateButtons; all others return
			// early.
			if (lzmaCheckBox.isValueAdjusting() == false) {
				return;
			}
			updateButtons();
		});
		applyLabel.addActionListener(e -> applyChanges());
		revertLabel.addActionListener(e -> init(editor, motion, buildOptions));
	}
}
