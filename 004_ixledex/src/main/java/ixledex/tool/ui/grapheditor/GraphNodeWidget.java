/*
 * Builds the editor box for one graph node as a grid: a name field on top, a bordered area with
 * output and input names, the output connector, a column of input connectors and an optional
 * params section. The constructor lays these out, lets the subclass add parameter widgets in
 * register and popup items in registerPopupMenu, fills in the name, then calls updateInputs.
 * updateInputs makes one GraphInWidget per adapter input, rebuilds the name labels and has the
 * panel resync its connections. Edits are wrapped in the GraphPanel's beforeChange and afterChange
 * calls. Static helpers lay out labelled widgets in two-column grid rows and wrap sections in a
 * +/- collapsible box.
 */
package ixledex.tool.ui.grapheditor;

import app.Strings;
import app.WidgetDragger;

import com.ixledex.font.Anchor;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.layout.LinearLayout;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.MenuPopup;
import com.ixledex.ui.widget.Orientation;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.Widget;

public abstract class GraphNodeWidget<T> extends Panel
{
    protected final GraphPanel<T> graphPanel;

    private final NodeAdapter<T> graphNode;

    private final TextField nameField;
    protected final GraphOutWidget<T> outputWidget;
    private final Panel inputsPanel;
    private final Panel ioPanel;
    private final Panel outputNamesPanel;
    private final Panel inputNamesPanel;
    private final Panel paramsPanel;


    public final NodeAdapter<T> getGraphNode()
    {
        return this.graphNode;
    }

    public final T getNode()
    {
        // The wrapped node object is read straight from the adapter's node field.
        return this.graphNode.node;
    }

    public final GraphOutWidget<T> getOuputWidget()
    {
        return this.outputWidget;
    }

    public final GraphInWidget<T> getInputWidget(int index)
    {
        // Index i matches the adapter's input i, because updateInputs adds one widget per input in
        // order.
        return (GraphInWidget<T>) inputsPanel.getWidget(index);
    }

    protected void updateInputs()
    {
        // Input connectors are rebuilt from scratch each time, so their count always follows the
        // adapter's current input count.
        this.inputsPanel.removeAll();

        if(this.graphNode != null)
        {
            for(int i=0, n=this.graphNode.getInputCount(); i<n; i++)
                this.inputsPanel.add(new GraphInWidget<T>(this, i));
        }

        this.syncOutputNames();
        this.rebuildInputLabels();
        // Connections are resynced last so they can attach to the newly made input widgets.
        this.graphPanel.syncConnections();
    }

    protected final void syncOutputNames()
    {
        this.outputNamesPanel.removeAll();

        String outputName = this.graphNode.getOutputName();
        // A missing output name shows as "out".
        if(outputName == null) outputName = "out";

        Label label = new Label();
        label.setText(outputName);

        Constraint c = label.getConstraint();
        c.weightX = 1f;
        c.weightY = 1f;
        c.anchor = Anchor.Left;

        this.outputNamesPanel.add(label);
    }

    private void rebuildInputLabels()
    {
        this.inputNamesPanel.removeAll();

        for(int i=0, n=this.graphNode.getInputCount(); i<n; i++)
        {
            String inputName = this.graphNode.getInputName(i);
            // A missing input name shows as "in" plus its index, so a third input with no name
            // shows "in2".
            if(inputName == null) inputName = "in" + i;

            Label inputLabel = new Label();
            inputLabel.setText(inputName);

            Constraint c = inputLabel.getConstraint();
            c.weightX = 1f;
            c.weightY = 1f;
            c.anchor = Anchor.Right;

            this.inputNamesPanel.add(inputLabel);
        }
    }

