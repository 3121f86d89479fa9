/*
 * Root widget of the animation graph editor: it exposes the graph's three roots (keyframe node,
 * skeleton graph, morph graph) as input slots 0, 1 and 2, which GraphPanel recognises by the
 * nested connector types. init must be called with the panel before use; it creates the three
 * connectors only when a graph is present, and getInput, setInput and update work on the stored
 * graph. The title follows the current language and is refreshed whenever the language manager
 * reports a change.
 */
package ixledex.tool.ui.animeditor;

import app.AppContext;
import app.LangListener;
import app.Strings;

import ixledex.tool.ui.grapheditor.GraphIoWidget;

import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.animation.graph.GraphNode;
import com.ixledex.ui.UI;

public class GraphRootWidget extends ixledex.tool.ui.grapheditor.GraphRootWidget<GraphNode> implements LangListener {
	private AnimGraph animGraph;

	private GraphKeyframeInNodeWidget keyframeInNodeWidget;
	private GraphSkelInNodeWidget skelInNodeWidget;
	private GraphMorphInNodeWidget morphInNodeWidget;

	/**
	 * @param graphPanel GraphPanel
	 * @param animGraph AnimGraph
	 */
	public final void init(GraphPanel graphPanel, AnimGraph animGraph) {
		// Inputs are removed and recreated on every call, so the connectors belong to the current
		// graph; with no graph the fields are null and update skips them.
		super.init(graphPanel);
		this.animGraph = animGraph;

		AppContext tool = graphPanel.getTool();
		this.connector.setListener(tool.getCursorController());
		tool.getLangManager().addListener(this);

		// init inputs
		this.removeInputs();
		if (this.animGraph != null) {
			this.keyframeInNodeWidget = new GraphKeyframeInNodeWidget();
			this.skelInNodeWidget = new GraphSkelInNodeWidget();
			this.morphInNodeWidget = new GraphMorphInNodeWidget();
			this.addInput(this.keyframeInNodeWidget, Strings.keyframe);
			this.addInput(this.skelInNodeWidget, Strings.skeleton);
			this.addInput(this.morphInNodeWidget, Strings.morph);
		} else {
			this.keyframeInNodeWidget = null;
			this.skelInNodeWidget = null;
			this.morphInNodeWidget = null;
		}
	}

	@Override
	public final GraphNode getInput(int index) {
		switch (index) {
			// Slot indices match the indices the nested connector classes pass to their base
			// constructor.
			case 0: {return this.animGraph.getKeyFrameNode();}
			case 1: {return this.animGraph.getSkeletonGraph();}
			case 2: {return this.animGraph.getMorphGraph();}
			default: {throw new IllegalArgumentException();}
		}
	}

	@Override
	public void setInput(int index, GraphNode node) {
		switch (index) {
			case 0: {
				// Slot 0 needs an AnimNode; any other node type throws ClassCastException.
				this.animGraph.setKeyFrameNode((AnimNode)node);
				break;}
			case 1: {
				this.animGraph.setSkeletonGraph(node);
				break;}
			case 2: {
				this.animGraph.setMorphGraph(node);
				break;}
			default: {throw new IllegalArgumentException();}
		}
	}

	@Override
	public void update(UI ui, long deltaMS) {
		if (this.animGraph != null) {
			// Each root connector is marked active while its root has a source, before the base
			// widget updates.
			this.keyframeInNodeWidget.setActive(this.animGraph.getKeyFrameNode() != null);
			this.skelInNodeWidget.setActive(this.animGraph.getSkeletonGraph() != null);
			this.morphInNodeWidget.setActive(this.animGraph.getMorphGraph() != null);
		}
		super.update(ui, deltaMS);
	}

	@Override
	public void onLangChanged() {
		this.titleField.setText(Strings.animGraph.getText());
	}

	public GraphRootWidget() {
		// Sets the initial title; later changes arrive through onLangChanged once init has
		// registered the widget.
		this.onLangChanged();
	}

	class GraphMorphInNodeWidget extends GraphIoWidget<GraphNode> {
		GraphMorphInNodeWidget() {
			super(GraphRootWidget.this.graphPanel, 2);
		}
	}

	class GraphSkelInNodeWidget extends GraphIoWidget<GraphNode> {
		GraphSkelInNodeWidget() {
			super(GraphRootWidget.this.graphPanel, 1);
		}
	}

	class GraphKeyframeInNodeWidget extends GraphIoWidget<GraphNode> {
		GraphKeyframeInNodeWidget() {
			super(GraphRootWidget.this.graphPanel, 0);
		}
	}
}
