/*
 * Builds the editor panel for one graph node: a name field on top, then a line with the output
 * port, a bordered panel of output and input labels, and a column of input ports, and below that
 * an optional params panel. Renames and deletes made here are wrapped in the graph panel's
 * beforeChange and afterChange calls. Subclasses supply register, which may fill the params panel
 * through the static helpers, and may extend the popup menu. The constructor assembles the
 * widgets, runs register, sets the name, and then builds the input ports from the graph node's
 * input count.
 */
package ixledex.tool.ui.grapheditor;

import app.UiStrings;
import app.NodeDragHandler;

import com.ixledex.font.Anchor;
import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.ChangeEvent;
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

public abstract class GraphNodeWidget<T> extends Panel {
    protected final GraphPanel<T> graph;
    private final GraphNode<T> graphNode;
    private final TextField nameField;
    protected final GraphOutWidget<T> outputWidget;
    private final Panel inputPanel;
    private final Panel rowPanel;
    private final Panel outputLabels;
    private final Panel inputLabels;
    private final Panel paramsPanel;

    public final GraphNode<T> getGraphNode() {
        return graphNode;
    }

    public final T getNode() {
        return graphNode.node;
    }
    
    public final GraphOutWidget<T> getOuputWidget() {
        return outputWidget;
    }
    
    public final GraphInWidget<T> getInputWidget(int index) {
        // Relies on inputPanel holding only GraphInWidgets in input-index order, as updateInputs
        // builds it.
        return (GraphInWidget<T>) inputPanel.getWidget(index);
    }
    
    /**
     * Replaces every input port with a fresh one per input index and rebuilds the labels. The
     * graph panel's connection sync runs only after that, so it runs against the rebuilt ports.
     */
    protected void updateInputs() {
        inputPanel.removeAll();
        if (graphNode != null) {
            int numInputs = graphNode.getNumInputs();
            for (int i = 0; i < numInputs; i++) {
                inputPanel.add(new GraphInWidget<>(this, i));
            }
        }
        syncOutputNames();
        refreshInputLabels();
        graph.syncConnections();
    }
    
    protected final void syncOutputNames() {
        outputLabels.removeAll();
        Label lab;
        Constraint ct;
        String name = graphNode.getOutputName();
        // A null output name shows as "out".
        if (name == null) {
            name = "out";
        }
        (lab = new Label()).setText(name);
        (ct = lab.getConstraint()).weightX = 1;
        ct.weightY = 1;
        ct.anchor = Anchor.Left;
        outputLabels.add(lab);
    }
    
    private void refreshInputLabels() {
        inputLabels.removeAll();
        Label lab;
        Constraint ct;
        int numInputs = graphNode.getNumInputs();
        for (int i = 0; i < numInputs; i++) {
            String name = graphNode.getInputName(i);
            // Unnamed inputs are labelled by index; for example, input 2 shows "in2".
            if (name == null) {
                name = "in" + i;
            }
            (lab = new Label()).setText(name);
            (ct = lab.getConstraint()).weightX = 1;
            ct.weightY = 1;
            ct.anchor = Anchor.Right;
            inputLabels.add(lab);
        }
    }
    
    protected GraphNodeWidget(GraphPanel<T> graph, GraphNode<T> graphNode) {
        setOverlappingRendering(true);
        this.graph = graph;
        this.graphNode = graphNode;
        Constraint ct;

        nameField = new TextField();
        nameField.setAutoPackWidth(true);
        (ct = nameField.getConstraint()).gridX = 0;
        ct.gridY = 0;
        ct.fillWidth = true;
        ct.weightX = 1;
        nameField.addChangeListener((ChangeEvent event) -> {
            // Only adjusting changes rename the node, bracketed by the graph panel's before and
            // after hooks.
            if (nameField.isValueAdjusting()) {
                fireBeforeChange();
                graphNode.setName(nameField.getText());
                fireAfterChange();
            }
        });

        outputWidget = new GraphOutWidget<>(this, 0);
        (ct = outputWidget.getConstraint()).gridX = -1;
        ct.gridY = -1;
        ct.anchor = Anchor.Right;

        outputLabels = new Panel();
        outputLabels.setInsets(0, 0, 0, 0);
        outputLabels.setLayout(new LinearLayout(Orientation.verticalDown));
        (ct = outputLabels.getConstraint()).fillWidth = true;
        ct.fillHeight = true;
        ct.weightX = 1;
        ct.weightY = 1;
        
        inputLabels = new Panel();
        inputLabels.setInsets(0, 0, 0, 0);
        inputLabels.setLayout(new LinearLayout(Orientation.verticalDown));
        (ct = inputLabels.getConstraint()).fillWidth = true;
        ct.fillHeight = true;
        ct.weightX = 1;
        ct.weightY = 1;
        
        rowPanel = new Panel();
        rowPanel.setStyle("panelWithBorder-default");
        rowPanel.setLayout(new LinearLayout(Orientation.horizontal));
        rowPanel.add(outputLabels);
        rowPanel.add(inputLabels);
        (ct = rowPanel.getConstraint()).gridX = 0;
        ct.gridY = -1;
        ct.fillWidth = true;
        ct.fillHeight = true;
        ct.weightX = 1;
        ct.weightY = 1;

        inputPanel = new Panel();
        inputPanel.setInsets(4, 2, 4, 2);
        inputPanel.setLayout(new LinearLayout(Orientation.verticalDown));
        (ct = inputPanel.getConstraint()).gridX = 1;
        ct.gridY = -1;
        ct.fillWidth = true;
        ct.fillHeight = true;

        paramsPanel = new Panel();
        paramsPanel.setInsets(0, 0, 0, 0);
        paramsPanel.setLayout(new LinearLayout(Orientation.verticalDown));
        paramsPanel.setVisible(false);
        (ct = paramsPanel.getConstraint()).gridX = 0;
        ct.gridY = -2;
        ct.fillWidth = true;
        ct.fillHeight = true;
        ct.weightX = 1;

        setLocationAnchor(Anchor.Center);
        setLayout(new GridLayout());
        add(nameField);
        add(outputWidget);
        add(rowPanel);
        add(inputPanel);
        add(paramsPanel);

        // The drag handler gets this widget and the label panel and is installed on the tool
        // frame.
        NodeDragHandler dragListener = new NodeDragHandler(this, rowPanel);
        dragListener.install(graph.getTool().getFrame());
        // register runs from this constructor, before a subclass's own field initializers and
        // constructor body, so it may use only state set up here. The params panel is shown only
        // if register added something to it.
        register();
        attachPopupMenu();
        paramsPanel.setVisible(paramsPanel.getNumWidgets() > 0);
        String name = graphNode.getName();
        if (name != null) {
            nameField.setText(name);
        } else {
            nameField.setText(graphNode.node.getClass().getSimpleName());
        }
        updateInputs();
    }
    