    protected GraphNodeWidget(GraphPanel<T> graphPanel, NodeAdapter<T> graphNode)
    {
        this.setOverlappingRendering(true);

        this.graphPanel = graphPanel;
        this.graphNode = graphNode;

        // name
        this.nameField = new TextField();
        this.nameField.setAutoPackWidth(true);
        Constraint nameFieldConstraint = this.nameField.getConstraint();
        nameFieldConstraint.gridX = 0;
        nameFieldConstraint.gridY = 0;
        nameFieldConstraint.fillWidth = true;
        nameFieldConstraint.weightX = 1f;
        this.nameField.addChangeListener(e ->
        {
            // Only user edits rename the node. The rename sits between before and after change
            // calls so the panel records it as one edit.
            if(this.nameField.isValueAdjusting())
            {
                this.fireBeforeChange();
                this.graphNode.setName(this.nameField.getText());
                this.fireAfterChange();
            }
        });


        // output and its name
        this.outputWidget = new GraphOutWidget<T>(this, 0);
        Constraint outputWidgetConstraint = this.outputWidget.getConstraint();
        outputWidgetConstraint.gridX = -1;
        outputWidgetConstraint.gridY = -1;
        outputWidgetConstraint.anchor = Anchor.Right;

        this.outputNamesPanel = new Panel();
        this.outputNamesPanel.setInsets(0, 0, 0, 0);
        this.outputNamesPanel.setLayout(new LinearLayout(Orientation.verticalDown));
        Constraint outputNamesPanelConstraint = this.outputNamesPanel.getConstraint();
        outputNamesPanelConstraint.fillWidth = true;
        outputNamesPanelConstraint.fillHeight = true;
        outputNamesPanelConstraint.weightX = 1f;
        outputNamesPanelConstraint.weightY = 1f;


        // inputs and their names
        this.inputNamesPanel = new Panel();
        this.inputNamesPanel.setInsets(0, 0, 0, 0);
        this.inputNamesPanel.setLayout(new LinearLayout(Orientation.verticalDown));
        Constraint inputNamesPanelConstraint = this.inputNamesPanel.getConstraint();
        inputNamesPanelConstraint.fillWidth = true;
        inputNamesPanelConstraint.fillHeight = true;
        inputNamesPanelConstraint.weightX = 1f;
        inputNamesPanelConstraint.weightY = 1f;

        // ioPanel
        this.ioPanel = new Panel();
        this.ioPanel.setStyle("panelWithBorder-default");
        this.ioPanel.setLayout(new LinearLayout(Orientation.horizontal));
        this.ioPanel.add(outputNamesPanel);
        this.ioPanel.add(inputNamesPanel);

        Constraint ioPanelConstraint = this.ioPanel.getConstraint();
        ioPanelConstraint.gridX = 0;
        ioPanelConstraint.gridY = -1;
        ioPanelConstraint.fillWidth = true;
        ioPanelConstraint.fillHeight = true;
        ioPanelConstraint.weightX = 1f;
        ioPanelConstraint.weightY = 1f;


        // Inputs panel
        this.inputsPanel = new Panel();
        this.inputsPanel.setInsets(4, 2, 4, 2);
        this.inputsPanel.setLayout(new LinearLayout(Orientation.verticalDown));
        Constraint inputsPanelConstraint = this.inputsPanel.getConstraint();
        inputsPanelConstraint.gridX = 1;
        inputsPanelConstraint.gridY = -1;
        inputsPanelConstraint.fillWidth = true;
        inputsPanelConstraint.fillHeight = true;


        // Params panel
        this.paramsPanel = new Panel();
        this.paramsPanel.setInsets(0, 0, 0, 0);
        this.paramsPanel.setLayout(new LinearLayout(Orientation.verticalDown));
        // The params section starts hidden. It is shown at the end of the constructor only if
        // register added something to it.
        this.paramsPanel.setVisible(false);
        Constraint paramConstraint = this.paramsPanel.getConstraint();
        paramConstraint.gridX = 0;
        paramConstraint.gridY = -2;
        paramConstraint.fillWidth = true;
        paramConstraint.fillHeight = true;
        paramConstraint.weightX = 1f;

        this.setLocationAnchor(Anchor.Center);
        this.setLayout(new GridLayout());
        this.add(this.nameField);
        this.add(this.outputWidget);
        this.add(this.ioPanel);
        this.add(this.inputsPanel);
        this.add(this.paramsPanel);

        WidgetDragger widgetDragger = new WidgetDragger(this, this.ioPanel);
        // The dragger gets this widget and ioPanel, and reports to the tool's cursor controller.
        widgetDragger.setListener(this.graphPanel.getTool().getCursorController());

        // register, and registerPopupMenu through attachPopupMenu, run inside this base
        // constructor, before any subclass field initialisers. Overrides can rely only on state
        // already set here.
        this.register();
        this.attachPopupMenu(); // creates a menu popup and attaches it to ioPanel
        this.paramsPanel.setVisible(this.paramsPanel.getNumWidgets() > 0);

        String name = graphNode.getName();
        if(name != null)
            this.nameField.setText(name);
        else
            this.nameField.setText(graphNode.node.getClass().getSimpleName());

        // Inputs are built only after all panels exist, because updateInputs fills inputsPanel,
        // outputNamesPanel and inputNamesPanel.
        this.updateInputs();
    }


    protected final void fireBeforeChange()
    {
        this.graphPanel.beforeChange();
    }

    protected final void fireAfterChange()
    {
        this.graphPanel.afterChange();
    }

    protected abstract void register();

