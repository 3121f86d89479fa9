/*
 * Lets the user pick one SceneNode of the current level, either from a combo box or, in
 * hierarchical mode, through a tree picker opened by a "..." label beside it. The constructor
 * builds the panel, but it stays empty until init injects the bound fields, stores the level
 * controller and fills the combo from the level; a filter set before init is applied by that first
 * fill. Every selection path ends in applySelection, which updates the combo and fires the panel's
 * own change event. The adjusting flag is raised only for choices made in the combo or the tree
 * picker.
 */
package ixledex.editor.gl.level.gameobject;

import app.AppContext;
import app.Bound;
import app.SceneNode;
import app.ValidCallback;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.gl.level.LevelModeController;
import ixledex.editor.gl.level.LevelTree;
import ixledex.tool.plugin.ui.DialogAction;

import com.ixledex.io.event.ChangeListener;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.util.Array;
import com.ixledex.util.Tree;
import com.ixledex.util.Trees;

import java.util.function.Predicate;

public class GameObjectWidget extends Panel {

	@Bound
	AppContext editorUi;

	@Bound
	private BonzaiEditor editor;

	private LevelModeController levelObjects;
	private Predicate<SceneNode> filter;
	private boolean hierarchical;
	private final ComboBox<SceneNode> combo;
	private final Label browseLabel;

	public GameObjectWidget() {

		setInsets(0, 0, 0, 0);
		setLayout(new GridLayout());

		combo = new ComboBox<>();
		// Acts only when the combo reports that its value is adjusting, then re-applies the
		// combo's selection so that listeners of this panel get a change event while
		// isValueAdjusting returns true.
		combo.addChangeListener(event -> {
			if (combo.isValueAdjusting()) {

				adjusting = true;
				applySelection(get());
				adjusting = false;
			}
		});
		Constraint css = combo.getConstraint();
		css.gridX = 0;
		css.weightX = 1;
		css.fillWidth = true;

		browseLabel = new Label("...");
		browseLabel.setStyle("labelWithButton-default");
		browseLabel.addActionListener(event -> {
			// init hides the browse label when not hierarchical, so a click in that mode is
			// treated as an illegal state.
			if(!hierarchical) throw new IllegalStateException();

			LevelTree.select(editor, levelObjects.getLevel(), get(), filter,
				new ValidCallback<SceneNode>() {
					@Override
					public void onValid(SceneNode choice) {
						adjusting = true;
						applySelection(choice);
						adjusting = false;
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

	public final void init(BonzaiEditor editor, LevelModeController levelObjects, boolean hierarchical) {
		editor.getApplication().inject( this);
		this.levelObjects = levelObjects;
		this.hierarchical = hierarchical;

		browseLabel.setVisible(hierarchical);

		refreshElements();
	}

	public final void setFilter(Predicate<SceneNode> filter) {
		this.filter = filter;

		// editor is injected in init, so before init the filter is only stored and init's first
		// refresh applies it.
		if(editor != null) {
			SceneNode value = get();
			// A current selection that the new filter rejects is cleared before the list is
			// rebuilt.
			if(filter != null && value != null && !filter.test(value)) {
				applySelection(null);
				fireChange();
			}

			refreshElements();
		}
	}

	private void refreshElements() {
		SceneNode value = get();

		Array<SceneNode> values = new Array<>();
		if(hierarchical) {
			// The root holds null and buildTree hangs the filtered nodes under it; listValues
			// flattens that tree into the combo's order.
			Tree<SceneNode> root = new Tree<>(null);
			levelObjects.getLevel().buildTree(root, filter);

			values.addElements(Trees.listValues(root));
		}
		else {
			values.addAll(levelObjects.getLevel().getNodes(filter));
		}

		combo.setElements(values);
		// Reselects the value held before the rebuild, so a refresh keeps the current choice when
		// it is still listed.
		combo.setSelectedElement(value);
	}

	public SceneNode get() {
		return combo.getSelectedElement();
	}

	public final void set(SceneNode value) {
		SceneNode value0 = get();
		// Reference comparison, so setting the node that is already selected fires no change
		// event.
		if(value0 != value) {
			applySelection(value);
		}
	}

	final void applySelection(SceneNode node) {
		combo.setSelectedElement(node);
		fireChange();
	}

	/**
	 * Raised only while a choice from the combo or the tree picker is being applied; read through
	 * isValueAdjusting.
	 */
	boolean adjusting;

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
		return adjusting;
	}
}
