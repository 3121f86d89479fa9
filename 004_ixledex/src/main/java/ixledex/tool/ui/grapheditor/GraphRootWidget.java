/*
 * Builds the panel for a graph's root node: a read-only title, a column of input labels beside a
 * column of input pin widgets, and a parameters panel that starts hidden. Pins live in ioPanel and
 * labels in labelColumn, and addInput and removeInputs always change both together, so a pin and
 * its label share an index. init must be called with the owning GraphPanel before the fire methods
 * are used, since they forward to it. Subclasses map pin positions to business nodes through
 * getInput and setInput.
 */
package ixledex.tool.ui.grapheditor;

import app.Translatable;
import app.WidgetDragger;

import com.ixledex.font.Anchor;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.layout.LinearLayout;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Orientation;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.Widget;

/**
 * Widget implementation of a graph root node.
 * @param <T> the model business object of this root
 */
public abstract class GraphRootWidget<T> extends Panel {
    /**
     * the parent graph panel
     */
    protected GraphPanel<T> graphPanel;
    
    final protected TextField titleField = new TextField();
    private final Panel ioPanel;
    private final Panel labelPanel;
    private final Panel labelColumn;
    final protected Panel paramsPanel;
    final protected WidgetDragger connector;

    /**
     * Must run before fireBeforeChange or fireAfterChange, which dereference graphPanel and would
     * throw NullPointerException while it is unset.
     */
    protected final void init(GraphPanel<T> graphPanel) {
        this.graphPanel = graphPanel;
    }
    
    /**
     * Gets the I/O widget at the given input pin index
     * @param childIndex index of the input pin
     * @return the I/O widget at the given input pin index
     */
    public final GraphIoWidget<T> getIoWidget(int childIndex) {
        // The index is the pin's position in ioPanel, which follows the order of addInput calls.
        // The cast holds because addInput is the only method that adds to the private ioPanel, and
        // it takes only GraphIoWidget.
        return (GraphIoWidget<T>) ioPanel.getWidget(childIndex);
    }

    /**
     * Gets the number of input pins
     * @return the number of input pins
     */
    public final int getNumInputs() {
        // Counts the pin widgets, so this equals the number of addInput calls since the last
        // removeInputs.
        return ioPanel.getNumWidgets();
    }

    /**
     * Gets the node connected to the input pin.
     *
     * @param pos position index of pin
     * @return node connected to the pin
     */
    public abstract T getInput(int pos);

    public abstract void setInput(int pos, T node);

    /**
     * Clearing both columns together keeps each label aligned with its pin.
     */
    protected final void removeInputs() {
        ioPanel.removeAll();
        labelColumn.removeAll();
    }

    protected final void addInput(GraphIoWidget<T> wi, Translatable name) {
        this.ioPanel.add(wi);
        Label cl = new Label();
        // The default name is built after the pin is added, so it counts itself: if two inputs
        // already exist, an unnamed third input is labelled "in3".
        cl.setTextObject(name == null ? "in" + getNumInputs() : name);
        Constraint con = cl.getConstraint();
        con.weightX = 1;
        con.weightY = 1;
        con.anchor = Anchor.Right;
        this.labelColumn.add(cl);
    }

    /**
     * Returns the same widget as getIoWidget for a given index.
     */
    protected final GraphIoWidget<T> getInputWidget(int childIndex) {
        return (GraphIoWidget<T>) ioPanel.getWidget(childIndex);
    }

    /**
     * The title sits alone at gridY 0, while labelPanel and ioPanel share gridY -1 in columns 0
     * and 1, so each label is drawn beside its pin.
     */
    protected GraphRootWidget() {
        titleField.setEditable(false);
        titleField.setAutoPackWidth(true);
        Constraint con = titleField.getConstraint();
        con.gridX = 0;
        con.gridY = 0;
        con.fillWidth = true;
        con.weightX = 1;
        labelColumn = new Panel();
        labelColumn.setInsets(0, 0, 0, 0);
        labelColumn.setLayout(new LinearLayout(Orientation.verticalDown));
        con = labelColumn.getConstraint();
        con.fillWidth = true;
        con.fillHeight = true;
        con.weightX = 1;
        con.weightY = 1;
        labelPanel = new Panel();
        labelPanel.setStyle("panelWithBorder-default");
        labelPanel.setLayout(new LinearLayout(Orientation.horizontal));
        labelPanel.add(labelColumn);
        con = labelPanel.getConstraint();
        con.gridX = 0;
        con.gridY = -1;
        con.fillWidth = true;
        con.fillHeight = true;
        con.weightX = 1;
        con.weightY = 1;
        ioPanel = new Panel();
        ioPanel.setInsets(4, 2, 4, 2);
        ioPanel.setLayout(new LinearLayout(Orientation.verticalDown));
        con = ioPanel.getConstraint();
        con.gridX = 1;
        con.gridY = -1;
        con.fillWidth = true;
        paramsPanel = new Panel();
        paramsPanel.setInsets(0, 0, 0, 0);
        paramsPanel.setLayout(new LinearLayout(Orientation.verticalDown));
        paramsPanel.setVisible(false);
        con = paramsPanel.getConstraint();
        con.gridX = 0;
        con.gridY = -2;
        con.fillWidth = true;
        con.fillHeight = true;
        con.weightX = 1;
        this.add(paramsPanel);
        setLayout(new GridLayout());
        add(titleField);
        add(labelPanel);
        add(ioPanel);
        // The dragger is given labelPanel, the labelled body of the widget, rather than the title
        // field or the pins.
        this.connector = new WidgetDragger(this, labelPanel);

    }
    
    protected final void fireBeforeChange() {
        // GraphPanel passes this on to its own listener only when one is set.
        this.graphPanel.beforeChange();
    }
    
    protected final void fireAfterChange() {
        this.graphPanel.afterChange();
    }

    protected static Panel createParamsPanel() {
        // These static helpers delegate to GraphNodeWidget, so root and node widgets build their
        // parameter panels the same way.
        return GraphNodeWidget.createParamsPanel();
    }

    protected static Panel buildParamsPanel(Widget groupPanel) {
        return GraphNodeWidget.wrapCollapsible(groupPanel);
    }

    protected static<T extends Widget> T registerWidget(Panel pp, Class<T> clazz, Translatable title, int relX) {
        return GraphNodeWidget.registerWidget(pp, clazz, title, relX);
    }

    protected static CheckBox registerCheckBox(Panel pp, Translatable title, int relX) {
        return GraphNodeWidget.registerCheckBox(pp, title, relX);
    }
}