    private void attachPopupMenu()
    {
        MenuPopup ioPopup = new MenuPopup();
        this.registerPopupMenu(ioPopup);
        this.ioPanel.setMenuPopup(ioPopup);
    }

    /**
     * Subclasses may override this to add menu items. The base version adds Delete, which removes
     * this node from the panel between before and after change calls.
     */
    protected void registerPopupMenu(MenuPopup menuPopup)
    {
        // Delete action
        Menu deleteMenu = new Menu();
        deleteMenu.setTextObject(Strings.delete);
        deleteMenu.addActionListener((e) ->
        {
            this.fireBeforeChange();
            this.graphPanel.removeNode(this.getNode());
            this.fireAfterChange();
        });
        menuPopup.add(deleteMenu);
    }

    protected final void registerParamsPanel(Widget panel)
    {
        // Each params section is put inside a collapsible wrapper, so it starts hidden until its +
        // label is clicked.
        this.paramsPanel.add(wrapCollapsible(panel));
    }

    /**
     * Returns an empty grid panel for a subclass to fill with registerWidget and registerCheckBox
     * rows.
     */
    protected static Panel createParamsPanel()
    {
        Panel paramsPanel = new Panel();
        paramsPanel.setInsets(0, 0, 0, 0);
        paramsPanel.setLayout(new GridLayout());
        return paramsPanel;
    }

    /**
     * The toggle label sits in row 1, under the widget in row 0. Clicking it flips the widget's
     * visibility and switches the label between "+" and "-".
     */
    static Panel wrapCollapsible(Widget widget)
    {
        Panel wrapper = new Panel();
        wrapper.setStyle("panelWithBorder-default");
        wrapper.setLayout(new GridLayout());
        wrapper.getConstraint().weightX = 1;
        wrapper.getConstraint().fillWidth = true;

        Label pmLabel = new Label();
        pmLabel.setStyle("labelWithButton-default");
        pmLabel.setText("+");
        pmLabel.setTextAnchor(Anchor.Center);
        pmLabel.addActionListener((e) ->
        {
            // toggle
            boolean showData = !widget.isVisible();

            // update button
            pmLabel.setText(showData ? "-" : "+");

            // show widget
            widget.setVisible(showData);
        });
        pmLabel.getConstraint().gridY = 1;
        pmLabel.getConstraint().fillWidth = true;
        pmLabel.getConstraint().fillHeight = true;
        pmLabel.getConstraint().weightX = 1f;

        // The widget is hidden at first to match the starting "+" label.
        widget.setVisible(false);
        widget.getConstraint().gridY = 0;
        widget.getConstraint().weightX = 1f;
        widget.getConstraint().fillWidth = true;

        wrapper.add(pmLabel);
        wrapper.add(widget);
        return wrapper;
    }

    /**
     * Makes the widget with its no-argument constructor and gives it a minimum size of (80, -1),
     * adding auto width for text fields. Any failure while making it returns null and adds nothing
     * to the panel.
     */
    protected static <W extends Widget> W registerWidget(Panel panel, Class<W> clazz, Object label, int gridY)
    {
        W widget;
        try
        {
            widget = clazz.newInstance();
            widget.setMinSize(80, -1);

            if(clazz==TextField.class) ((TextField) widget).setAutoPackWidth(true);
        }
        catch(Throwable ex)
        {
            return null;
        }

        registerWidget(panel, widget, label, gridY);
        return widget;
    }

    protected static <T extends Widget> void registerWidget(Panel panel, T widget, Object label, int gridY)
    {
        // The label goes in column 0, aligned right, and the widget in column 1, stretched. Both
        // sit on row gridY, so calls with rising gridY build a two-column form.
        Label widgetLabel = new Label(label);
        Constraint widgetLabelConstraint = widgetLabel.getConstraint();
        widgetLabelConstraint.gridX = 0;
        widgetLabelConstraint.gridY = gridY;
        widgetLabelConstraint.anchor = Anchor.Right;
        panel.add(widgetLabel);

        Constraint widgetConstraint = widget.getConstraint();
        widgetConstraint.fillWidth = true;
        widgetConstraint.weightX = 1f;
        widgetConstraint.gridX = 1;
        widgetConstraint.gridY = gridY;
        panel.add(widget);
    }

    protected static CheckBox registerCheckBox(Panel panel, Object label, int gridY)
    {
        // The check box carries its own label and spans both columns of row gridY.
        CheckBox widget = new CheckBox(new Label(label));
        Constraint constraint = widget.getConstraint();
        constraint.fillWidth = true;
        constraint.weightX = 1f;
        constraint.gridX = 0;
        constraint.gridY = gridY;
        constraint.gridWidth = 2;
        panel.add(widget);
        return widget;
    }
}
