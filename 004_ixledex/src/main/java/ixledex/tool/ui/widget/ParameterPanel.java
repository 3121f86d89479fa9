/*
 * Builds a grid of labelled inputs from an array of Parameter2 descriptions and keeps one
 * ParameterRow per parameter, so callers can read and write values by parameter. The ParameterType
 * picks the widget: a text field for STRING, FLOAT and INT, a check box for BOOLEAN, and a plain
 * label for COMMENT. User edits in text fields and check boxes go to the shared ChangeHandler
 * together with their parameter.
 */
package ixledex.tool.ui.widget;

import app.Translatable;

import com.ixledex.font.Anchor;
import com.ixledex.io.event.ChangeEvent;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.Widget;

import java.util.HashMap;

public class ParameterPanel extends Panel {
    /**
     * Filled by init; a parameter passed twice keeps only its last row here, though the widgets of
     * both rows stay on the panel.
     */
    private final HashMap<Parameter2, ParameterRow> rows = new HashMap<>();

    protected ParameterPanel() {
        setInsets(0, 0, 0, 0);
        setLayout(new GridLayout());
    }

    /**
     * Clears first, so calling it again rebuilds from scratch. Rows get gridY 0, -1, -2 and so on
     * in array order, and each row's label and widget share that value.
     */
    public void init(Parameter2[] params, ChangeHandler changeHandler) {
        removeAll();
        rows.clear();
        int row = 0;
        for (Parameter2 param : params) {
            ParameterRow parameterRow = new ParameterRow(param, changeHandler, row--);
            // BOOLEAN rows hold the label inside the check box and COMMENT rows use it as their
            // widget, so neither adds it here.
            if (param.getType() != ParameterType.BOOLEAN && param.getType() != ParameterType.COMMENT)
                add(parameterRow.label);
            add(parameterRow.widget);
            rows.put(param, parameterRow);
        }
    }

    protected ParameterRow get(Parameter2 param) {
        return rows.get(param);
    }

    public enum ParameterType {
        STRING, COMMENT, FLOAT, INT, BOOLEAN
    }

    public interface Parameter2 {
        String getName();
        Translatable getLabel();
        Translatable getTooltip();
        ParameterType getType();
    }

    public static final class ParameterRow {
        private final Parameter2 param;
        private final Label label;
        private final Widget widget;

        ParameterRow(Parameter2 param, ChangeHandler changeHandler, int row) {
            this.param = param;

            label = new Label();
            label.setTextObject(this.param.getLabel());
            label.getConstraint().gridY = row;
            label.getConstraint().anchor = Anchor.Left;

            switch (this.param.getType()) {
                case STRING:
                case FLOAT:
                case INT: {
                    TextField field = new TextField();
                    field.setDelayEvents(true);
                    // Only events raised while the field reports its value as adjusting reach the
                    // handler.
                    field.addChangeListener(event -> {
                        if (field.isValueAdjusting())
                            changeHandler.onChange(event, param);
                    });
                    widget = field;
                    break;
                }

                case BOOLEAN: {
                    CheckBox check = new CheckBox();
                    check.add(label);
                    check.addChangeListener(event -> {
                        if (check.isValueAdjusting())
                            changeHandler.onChange(event, param);
                    });
                    widget = check;
                    break;
                }

                case COMMENT:
                    widget = label;
                    break;

                default:
                    throw new IllegalStateException();
            }

            // Text fields sit in column 1 beside the label; check boxes and comments span both
            // columns instead.
            if (this.param.getType() != ParameterType.BOOLEAN && this.param.getType() != ParameterType.COMMENT)
                widget.getConstraint().gridX = 1;
            else
                widget.getConstraint().gridWidth = 2;
            widget.getConstraint().gridY = row;
            widget.getConstraint().fillWidth = true;
            widget.getConstraint().weightX = 1f;
        }

        /**
         * The cast to T is unchecked. defaultValue must be a Float for FLOAT and an Integer for
         * INT, else a ClassCastException follows; it is used when the text is not a number.
         */
        public final <T> T getValue(Object defaultValue) {
            switch (param.getType()) {
                case STRING:
                    return (T) ((TextField) widget).getText();
                case FLOAT:
                    return (T) ((Float) ((TextField) widget).getTextAsFloatOrSet((Float) defaultValue));
                case INT:
                    return (T) ((Integer) ((TextField) widget).getTextAsIntOrSet((Integer) defaultValue));
                case BOOLEAN:
                    return (T) ((Boolean) ((CheckBox) widget).isSelected());
                case COMMENT:
                    return (T) ((Label) widget).getText();
                default:
                    throw new IllegalStateException();
            }
        }

        /**
         * value must match the type: a String for STRING and COMMENT, otherwise a Float, Integer
         * or Boolean; 2.5f is shown as 2.5.
         */
        public final void setValue(Object value) {
            switch (param.getType()) {
                case STRING:
                    ((TextField) widget).setText((String) value);
                    break;
                case FLOAT:
                    ((TextField) widget).setText(Float.toString((Float) value));
                    break;
                case INT:
                    ((TextField) widget).setText(Integer.toString((Integer) value));
                    break;
                case BOOLEAN:
                    ((CheckBox) widget).setSelected((Boolean) value);
                    break;
                case COMMENT:
                    ((Label) widget).setText((String) value);
                    break;
                default:
                    throw new IllegalStateException();
            }
        }

        /**
         * Wraps value in a new bordered Label and sets it as the tooltip of the row's label.
         */
        public final void setTooltipValue(Object value) {
            Label label = new Label(value);
            label.setStyle("labelWithBorder-default");
            this.label.setTooltip(label);
        }
    }

    public interface ChangeHandler {
        void onChange(ChangeEvent event, Parameter2 parameter);
    }
}
