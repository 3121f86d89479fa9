/*
 * Edits the named parameters of an AnimGraph as a grid of rows, each with a name field, a value
 * area and a remove button. init rebuilds one row for each existing key. A row first shows a type
 * combo, which is swapped for a bool, int or float editor once a type is known. Edits, type
 * choices and removals all call saveParams, which clears the graph's params and rewrites them from
 * every row between panel.beforeChange and afterChange, then asks the panel to refresh its params.
 */
package ixledex.tool.ui.animeditor;

import ixledex.tool.ui.widget.IntField;

import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.animation.graph.Params;
import com.ixledex.font.Anchor;
import com.ixledex.io.event.ChangeEvent;
import com.ixledex.math.Int;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.Widget;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

/**
 * List of params for this animation graph
 */
@WidgetXml("/ixledex/tool/ui/animeditor/params-panel.ui.xml")
public class ParamsPanel extends Panel {

    private GraphPanel panel;
    private AnimGraph graph;

    /**
     * The currently displayed/modified params
     */
    private final Array<ParamRow> rows = new Array<>();

    @BindToName("params-add")
    private Label addButton;

    @BindToName("params-content")
    private Panel contentPanel;


    public void init(GraphPanel panel, AnimGraph graph) {
        this.panel = panel;
        this.graph = graph;

        // With no graph the add button stays disabled, so no row can be created that would read a
        // null graph's params.
        final boolean inputValid = graph != null;

        // The row list and the content panel are cleared together so that each entry in rows keeps
        // matching the three widgets in the grid.
        rows.clear();
        contentPanel.removeAll();

        addButton.setEnabled(inputValid);

        if (inputValid) {
            Params params = graph.getParams();
            for (String name : params.keySet()) {
                addRow(new ParamRow(name));
            }
        }

    }

    /**
     * Rebuilds the params from scratch from the rows instead of patching single keys, so a renamed
     * row does not leave its old key behind and a removed row's key disappears.
     */
    private void saveParams() {
        panel.beforeChange();

        graph.getParams().clear();

        for (ParamRow row : rows) {

            final String name = row.nameField.getText();

            // A row with no chosen type or an empty name is not written, so its param is absent
            // from the graph after this save even though the row stays on screen.
            if (row.type == null || name.length() == 0)
                continue;

            Params params = graph.getParams();

            switch (row.type) {

                case Bool:
                    params.setBool(name, (Boolean) ((ComboBox) row.valueWidget).getSelectedElement());
                    break;

                case Int:
                    IntField tf = (IntField) row.valueWidget;
                    params.setInt(name, tf.getInt().get());
                    break;

                default:
                    TextField tf2 = (TextField) row.valueWidget;
                    params.setFloat(name, tf2.getTextAsFloatOrSet( params.getFloat(name) ));
                    break;
            }
        }


        // afterChange is called only after all rows are written, so the change is bracketed as one
        // edit; updateParams then lets the panel react to the new set.
        panel.afterChange();
        panel.updateParams();
    }

    /**
     * Adds the row's three widgets and then renumbers every row, placing row i at gridY -i; with
     * three rows, the newest gets gridY -2.
     */
    private void addRow(ParamRow row) {
        contentPanel.add(row.nameField);
        contentPanel.add(row.valuePanel);
        contentPanel.add(row.removeButton);

        rows.add(row);

        for (int i=0; i<rows.size(); i++) {
            rows.get(i).setGridY(-i);
        }
    }

    /**
     * Removes the row's widgets and then saves at once, so the param leaves the graph as soon as
     * the button is pressed.
     */
    private void removeRow(ParamRow row) {
        contentPanel.remove(row.nameField);
        contentPanel.remove(row.valuePanel);
        contentPanel.remove(row.removeButton);

        rows.remove(row);

        saveParams();
    }

    /**
     * bindTo(this) fills the BindToName fields before the add listener is attached. A new row
     * starts with an empty name, so saveParams skips it until it is given a name and a type.
     */
    @BindAutoInit
    public final void widgetAutoInit() {

        bindTo(this);

        addButton.addActionListener((e) -> addRow(new ParamRow("")));

    }

    /**
     * Data model UI for a single param name/value pair.
     */
    final class ParamRow {

        final TextField nameField;
        final Panel valuePanel;
        private ComboBox<ParamType> typeCombo;
        Widget valueWidget;
        final Label removeButton;

        ParamType type;

