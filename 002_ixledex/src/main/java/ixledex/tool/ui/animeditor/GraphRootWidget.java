package ixledex.tool.ui.animeditor;

import app.LangListener;
import app.SceneContext;
import app.UiStrings;

import ixledex.tool.ui.grapheditor.GraphIoWidget;

import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.animation.graph.GraphNode;
import com.ixledex.ui.UI;

/**
 * Root node of the animation graph editor.
 *
 * Its inputs hold the keyframe, skeleton and morph graphs of the edited animation graph.
 */
public class GraphRootWidget extends ixledex.tool.ui.grapheditor.GraphRootWidget<GraphNode> implements LangListener {

    private AnimGraph graph;

    /**
     * Input node for the connected keyframe animation graph
     */
    private GraphKeyframeInNodeWidget keyframeInNode;

    /**
     * Input node for the connected skeleton animation graph
     */
    private GraphSkelInNodeWidget skelInNode;

    /**
     * Input node for the connected morph animation graph
     */
    private GraphMorphInNodeWidget morphInNode;

    /**
     * Binds this root to the given graph and rebuilds its inputs
     */
    public final void init(GraphPanel panel, AnimGraph graph) {
        super.init(panel);

        // graph is stored before the inputs are rebuilt, so getInput and setInput read the newly
        // bound graph.
        this.graph = graph;

        final SceneContext tool = panel.getTool();
        header.setSkin(tool.getSkin());
        tool.getLang().addListener(this);

        // Old input nodes are dropped first; calling init again would otherwise add a second set
        // of three inputs.
        removeInputs();

        // With no graph the three input fields stay null; update and getInput depend on that null
        // check.
        if (graph != null) {
            keyframeInNode = new GraphKeyframeInNodeWidget();
            skelInNode = new GraphSkelInNodeWidget();
            morphInNode = new GraphMorphInNodeWidget();
            addInput(keyframeInNode, UiStrings.keyframe);
            addInput(skelInNode, UiStrings.skeleton);
            addInput(morphInNode, UiStrings.morph);
        } else {
            keyframeInNode = null;
            skelInNode = null;
            morphInNode = null;
        }
    }

    /**
     * Index order 0 keyframe, 1 skeleton, 2 morph matches the indices passed by the three input
     * widget constructors and the addInput order in init.
     */
    @Override
    public final GraphNode getInput(int index) {
        switch (index) {
            case 0: return graph.getKeyFrameNode();
            case 1: return graph.getSkeletonGraph();
            case 2: return graph.getMorphGraph();
            default: throw new IllegalArgumentException();
        }
    }

    @Override
    public void setInput(int index, GraphNode input) {
        switch (index) {
            // Only the keyframe slot is cast to AnimNode; any other GraphNode here throws
            // ClassCastException.
            case 0: graph.setKeyFrameNode((AnimNode)input); break;
            case 1: graph.setSkeletonGraph(input); break;
            case 2: graph.setMorphGraph(input); break;
            default: throw new IllegalArgumentException();
        }
    }

    @Override
    public void update(UI ui, long deltaMS) {
        if (graph != null) {
            // The input widgets are marked active only while the graph has something linked in
            // that slot.
            keyframeInNode.setActive(graph.getKeyFrameNode() != null);
            skelInNode.setActive(graph.getSkeletonGraph() != null);
            morphInNode.setActive(graph.getMorphGraph() != null);
        }

        super.update(ui, deltaMS);
    }

    @Override
    public void onLangChanged() {
        titleLabel.setText( UiStrings.animGraph.getText() );
    }

    public GraphRootWidget() {
        // Sets the title once at construction; later language changes arrive through the listener
        // registered in init.
        onLangChanged();
    }

    /**
     * Graph input widget for connecting keyframe animation nodes
     */
    class GraphKeyframeInNodeWidget extends GraphIoWidget<GraphNode> {

        GraphKeyframeInNodeWidget() {
            super(GraphRootWidget.this.graphPanel, 0);
        }
    }

    /**
     * Graph input widget for connecting skeleton animation nodes
     */
    class GraphSkelInNodeWidget extends GraphIoWidget<GraphNode> {

        GraphSkelInNodeWidget() {
            super(GraphRootWidget.this.graphPanel, 1);
        }

    }

    /**
     * Graph input widget for connecting morph animation nodes
     */
    class GraphMorphInNodeWidget extends GraphIoWidget<GraphNode> {

        GraphMorphInNodeWidget() {
            super(GraphRootWidget.this.graphPanel, 2);
        }

    }

}
