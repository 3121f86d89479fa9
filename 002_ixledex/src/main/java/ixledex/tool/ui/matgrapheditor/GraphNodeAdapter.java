/*
 * Adapts a material GraphNode to the generic graph editor's NodeAdapter by casting the wrapped
 * node and forwarding name, input and output queries to it.
 */
package ixledex.tool.ui.matgrapheditor;

import ixledex.tool.ui.grapheditor.NodeAdapter;

import com.ixledex.material.graph.GraphNode;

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
        return ((GraphNode)node).getInput(index).getName();
    }

    @Override
    protected final String getOutputName() {
        return ((GraphNode)node).getOutputName();
    }
    
    private GraphNode getConnection(int index) {
        return ((GraphNode)node).getInput(index).getConnection();
    }

    private void connectInput(int index, GraphNode source) {
        ((GraphNode)node).connect(index, source);
    }

    /**
     * An input is cleared by connecting null to that slot.
     */
    @Override
    protected final void clearInput(int index) {
        ((GraphNode)node).connect(index, null);
    }

    /**
     * The child at an input index is the node connected to that input, exactly as reported by the
     * input's getConnection.
     */
    @Override
    protected final Object getChild(int index) {
        return ((GraphNode)node).getInput(index).getConnection();
    }

}
