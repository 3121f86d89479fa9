/*
 * Edits one transition condition as a row of inputs: source and target input indices, a parameter
 * name, and a comparison against a value. setCondition must run first, since every other method
 * reaches the animation graph and transition node through the stored parent ConditionsPanel; it
 * fills the choice lists and then copies an existing condition into them. updateValueOps fits the
 * op and value inputs to the chosen parameter's type, and buildCondition reads them back into a
 * ConditionBool, ConditionInt or ConditionFloat. User edits ask the parent to save, and the remove
 * button asks it to drop this row.
 */
package ixledex.tool.ui.animeditor;

import app.UiStrings;

import com.ixledex.animation.graph.ConditionBool;
import com.ixledex.animation.graph.ConditionFloat;
import com.ixledex.animation.graph.ConditionInt;
import com.ixledex.animation.graph.ConditionOp;
import com.ixledex.animation.graph.ICondition;
import com.ixledex.animation.graph.Params;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

import java.util.SortedSet;
import java.util.TreeSet;

@WidgetXml("/ixledex/tool/ui/animeditor/condition-panel.ui.xml")
public class ConditionPanel extends Panel {

    private ConditionsPanel conditionsPanel;
    @BindToName("condition-from")
    private ComboBox<Integer> fromCombo;
    @BindToName("condition-to")
    private ComboBox<Integer> toCombo;
    @BindToName("condition-valueleft")
    private ComboBox<String> valueLeftCombo;
    @BindToName("condition-op")
    private ComboBox<Object> opCombo;
    @BindToName("condition-valueright")
    private TextField valueRightField;
    @BindToName("condition-remove")
    private Label removeButton;
    @BindToName("condition-tolabel")
    private Label toLabel;
    @BindToName("condition-whenlabel")
    private Label whenLabel;

    final void setCondition(ConditionsPanel parent, ICondition c) {
        this.conditionsPanel = parent;

        // The lists must be filled before the selections below, which pick from them.
        this.populateIndexCombos();
        this.populateParamNames();

        if (c != null) {
            this.fromCombo.setSelectedElement(c.getFrom());
            this.toCombo.setSelectedElement(c.getTo());

            if (c instanceof ConditionBool) {
                ConditionBool cn = (ConditionBool)c;
                this.valueLeftCombo.setSelectedElement(cn.getValueLeftRef());
                // updateValueOps replaces the op list for the parameter's type, so it must run
                // before the op is selected; for a bool the list is true/false and the stored
                // value is selected directly.
                this.updateValueOps();
                this.opCombo.setSelectedElement(cn.getValueRight());
            } else if (c instanceof ConditionInt) {
                ConditionInt cn = (ConditionInt)c;
                this.valueLeftCombo.setSelectedElement(cn.getValueLeftRef());
                this.updateValueOps();
                // Selecting by ordinal works because opLabels lists the ops in declaration order.
                this.opCombo.setSelectedIndex(cn.getOp().ordinal());
                this.valueRightField.setText(Integer.toString(cn.getValueRight()));
            } else if (c instanceof ConditionFloat) {
                ConditionFloat cn = (ConditionFloat)c;
                this.valueLeftCombo.setSelectedElement(cn.getValueLeftRef());
                this.updateValueOps();
                this.opCombo.setSelectedIndex(cn.getOp().ordinal());
                this.valueRightField.setText(Float.toString(cn.getValueRight()));
            } else {
                this.updateValueOps();
            }
        } else {
            this.updateValueOps();
        }
    }

    private void updateValueOps() {
        String key = this.valueLeftCombo.getSelectedElement();
        if (key != null) {
            Params params = this.conditionsPanel.graphPanel.getAnimGraph().getParams();
            if (params.isBool(key)) {
                // A bool parameter compares only against true or false, so the value field is
                // hidden.
                this.opCombo.setElements(new Object[] {true, false});
                this.opCombo.setVisible(true);
                this.valueRightField.setVisible(false);
                return;
            } else if (params.isInt(key)) {
                this.opCombo.setElements(opLabels());
                this.opCombo.setVisible(true);
                this.valueRightField.setVisible(true);
                return;
            } else if (params.isFloat(key)) {
                this.opCombo.setElements(opLabels());
                this.opCombo.setVisible(true);
                this.valueRightField.setVisible(true);
                return;
            }
        }
        // With no parameter chosen, or a name of none of the three types, both inputs are hidden.
        this.opCombo.setVisible(false);
        this.valueRightField.setVisible(false);
    }