        ParamRow(String name) {
            Params params = graph.getParams();
            // The type is detected in the order bool, int, float; a name not found in params, such
            // as the empty name of a new row, gives null, and the row then shows the type combo.
            type = params.isBool(name) ? ParamType.Bool : params.isInt(name) ? ParamType.Int : params.isFloat(name) ? ParamType.Float : null ;

            nameField = new TextField();
            nameField.setText(name);
            nameField.setMinSize(60, -1);
            nameField.setAutoPackWidth(true);

            {
                Constraint c = nameField.getConstraint();
                c.gridX = 0;
                c.anchor = Anchor.Left;
                c.fillWidth = true;
                c.fillHeight = true;
            }

            typeCombo = new ComboBox<>();
            // The combo's first element is null, and it is selected, so no type is chosen until
            // the user picks one.
            typeCombo.setElements( withNullOption(ParamType.values()) );
            typeCombo.setSelectedElement(null);
            typeCombo.addChangeListener((ChangeEvent e) -> {
                ParamType param = typeCombo.getSelectedElement();
                // Choosing the null entry is ignored. A real type installs the editor, which
                // removes this combo from the value panel, so the type is set once per row.
                if (param != null) {
                    setType(param);
                    saveParams();
                }
            });
            {
                Constraint c = typeCombo.getConstraint();
                c.weightX = 1;
                c.fillWidth = true;
                c.anchor = Anchor.Center;
            }

            valuePanel = new Panel();
            valuePanel.setMinSize(80, -1);
            valuePanel.setLayout(new GridLayout());
            {
                Constraint c = valuePanel.getConstraint();
                c.gridX = 1;
                c.weightX = 1;
                c.fillWidth = true;
                c.fillHeight = true;
            }

            valuePanel.add(typeCombo);

            // Rows built from existing params get their value editor straight away instead of the
            // type combo.
            if (type != null)
                setType(type);

            removeButton = new Label("-");
            removeButton.setStyle("labelWithButton-default");
            removeButton.addActionListener((e) -> {
                ParamsPanel.this.removeRow(this);
            });

            {
                Constraint c = removeButton.getConstraint();
                c.gridX = 2;
                c.fillWidth = true;
                c.fillHeight = true;
            }

            // Placed at the index the row will have once addRow appends it, e.g. -2 when two rows
            // already exist.
            setGridY(-rows.size());
        }

        final void setGridY(int y) {
            nameField.getConstraint().gridY = y;
            valuePanel.getConstraint().gridY = y;
            removeButton.getConstraint().gridY = y;
        }

        /**
         * Copies the values one slot to the right, leaving index 0 null; three types give a
         * four-element array.
         */
        private ParamType[] withNullOption(ParamType[] params) {
            ParamType[] list = new ParamType[params.length + 1];
            System.arraycopy(params, 0, list, 1, params.length);
            return list;
        }

        /**
         * Uses the same bool, int, float order as the constructor and returns null when none
         * matches.
         */
        private ParamType detectType(String name) {
            Params params = graph.getParams();
            if (params.isBool(name)) {
                return ParamType.Bool;
            }
            if (params.isInt(name)) {
                return ParamType.Int;
            }
            if (params.isFloat(name)) {
                return ParamType.Float;
            }

            return null; // unknown type
        }

        /**
         * Builds the editor for the type. Each editor saves only when it reports isValueAdjusting.
         * The editor replaces the type combo, and refreshWidget then loads the current value.
         */
        private void setType(final ParamType paramType) {
            this.type = paramType;
            switch (paramType) {

                case Bool:
                    final ComboBox<Boolean> boolCombo = new ComboBox<>();
                    boolCombo.setElements( new Boolean[]{Boolean.TRUE, Boolean.FALSE} );
                    boolCombo.addChangeListener((ch) -> {
                        if (boolCombo.isValueAdjusting())
                            saveParams();
                    });
                    this.valueWidget = boolCombo;
                    break;

                case Int:
                    final IntField intField = new IntField();
                    intField.addChangeListener((change) -> {
                        if (intField.isValueAdjusting())
                            saveParams();
                    });
                    this.valueWidget = intField;
                    break;

                default:
                    final TextField floatField = new TextField();
                    floatField.addChangeListener((change) -> {
                        if (floatField.isValueAdjusting())
                            saveParams();
                    });
                    this.valueWidget = floatField;
                    break;
            }

            {
                Constraint c = valueWidget.getConstraint();
                c.weightX = 1;
                c.fillWidth = true;
            }

            valuePanel.remove(typeCombo);
            valuePanel.add(valueWidget);

            refreshWidget();
        }

        /**
         * Reads the value stored under the name currently in the field; a row without a type has
         * no editor, so there is nothing to load.
         */
        private void refreshWidget() {
            if (type == null)
                return;

            final String name = nameField.getText();
            final Params params = graph.getParams();
            switch (type) {
                case Bool:
                    boolean b = params.getBool(name);
                    ((ComboBox<Boolean>) valueWidget).setSelectedElement(b);
                    break;
                case Int:
                    final IntField intField = (IntField) valueWidget;
                    int i = params.getInt(name);
                    intField.setInt(new Int(i));
                    break;
                default:
                    final TextField floatField = (TextField) valueWidget;
                    float f = params.getFloat(name);
                    floatField.setText(Float.toString(f));
                    break;
            }
        }

        /**
         * Writes this row's value alone, without clearing the others, and skips rows with no type
         * or an empty name as saveParams does.
         */
        private void commitValue() {
            final String name = nameField.getText();
            if (type == null || name.length() == 0)
                return;

            final Params params = graph.getParams();
            switch (type) {

                case Bool:
                    params.setBool(name, (Boolean) ((ComboBox) valueWidget).getSelectedElement());
                    break;

                case Int:
                    final IntField intField = (IntField) valueWidget;
                    params.setInt(name, intField.getInt().get());
                    break;

                default:
                    final TextField floatField = (TextField) valueWidget;
                    params.setFloat(name, floatField.getTextAsFloatOrSet(params.getFloat(name)));
                    break;

            }
        }

    }

    /**
     * The declaration order sets the order of the combo entries after the leading null choice.
     */
    static enum ParamType {
        Bool,
        Int,
        Float;
    }


}
