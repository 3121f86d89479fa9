/*
 * Edits one transition condition of a ConditionsPanel's node: a from and a to input index, a graph
 * parameter name, and an operator and right-hand value whose widgets depend on the parameter's
 * type. setCondition attaches the panel to its owner, fills the choices and loads an existing
 * condition into the widgets; buildCondition reads them back into a ConditionBool, ConditionInt or
 * ConditionFloat. User edits reach the owner through notifyChanged, and the remove label asks the
 * owner to drop this panel. Every other method reads the conditions field, so setCondition has to
 * run before them.
 */
package ixledex.tool.ui.animeditor;

import app.Strings;

import com.ixledex.animation.graph.ConditionBool;
import com.ixledex.animation.graph.ConditionFloat;
import com.ixledex.animation.graph.ConditionInt;
import com.ixledex.animation.graph.ConditionOp;
import com.ixledex.animation.graph.ICondition;
import com.ixledex.animation.graph.Params;
import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.ChangeEvent;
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

/**
 * Panel for displaying a Condition. Connects from one input index to another.
 */
@WidgetXml("/ixledex/tool/ui/animeditor/condition-panel.ui.xml")
public class ConditionPanel extends Panel {

    /**
     * Owning panel; its node gives the input count and its editor gives the anim graph parameters.
     */
    private ConditionsPanel conditions;
    @BindToName("condition-from")
    private ComboBox<Integer> fromCombo;
    @BindToName("condition-to")
    private ComboBox<Integer> toCombo;
    @BindToName("condition-valueleft")
    private ComboBox<String> valueLeftCombo;
    /**
     * Holds either Boolean values for a bool parameter or operator label strings otherwise, hence
     * the Object element type.
     */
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

    /**
     * Attach this panel to the conditions panel, fill the index and parameter choices,
     * and show the given condition or update the right side, op etc.
     * @see #updateRightSide() 
     */
    final void setCondition(ConditionsPanel conditions, ICondition condition) {
        this.conditions = conditions;
        // The choices are filled before any selection below, so the selected elements exist in the
        // combos.
        fillIndexChoices();
        fillParamNames();
        if (condition != null) {
            fromCombo.setSelectedElement(condition.getFrom());
            toCombo.setSelectedElement(condition.getTo());
            if (condition instanceof ConditionBool) {
                ConditionBool boolCondition = (ConditionBool) condition;
                valueLeftCombo.setSelectedElement(boolCondition.getValueLeftRef());
                // updateRightSide replaces opCombo's elements, so it must run before the op is
                // selected or the selection would be lost. For a bool the combo holds true and
                // false, so the right value itself is selected.
                updateRightSide();
                opCombo.setSelectedElement(boolCondition.getValueRight());
            } else if (condition instanceof ConditionInt) {
                ConditionInt intCondition = (ConditionInt) condition;
                valueLeftCombo.setSelectedElement(intCondition.getValueLeftRef());
                updateRightSide();
                // The op's ordinal picks the label at the same index, since getOpLabels builds its
                // labels in ConditionOp.values() order.
                opCombo.setSelectedIndex(intCondition.getOp().ordinal());
                valueRightField.setText(Integer.toString(intCondition.getValueRight()));
            } else if (condition instanceof ConditionFloat) {
                ConditionFloat floatCondition = (ConditionFloat) condition;
                valueLeftCombo.setSelectedElement(floatCondition.getValueLeftRef());
                updateRightSide();
                opCombo.setSelectedIndex(floatCondition.getOp().ordinal());
                valueRightField.setText(Float.toString(floatCondition.getValueRight()));
            } else {
                // For any other condition type only the from and to indexes are loaded.
                updateRightSide();
            }
        } else {
            updateRightSide();
        }
    }

    /**
     * Set the right side of the operator panel according to the type of the selected parameter
     * (Bool, Int, Float, otherwise hidden)
     */
    private void updateRightSide() {
        String name = valueLeftCombo.getSelectedElement();
        if (name != null) {
            Params params = conditions.editor.getAnimGraph().getParams();
            if (params.isBool(name)) {
                // A bool condition has no operator: the combo offers the right-hand value itself
                // and the text field is hidden.
                opCombo.setElements(new Object[]{true, false});
                opCombo.setVisible(true);
                valueRightField.setVisible(false);
                return;
            } else if (params.isInt(name)) {
                opCombo.setElements(getOpLabels());
                opCombo.setVisible(true);
                valueRightField.setVisible(true);
                return;
            } else if (params.isFloat(name)) {
                opCombo.setElements(getOpLabels());
                opCombo.setVisible(true);
                valueRightField.setVisible(true);
                return;
            }
        }
        // Reached when no parameter is selected or its type is none of bool, int or float.
        opCombo.setVisible(false);
        valueRightField.setVisible(false);
    }

