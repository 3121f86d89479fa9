/*
 * An input port of a node widget, keeping a link to the node widget it belongs to and passing its
 * input index on.
 */
package ixledex.tool.ui.grapheditor;

public class GraphInWidget<T> extends GraphIoWidget<T> {
    private final GraphNodeWidget<T> nodeWidget;

    public GraphInWidget(GraphNodeWidget<T> nodeWidget, int index) {
        super(nodeWidget.graphPanel, index);
        setInsets(5, 0, 5, 2);
        this.nodeWidget = nodeWidget;
    }
    
    public GraphNodeWidget<T> getNodeWidget() {
        return nodeWidget;
    }
}
