// Stand-in for the engine's com.ixledex.animation.graph.AnimGraph: an animation graph (the key
// frame node, the skeleton and morph roots, the parameters and the timeline). update advances the
// timeline and the nodes reachable from the roots; posing the model is engine work and not done.
package com.ixledex.animation.graph;

import com.ixledex.animation.Timeline;
import com.ixledex.model.Model;

import java.util.LinkedHashSet;

public class AnimGraph
{
    private final Params params = new Params();
    private final Timeline timeline = new Timeline();
    private AnimNode keyFrameNode;
    private GraphNode skeletonGraph;
    private GraphNode morphGraph;
    private boolean active = true;

    public Params getParams()
    {
        return params;
    }

    public Timeline getTimeline()
    {
        return timeline;
    }

    public AnimNode getKeyFrameNode()
    {
        return keyFrameNode;
    }

    public void setKeyFrameNode(AnimNode keyFrameNode)
    {
        this.keyFrameNode = keyFrameNode;
    }

    public GraphNode getSkeletonGraph()
    {
        return skeletonGraph;
    }

    public void setSkeletonGraph(GraphNode skeletonGraph)
    {
        this.skeletonGraph = skeletonGraph;
    }

    public GraphNode getMorphGraph()
    {
        return morphGraph;
    }

    public void setMorphGraph(GraphNode morphGraph)
    {
        this.morphGraph = morphGraph;
    }

    public boolean isActive()
    {
        return active;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    /** The play time of the key frame node's animation, or the timeline time without one. */
    public float getKeyFrameTime()
    {
        return keyFrameNode != null ? (float) keyFrameNode.getCurrentTime() : timeline.getTimeAsFloat();
    }

    /** Every node reachable from the three roots, each once. */
    public LinkedHashSet<GraphNode> listNodes()
    {
        LinkedHashSet<GraphNode> set = new LinkedHashSet<>();
        collect(set, keyFrameNode);
        collect(set, skeletonGraph);
        collect(set, morphGraph);
        return set;
    }

    /** Advances the timeline (while active) and updates the nodes the roots play. */
    public void update(Model model, long deltaMillis)
    {
        if (active) timeline.update(deltaMillis);
        for (GraphNode n : listNodes()) n.active = false;
        double time = timeline.getTime();
        updateNode(keyFrameNode, time);
        updateNode(skeletonGraph, time);
        updateNode(morphGraph, time);
    }

    private void updateNode(GraphNode node, double time)
    {
        if (node == null || node.active) return;
        node.active = true;
        node.update(this, time);
        for (int i = 0; i < node.getNumInputs(); i++)
        {
            if (node.isInputActive(i)) updateNode(node.getInput(i), time);
        }
    }

    private static void collect(LinkedHashSet<GraphNode> set, GraphNode node)
    {
        if (node == null || !set.add(node)) return;
        for (int i = 0; i < node.getNumInputs(); i++) collect(set, node.getInput(i));
    }
}
