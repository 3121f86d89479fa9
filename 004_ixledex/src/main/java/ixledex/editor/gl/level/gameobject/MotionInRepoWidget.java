/*
 * Lets the user pick one motion asset, either from a combo box that lists the editor's spline
 * items or through a project picker opened by a "..." label. init injects the bound fields and
 * fills the combo. setFilter narrows the list and clears a selection that the filter rejects.
 * Every selection path goes through applySelection, which sets the combo and fires the panel's
 * change event.
 */
package ixledex.editor.gl.level.gameobject;

import app.AppContext;
import app.BaseMotionAsset;
import app.Bound;
import app.ProjectPanels;
import app.ValidCallback;

import ixledex.editor.BonzaiEditor;
import ixledex.tool.plugin.ui.DialogAction;

import com.ixledex.io.event.ChangeListener;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.util.Array;

import java.util.function.Predicate;

public class MotionInRepoWidget extends Panel {

	@Bound
	private AppContext editorUi;

	@Bound
	private BonzaiEditor editor;

	@Bound
	private ProjectPanels motionPicker;

	private Predicate<BaseMotionAsset> filter;
	private final ComboBox<BaseMotionAsset> combo;

	public MotionInRepoWidget() {

		setInsets(0, 0, 0, 0);
		setLayout(new GridLayout());

		combo = new ComboBox<>();
		// Only combo changes that are flagged as adjusting are forwarded as this panel's change
		// event.
		combo.addChangeListener(event -> {
			if (combo.isValueAdjusting()) {
				applySelection(get());
			}
		});
		Constraint css = combo.getConstraint();
		css.gridX = 0;
		css.weightX = 1;
		css.fillWidth = true;

		Label browseLabel = new Label("...");
		browseLabel.setStyle("labelWithButton-default");
		browseLabel.addActionListener(event -> {

			// The picker receives the full list from listMotions, not the filtered list shown in
			// the combo.
			motionPicker.selectPathsWithCallback(listMotions(),
				new ValidCallback<BaseMotionAsset>() {
					@Override
					public void onValid(BaseMotionAsset choice) {
						applySelection(choice);
					}

					@Override
					public void onCancel() {
						editorUi.getHud().showDialog(DialogAction.abortDialog);
					}
				}
			);
		});
		Constraint css2 = browseLabel.getConstraint();
		css2.gridX = 1;
		css2.fillWidth = true;
		css2.fillHeight = true;

		add(combo);
		add(browseLabel);
	}

	public final void init(BonzaiEditor editor) {
		editor.getApplication().inject( this);
		refreshElements();
	}

	public final void setFilter(Predicate<BaseMotionAsset> filter) {
		this.filter = filter;

		// editor is injected in init, so before init the filter is only stored and init's refresh
		// applies it.
		if(editor != null) {
			BaseMotionAsset value = get();
			if(filter != null && value != null && !filter.test(value)) {
				applySelection(null);
				fireChange();
			}

			refreshElements();
		}
	}

	private void refreshElements() {
		BaseMotionAsset value = get();

		Array<BaseMotionAsset> values = new Array<>();
		// A leading null entry lets the user select no motion at all.
		values.add(null);
		for (BaseMotionAsset motion : listMotions()) {
			if(filter == null || filter.test(motion)) {
				values.add(motion);
			}
		}

		combo.setElements(values);
		combo.setSelectedElement(value);
	}

	private Array<BaseMotionAsset> listMotions() {
		return editor.getSplineItems(true);
	}

	public BaseMotionAsset get() {
		return combo.getSelectedElement();
	}

	public final void set(BaseMotionAsset value) {
		// Reference comparison, so re-setting the same asset fires no change event.
		if(get() != value) {
			applySelection(value);
		}
	}

	private void applySelection(BaseMotionAsset node) {
		combo.setSelectedElement(node);
		fireChange();
	}

	@SuppressWarnings("unused")
	@Override
	public final boolean addChangeListener(ChangeListener listener) {
		return super.addChangeListener(listener);
	}

	@SuppressWarnings("WeakerAccess")
	@Override
	public boolean removeChangeListener(ChangeListener listener) {
		return super.removeChangeListener(listener);
	}

	public boolean isValueAdjusting() {
		// The adjusting state is read straight from the combo instead of being kept in a field of
		// this panel.
		return combo.isValueAdjusting();
	}
}