    protected final void fireBeforeChange() {
        graph.beforeChange();
    }
    
    protected final void fireAfterChange() {
        graph.afterChange();
    }
    
    protected abstract void register();
    
    private void attachPopupMenu() {
        MenuPopup menuPopup = new MenuPopup();
        registerPopupMenu(menuPopup);
        rowPanel.setMenuPopup(menuPopup);
    }
    
    /**
     * The default popup offers Delete, which removes the node object from the graph between the
     * before and after hooks; an override keeps it by calling super.
     */
    protected void registerPopupMenu(MenuPopup menuPopup) {
        Menu deleteMenu = new Menu();
        deleteMenu.setTextObject(UiStrings.delete);
        deleteMenu.addActionListener((ActionEvent event) -> {
            fireBeforeChange();
            T graphNode = getNode();
            graph.removeNode(graphNode);
            fireAfterChange();
        });
        menuPopup.add(deleteMenu);
    }

    protected final void registerParamsPanel(Widget widget) {
        // Each registered widget goes into the params panel wrapped in a collapsed toggle panel.
        paramsPanel.add(createToggleablePanel(widget));
    }
    
    /**
     * An empty grid panel with no insets, which registerWidget and registerCheckBox can fill
     * before it is passed to registerParamsPanel.
     */
    protected static Panel createParamsPanel() {
        Panel panel = new Panel();
        panel.setInsets(0, 0, 0, 0);
        GridLayout layout = new GridLayout();
        panel.setLayout(layout);
        return panel;
    }
    
    static Panel createToggleablePanel(Widget widget) {
        Panel togglePanel = new Panel();
        Constraint ct;
        togglePanel.setStyle("panelWithBorder-default");
        GridLayout ly = new GridLayout();
        togglePanel.setLayout(ly);
        (ct = togglePanel.getConstraint()).weightX = 1;
        ct.fillWidth = true;
        final Label button = new Label();
        button.setStyle("labelWithButton-default");
        button.setText("+");
        button.setTextAnchor(Anchor.Center);
        button.addActionListener((ActionEvent event) -> {
            boolean visible = !widget.isVisible();
            button.setText((visible) ? "-" : "+");
            widget.setVisible(visible);
        });
        (ct = button.getConstraint()).gridY = 1;
        ct.fillWidth = true;
        ct.fillHeight = true;
        ct.weightX = 1;
        
        widget.setVisible(false);
        (ct = widget.getConstraint()).gridY = 0;
        ct.weightX = 1;
        ct.fillWidth = true;
        togglePanel.add(button);
        togglePanel.add(widget);
        return togglePanel;
    }
    
    /**
     * The widget is built through its public no-argument constructor, and text fields also get an
     * auto-packed width. Any failure while creating it returns null and adds nothing to the panel,
     * so callers must check for null.
     */
    protected static <W extends Widget> W registerWidget(Panel panel, Class<W> widgetClass, Object label, int row) {
        W widget;
        try {
            widget = widgetClass.newInstance();
            widget.setMinSize(80, -1);
            if (widgetClass == TextField.class) {
                TextField textField = (TextField) widget;
                textField.setAutoPackWidth(true);
            }
        } catch (Throwable t) {
            return null;
        }
        registerWidget(panel, widget, label, row);
        return widget;
    }
    
    /**
     * Puts a right-anchored label in column 0 and the widget, stretched to take the spare width,
     * in column 1 of the given grid line.
     */
    protected static <T extends Widget> void registerWidget(Panel panel, T widget, Object label, int row) {
        Label lab;
        Constraint constr;
        lab = new Label(label);
        (constr = lab.getConstraint()).gridX = 0;
        constr.gridY = row;
        constr.anchor = Anchor.Right;
        panel.add(lab);
        
        (constr = widget.getConstraint()).fillWidth = true;
        constr.weightX = 1;
        constr.gridX = 1;
        constr.gridY = row;
        panel.add(widget);
    }
    
    protected static CheckBox registerCheckBox(Panel panel, Object label, int row) {
        // The check box carries its own label, so it spans both columns of its line.
        CheckBox checkBox = new CheckBox(new Label(label));
        Constraint constr = checkBox.getConstraint();
        constr.fillWidth = true;
        constr.weightX = 1;
        constr.gridX = 0;
        constr.gridY = row;
        constr.gridWidth = 2;
        panel.add(checkBox);
        return checkBox;
    }
}