    private static String[] opLabels() {
        Array<String> out = new Array<String>();
        // Labels follow ConditionOp.values() order, so a label's index equals the op's ordinal for
        // setCondition and buildCondition; an op with no label here throws.
        for (ConditionOp op : ConditionOp.values()) {
            switch(op) {
                case equals: out.add("=="); break;
                case notEquals: out.add("!="); break;
                case greater: out.add(">"); break;
                case less: out.add("<"); break;
                default: throw new RuntimeException("Unknown ConditionOp: "+op);
            }
        }
        return out.toArray(new String[out.size()]);
    }


    final void populateIndexCombos() {
        final Array<Integer> ints = new Array<Integer>();

        // Each item equals its position, e.g. 3 inputs give 0, 1, 2, so buildCondition can take
        // the selected index as the input number.
        int num = this.conditionsPanel.transitionNode.getNumInputs();
        for (int i=0; i<num; i++) {
            ints.add(i);
        }

        this.fromCombo.setElements(ints);
        this.toCombo.setElements(ints);
    }

    final void populateParamNames() {
        // The sorted set lists parameter names alphabetically, each once.
        SortedSet<String> names = new TreeSet<String>();
        for (String s : this.conditionsPanel.graphPanel.getAnimGraph().getParams().keySet()) {
            names.add(s);
        }
        this.valueLeftCombo.setElements(names);
    }


    private void notifyChanged() {
        this.conditionsPanel.saveConditions();
    }

    final ICondition buildCondition() {
        int from = this.fromCombo.getSelectedIndex();
        int to = this.toCombo.getSelectedIndex();
        String leftName = this.valueLeftCombo.getSelectedElement();

        // A transition to the same input, or no chosen parameter, yields no condition.
        if (from == to || leftName == null) {
            return null;
        }

        Params params = this.conditionsPanel.graphPanel.getAnimGraph().getParams();
        // bool
        if (params.isBool(leftName)) {
            boolean right = (Boolean)this.opCombo.getSelectedElement();
            return new ConditionBool(from, to, leftName, right);
        } else if (params.isInt(leftName)) {
            // The op index maps back through ConditionOp.values(); 0 is given as the fallback for
            // text that is not an integer.
            ConditionOp op = ConditionOp.values()[this.opCombo.getSelectedIndex()];
            int right = this.valueRightField.getTextAsIntOrSet(0);
            return new ConditionInt(from, to, leftName, op, right);
        } else if (params.isFloat(leftName)) {
            ConditionOp op = ConditionOp.values()[this.opCombo.getSelectedIndex()];
            float right = this.valueRightField.getTextAsFloatOrSet(0f);
            return new ConditionFloat(from, to, leftName, op, right);
        } else {
            // A parameter of none of the three types yields no condition.
            return null;
        }
    }

    @BindAutoInit
    public final void widgetAutoInit() {
        this.bindTo(this);

        this.toLabel.setTextObject(UiStrings.to);
        this.whenLabel.setTextObject(UiStrings.when);
        // Starts the value at 0, the same fallback buildCondition uses.
        this.valueRightField.setText(Integer.toString(0));

        // Refreshes the op and value inputs on every parameter change, not only on user edits.
        this.valueLeftCombo.addChangeListener(evt -> {
            this.updateValueOps();
        });

        // Shared only by the four combo boxes because it casts the event source to ComboBox; the
        // value field gets its own listener below.
        final ChangeListener listener = evt -> {
            if (((ComboBox<?>) evt.getSource()).isValueAdjusting()) {
                this.conditionsPanel.saveConditions();
            }
        };
        this.fromCombo.addChangeListener(listener);
        this.toCombo.addChangeListener(listener);
        this.valueLeftCombo.addChangeListener(listener);
        this.opCombo.addChangeListener(listener);
        this.valueRightField.addChangeListener(evt -> {
            if (this.valueRightField.isValueAdjusting()) {
                this.conditionsPanel.saveConditions();
            }
        });



        // The panel passes itself so the parent knows which row to remove.
        this.removeButton.addActionListener(evt -> {
            this.conditionsPanel.removeConditionPanel(ConditionPanel.this);
        });
    }
}
