/*
 * The output port of a node widget, with its second and fourth insets swapped relative to input
 * ports, and a link to its node.
 */
package ixledex.tool.ui.grapheditor;

public class GraphOutWidget<T> extends GraphIoWidget<T> {
    private final GraphNodeWidget<T> nodeWidget;

    public GraphOutWidget(GraphNodeWidget<T> nodeWidget, int index) {
        super(nodeWidget.graphPanel, index);
        setInsets(5, 2, 5, 0);
        this.nodeWidget = nodeWidget;
    }
    
    public GraphNodeWidget<T> getNodeWidget() {
        return nodeWidget;
    }
}