    private static String[] getOpLabels() {
        // Yields one label per ConditionOp constant in values() order, so index i stands for
        // values()[i]; a constant without a case here throws.
        Array<String> labels = new Array<String>();
        for (ConditionOp op : ConditionOp.values()) {
            switch (op) {
                case equals:
                    labels.add("==");
                    break;
                case notEquals:
                    labels.add("!=");
                    break;
                case less:
                    labels.add("<");
                    break;
                case greater:
                    labels.add(">");
                    break;
                default:
                    throw new RuntimeException("Unknown ConditionOp: " + op);
            }
        }
        return labels.toArray(new String[labels.size()]);
    }

    /**
     * Fill the from/to choices with one index per input of the conditions panel's node.
     */
    final void fillIndexChoices() {
        Array<Integer> indexes = new Array<Integer>();
        int numInputs = conditions.node.getNumInputs();
        // With 3 inputs both combos get [0, 1, 2], so a selected index equals its value.
        for (int i = 0; i < numInputs; i++) {
            indexes.add(i);
        }
        fromCombo.setElements(indexes);
        toCombo.setElements(indexes);
    }

    /**
     * Put the parameter names of the anim graph into a sorted set,
     * and set these as the left value choices.
     */
    final void fillParamNames() {
        // The TreeSet orders names by natural String order, which is case-sensitive, and drops
        // duplicates.
        SortedSet<String> sorted = new TreeSet<String>();
        for (String key : conditions.editor.getAnimGraph().getParams().keySet()) {
            sorted.add(key);
        }
        valueLeftCombo.setElements(sorted);
    }

    /**
     * Notify that the conditions of the corresponding ConditionsPanel have changed.
     */
    private void notifyChanged() {
        conditions.conditionsChanged();
    }

    /**
     * Build the condition displayed on the panel according to its type (Bool, Int, Float) if it is
     * possible.
     * @return The Condition on the Conditions Panel or null
     */
    final ICondition buildCondition() {
        // Indexes serve as the input numbers because fillIndexChoices fills the combos with 0 to
        // n-1.
        int from = fromCombo.getSelectedIndex();
        int to = toCombo.getSelectedIndex();
        String valueLeftRef = valueLeftCombo.getSelectedElement();
        // A self-transition or a missing parameter yields null; with from and to both 1 nothing is
        // built.
        if (from != to && valueLeftRef != null) {
            Params params = conditions.editor.getAnimGraph().getParams();
            if (params.isBool(valueLeftRef)) {
                // Unboxes the Boolean element that updateRightSide placed in the combo.
                boolean valueRight = (Boolean) opCombo.getSelectedElement();
                return new ConditionBool(from, to, valueLeftRef, valueRight);
            } else if (params.isInt(valueLeftRef)) {
                ConditionOp op = ConditionOp.values()[opCombo.getSelectedIndex()];
                // Passes 0 as the fallback when the text is read as an int.
                int valueRight = valueRightField.getTextAsIntOrSet(0);
                return new ConditionInt(from, to, valueLeftRef, op, valueRight);
            } else if (params.isFloat(valueLeftRef)) {
                ConditionOp op = ConditionOp.values()[opCombo.getSelectedIndex()];
                float valueRight = valueRightField.getTextAsFloatOrSet(0);
                return new ConditionFloat(from, to, valueLeftRef, op, valueRight);
            }
        }
        return null;
    }

    @BindAutoInit
    public final void widgetAutoInit() {

        bindTo(this);
        toLabel.setTextObject(Strings.to);
        whenLabel.setTextObject(Strings.when);

        // The right-hand field starts as "0" before any condition is loaded.
        valueRightField.setText(Integer.toString(0));

        valueLeftCombo.addChangeListener((ChangeEvent event) -> {
            updateRightSide();
        });
        
        // Only user edits of a combo box notify the conditions panel
        ChangeListener indexChangeListener = (ChangeEvent event) -> {
            // The cast uses a raw ComboBox because this one listener serves combos of Integer,
            // String and Object elements.
            ComboBox combo = (ComboBox) event.getSource();
            if (combo.isValueAdjusting()) {
                notifyChanged();
            }
        };
        fromCombo.addChangeListener(indexChangeListener);
        toCombo.addChangeListener(indexChangeListener);
        valueLeftCombo.addChangeListener(indexChangeListener);
        opCombo.addChangeListener(indexChangeListener);
        valueRightField.addChangeListener((ChangeEvent event) -> {
            if (valueRightField.isValueAdjusting()) {
                notifyChanged();
            }
        });

        removeButton.addActionListener((ActionEvent event) -> {
            // Hands this panel to the owner to remove along with its condition.
            conditions.removeCondition(ConditionPanel.this);
        });
    }
}
