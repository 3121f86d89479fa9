/*
 * Keeps a list of condition rows in step with one transition node. setTransitionNode rebuilds the
 * rows from the node's current conditions, and the add button appends empty rows.
 * conditionsChanged turns the rows back into the node's condition array, between the editor's
 * beforeChange and afterChange calls. setTransitionNode has to run first, because both adding a
 * row and writing back use node and editor.
 */
package ixledex.tool.ui.animeditor;

import ixledex.tool.plugin.ui.WidgetLoader;

import com.ixledex.animation.graph.ICondition;
import com.ixledex.animation.graph.TransitionNode;
import com.ixledex.io.log.Log;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

/**
 * Panel listing the editable conditions of one transition node; the condition panels are the
 * working copy until conditionsChanged writes them back.
 */
@WidgetXml("/ixledex/tool/ui/animeditor/conditions-panel.ui.xml")
public class ConditionsPanel extends Panel {

	TransitionNode node;

	GraphPanel editor;

	/**
	 * Holds the same ConditionPanel objects that are added to contentPanel, in insertion order;
	 * the write-back and the refresh methods walk this list, not the widget tree.
	 */
	private final Array<ConditionPanel> conditionPanels = new Array<ConditionPanel>();

	// ui

	@BindToName("conditions-add")	private Label addButton;
	@BindToName("conditions-content")	private Panel contentPanel;

	// -- modifiers -------------------------------------------------------------------------------------------------	
	
	final void setTransitionNode (GraphPanel panel, TransitionNode transitionNode) {
		this.node = transitionNode; 
		this.editor = panel;

		final boolean hasTransition = transitionNode != null;
		// Both the list and the content panel are cleared so rows from a previously shown node
		// never survive; with a null node the panel ends empty and adding is disabled.
		conditionPanels.clear();		
		contentPanel.removeAll();
		addButton.setEnabled(hasTransition);

		if (hasTransition) {
			for (ICondition condition : transitionNode.getConditions()) {
				addConditionPanel(condition);
			}			
		}
	}
	
	final void updateInputs() {
		for (ConditionPanel conditionPanel : conditionPanels) {
			conditionPanel.fillIndexChoices();
		}	
	}

	final void updateParams() {
		for (ConditionPanel conditionPanel : conditionPanels) {
			conditionPanel.fillParamNames();
		}	
	}
	
	/**
	 * Rows whose buildCondition returns null are left out, so three rows with one incomplete give
	 * the node an array of two; node must be non-null here.
	 */
	final void conditionsChanged() {
		editor.beforeChange();

		// get conditions
		Array<ICondition> conditionList = new Array<ICondition>();
		for (ConditionPanel conditionPanel : conditionPanels) {
			ICondition condition;
			if ((condition = conditionPanel.buildCondition()) != null) {
				conditionList.add(condition);
			} 
		}

		// set conditions
		ICondition[] conditions = new ICondition[conditionList.size()];
		conditionList.toArray(conditions);
		this.node.setConditions(conditions);
		
		editor.afterChange();
	}
	
	private void addConditionPanel (ICondition condition) {
		final ConditionPanel conditionPanel;
		try {
			// If loading the row widget fails, the error is logged and no row is added, so the
			// list and content stay consistent.
			conditionPanel = WidgetLoader.<ConditionPanel>loadWidgetByClass(editor.getTool(), ConditionPanel.class, true);
		} catch (Throwable t) {
			Log.printStack(t);
			return;
		}

		conditionPanel.setCondition(this, condition);		
		final Constraint param = conditionPanel.getConstraint();
		param.fillWidth = true;
		param.weightX = 1;

		contentPanel.add(conditionPanel);
		conditionPanels.add(conditionPanel);

		// gridY is reassigned for every row as the negated index, e.g. three rows get 0, -1, -2,
		// so each newer row has a lower gridY than all earlier ones.
		for (int i = 0; i < conditionPanels.size(); i++) {
			conditionPanels.get(i).getConstraint().gridY = -i;
		}
	}

	/**
	 * Unlike adding, removal writes the remaining rows to the node at once.
	 */
	final void removeCondition (ConditionPanel panel) {
		contentPanel.remove(panel);
		conditionPanels.remove(panel);
		conditionsChanged();
	}
	
	// -- widget -------------------------------------------------------------------------------------------------

	@BindAutoInit
	public final void widgetAutoInit () {
		bindTo(this);

		// A new row starts from a null condition; nothing is stored until conditionsChanged runs.
		addButton.addActionListener(w -> addConditionPanel((ICondition)null));
	}
}
