/*
 * Adapts an animation GraphNode to the graph editor's NodeAdapter by casting the wrapped node to
 * GraphNode and forwarding its name, input count, input names and input links. Each node reports
 * one output named "out". getChild returns the node linked at an input index, and clearInput
 * empties that same slot by setting it to null.
 */
package ixledex.tool.ui.animeditor;

import ixledex.tool.ui.grapheditor.NodeAdapter;

import com.ixledex.animation.graph.GraphNode;

/**
 * Adapter that exposes a GraphNode's name and inputs to the graph editor.
 */
final class GraphNodeAdapter extends NodeAdapter {

    public GraphNodeAdapter(GraphNode node) {
        super(node);
    }

    @Override
    protected final String getName() {
        return ((GraphNode)node).getName();
    }

    @Override
    protected final void setName(String name) {
        ((GraphNode)node).setName(name);
    }

    @Override
    protected final int getInputCount() {
        return ((GraphNode)node).getNumInputs();
    }

    @Override
    protected final String getInputName(int index) {
        return ((GraphNode)node).getInputName(index);
    }

    @Override
    protected final String getOutputName() {
        return "out";
    }

    private GraphNode getInput(int index) {
        return ((GraphNode)node).getInput(index);
    }

    private void setInput(int index, GraphNode link) {
        ((GraphNode)node).setInput(index, link);
    }

    @Override
    protected final void clearInput(int input) {
        ((GraphNode)node).setInput(input, null);
    }

    @Override
    protected final Object getChild(int index) {
        return ((GraphNode)node).getInput(index);
    }

}
