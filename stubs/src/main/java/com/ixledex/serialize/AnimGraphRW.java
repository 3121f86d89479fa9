// Stand-in for the engine's com.ixledex.serialize.AnimGraphRW: writes an AnimGraph as tags and, as
// a tag parser, reads it back: the parameters, then each node reachable from the roots as a <node>
// (id, type, name, input count) holding its fields, its track (AnimNode) with speed and weight
// keys, its conditions (TransitionNode) and its connected inputs; the graph tag names the roots.
package com.ixledex.serialize;

import com.ixledex.animation.AnimationTrack;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.animation.graph.ConditionBool;
import com.ixledex.animation.graph.ConditionFloat;
import com.ixledex.animation.graph.ConditionInt;
import com.ixledex.animation.graph.ConditionOp;
import com.ixledex.animation.graph.GraphNode;
import com.ixledex.animation.graph.ICondition;
import com.ixledex.animation.graph.Params;
import com.ixledex.animation.graph.TransitionNode;
import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.ITagWriter;
import com.ixledex.math.Percent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnimGraphRW extends EnumTagParser<AnimGraphRW.Tag, AnimGraphRW.Attribute>
        implements ITagParser<AnimGraphRW.Tag, AnimGraphRW.Attribute>
{
    public enum Tag
    {
        animGraph, param, node, field, track, speedKey, weightKey, condition, input
    }

    public enum Attribute
    {
        id, type, name, value, numInputs, index, node, keyFrameNode, skeletonGraph, morphGraph, duration,
        timeOffset, loopPause, loop, speed, weight, time, from, to, ref, op
    }

    private static final String NODES = "com.ixledex.animation.graph.";

    private final HashMap<String, GraphNode> nodes = new HashMap<>();
    private final List<Object[]> links = new ArrayList<>();
    private final List<ICondition> conditions = new ArrayList<>();
    private AnimGraph graph;
    private String[] roots;
    private GraphNode current;

    public AnimGraphRW()
    {
        super(Tag.values(), Attribute.class);
    }

    /** Writes the graph; the flag is kept for the engine's signature and has no effect. */
    public static void writeAnimGraph(ITagWriter writer, AnimGraph graph, boolean flag) throws IOException
    {
        List<GraphNode> list = new ArrayList<>(graph.listNodes());
        writer.writeTag(Tag.animGraph);
        writer.writeTagAttribute(Attribute.duration, Double.toString(graph.getTimeline().getDuration()));
        if (graph.getKeyFrameNode() != null) writer.writeTagAttribute(Attribute.keyFrameNode, Integer.toString(list.indexOf(graph.getKeyFrameNode())));
        if (graph.getSkeletonGraph() != null) writer.writeTagAttribute(Attribute.skeletonGraph, Integer.toString(list.indexOf(graph.getSkeletonGraph())));
        if (graph.getMorphGraph() != null) writer.writeTagAttribute(Attribute.morphGraph, Integer.toString(list.indexOf(graph.getMorphGraph())));
        for (Map.Entry<String, Object> p : graph.getParams().entrySet())
        {
            Object v = p.getValue();
            writer.writeTag(Tag.param);
            writer.writeTagAttribute(Attribute.name, p.getKey());
            writer.writeTagAttribute(Attribute.type, v instanceof Boolean ? "bool" : v instanceof Integer ? "int" : "float");
            writer.writeTagAttribute(Attribute.value, String.valueOf(v));
            writer.endTag();
        }
        for (int i = 0; i < list.size(); i++)
        {
            GraphNode node = list.get(i);
            writer.writeTag(Tag.node);
            writer.writeTagAttribute(Attribute.id, Integer.toString(i));
            writer.writeTagAttribute(Attribute.type, node.getClass().getName().substring(NODES.length()));
            if (node.getName() != null) writer.writeTagAttribute(Attribute.name, node.getName());
            writer.writeTagAttribute(Attribute.numInputs, Integer.toString(node.getNumInputs()));
            MaterialGraphRW.writeFields(writer, Tag.field, Attribute.name, Attribute.value, node, GraphNode.class);
            if (node instanceof AnimNode) writeTrack(writer, ((AnimNode) node).getTrack());
            if (node instanceof TransitionNode)
            {
                for (ICondition c : ((TransitionNode) node).getConditions()) writeCondition(writer, c);
            }
            for (int j = 0; j < node.getNumInputs(); j++)
            {
                if (node.getInput(j) == null) continue;
                writer.writeTag(Tag.input);
                writer.writeTagAttribute(Attribute.index, Integer.toString(j));
                writer.writeTagAttribute(Attribute.node, Integer.toString(list.indexOf(node.getInput(j))));
                writer.endTag();
            }
            writer.endTag();
        }
        writer.endTag();
    }

    private static void writeTrack(ITagWriter writer, AnimationTrack track) throws IOException
    {
        writer.writeTag(Tag.track);
        writer.writeTagAttribute(Attribute.timeOffset, Float.toString(track.getTimeOffset()));
        writer.writeTagAttribute(Attribute.loopPause, Float.toString(track.getLoopPause()));
        writer.writeTagAttribute(Attribute.loop, Boolean.toString(track.isLoop()));
        writer.writeTagAttribute(Attribute.speed, Boolean.toString(track.getSpeed() != null));
        writer.writeTagAttribute(Attribute.weight, Boolean.toString(track.getWeight() != null));
        writeKeys(writer, Tag.speedKey, track.getSpeed());
        writeKeys(writer, Tag.weightKey, track.getWeight());
        writer.endTag();
    }

    private static void writeKeys(ITagWriter writer, Tag tag, KeyFrame<Percent> keys) throws IOException
    {
        for (int i = 0; keys != null && i < keys.size(); i++)
        {
            writer.writeTag(tag);
            writer.writeTagAttribute(Attribute.time, Float.toString(keys.getTimeAt(i)));
            writer.writeTagAttribute(Attribute.value, Float.toString(keys.getValueAt(i).get()));
            writer.endTag();
        }
    }

    private static void writeCondition(ITagWriter writer, ICondition c) throws IOException
    {
        writer.writeTag(Tag.condition);
        writer.writeTagAttribute(Attribute.from, Integer.toString(c.getFrom()));
        writer.writeTagAttribute(Attribute.to, Integer.toString(c.getTo()));
        writer.writeTagAttribute(Attribute.ref, c.getValueLeftRef());
        if (c instanceof ConditionBool)
        {
            writer.writeTagAttribute(Attribute.type, "bool");
            writer.writeTagAttribute(Attribute.value, Boolean.toString(((ConditionBool) c).getValueRight()));
        } else if (c instanceof ConditionInt)
        {
            writer.writeTagAttribute(Attribute.type, "int");
            writer.writeTagAttribute(Attribute.op, ((ConditionInt) c).getOp().name());
            writer.writeTagAttribute(Attribute.value, Integer.toString(((ConditionInt) c).getValueRight()));
        } else if (c instanceof ConditionFloat)
        {
            writer.writeTagAttribute(Attribute.type, "float");
            writer.writeTagAttribute(Attribute.op, ((ConditionFloat) c).getOp().name());
            writer.writeTagAttribute(Attribute.value, Float.toString(((ConditionFloat) c).getValueRight()));
        }
        writer.endTag();
    }

    /** The graph read, with its connections and roots resolved; null before a graph tag. */
    public AnimGraph get()
    {
        if (graph == null) return null;
        endNode();
        for (Object[] link : links) ((GraphNode) link[0]).setInput((Integer) link[1], nodes.get((String) link[2]));
        links.clear();
        if (roots[0] != null && nodes.get(roots[0]) instanceof AnimNode) graph.setKeyFrameNode((AnimNode) nodes.get(roots[0]));
        if (roots[1] != null) graph.setSkeletonGraph(nodes.get(roots[1]));
        if (roots[2] != null) graph.setMorphGraph(nodes.get(roots[2]));
        return graph;
    }

    /** Hands the conditions read to the transition node being read. */
    private void endNode()
    {
        if (current instanceof TransitionNode && !conditions.isEmpty())
        {
            ((TransitionNode) current).setConditions(conditions.toArray(new ICondition[0]));
        }
        conditions.clear();
    }

    @Override
    public void parseTag(Tag tag, TagAttributes<Tag, Attribute> a)
    {
        switch (tag)
        {
            case animGraph:
                graph = new AnimGraph();
                nodes.clear();
                links.clear();
                current = null;
                String duration = a.getAttribValueAsString(Attribute.duration);
                if (duration != null) graph.getTimeline().setDuration(Double.parseDouble(duration));
                roots = new String[]{a.getAttribValueAsString(Attribute.keyFrameNode), a.getAttribValueAsString(Attribute.skeletonGraph),
                    a.getAttribValueAsString(Attribute.morphGraph)};
                break;
            case param:
                readParam(graph.getParams(), a);
                break;
            case node:
                endNode();
                current = (GraphNode) MaterialGraphRW.newInstance(NODES + a.getAttribValueAsString(Attribute.type));
                current.setName(a.getAttribValueAsString(Attribute.name));
                String numInputs = a.getAttribValueAsString(Attribute.numInputs);
                if (numInputs != null) setNumInputs(current, Integer.parseInt(numInputs));
                nodes.put(a.getAttribValueAsString(Attribute.id), current);
                break;
            case field:
                MaterialGraphRW.setField(current, GraphNode.class, a.getAttribValueAsString(Attribute.name), a.getAttribValueAsString(Attribute.value));
                break;
            case track:
                AnimationTrack track = ((AnimNode) current).getTrack();
                track.setTimeOffset(Float.parseFloat(a.getAttribValueAsString(Attribute.timeOffset)));
                track.setLoopPause(Float.parseFloat(a.getAttribValueAsString(Attribute.loopPause)));
                track.setLoop(Boolean.parseBoolean(a.getAttribValueAsString(Attribute.loop)));
                track.setSpeed(Boolean.parseBoolean(a.getAttribValueAsString(Attribute.speed)) ? new KeyFrame<>() : null);
                track.setWeight(Boolean.parseBoolean(a.getAttribValueAsString(Attribute.weight)) ? new KeyFrame<>() : null);
                break;
            case speedKey:
            case weightKey:
                AnimationTrack t = ((AnimNode) current).getTrack();
                KeyFrame<Percent> keys = tag == Tag.speedKey ? t.getSpeed() : t.getWeight();
                if (keys == null)
                {
                    keys = new KeyFrame<>();
                    if (tag == Tag.speedKey) t.setSpeed(keys);
                    else t.setWeight(keys);
                }
                keys.insert(Float.parseFloat(a.getAttribValueAsString(Attribute.time)), new Percent(Float.parseFloat(a.getAttribValueAsString(Attribute.value))));
                break;
            case condition:
                conditions.add(readCondition(a));
                break;
            case input:
                links.add(new Object[]{current, Integer.parseInt(a.getAttribValueAsString(Attribute.index)), a.getAttribValueAsString(Attribute.node)});
                break;
        }
    }

    private static void readParam(Params params, TagAttributes<Tag, Attribute> a)
    {
        String name = a.getAttribValueAsString(Attribute.name);
        String value = a.getAttribValueAsString(Attribute.value);
        switch (a.getAttribValueAsString(Attribute.type))
        {
            case "bool": params.setBool(name, Boolean.parseBoolean(value)); break;
            case "int": params.setInt(name, Integer.parseInt(value)); break;
            default: params.setFloat(name, Float.parseFloat(value)); break;
        }
    }

    private static ICondition readCondition(TagAttributes<Tag, Attribute> a)
    {
        int from = Integer.parseInt(a.getAttribValueAsString(Attribute.from));
        int to = Integer.parseInt(a.getAttribValueAsString(Attribute.to));
        String ref = a.getAttribValueAsString(Attribute.ref);
        String value = a.getAttribValueAsString(Attribute.value);
        switch (a.getAttribValueAsString(Attribute.type))
        {
            case "bool": return new ConditionBool(from, to, ref, Boolean.parseBoolean(value));
            case "int": return new ConditionInt(from, to, ref, ConditionOp.valueOf(a.getAttribValueAsString(Attribute.op)), Integer.parseInt(value));
            default: return new ConditionFloat(from, to, ref, ConditionOp.valueOf(a.getAttribValueAsString(Attribute.op)), Float.parseFloat(value));
        }
    }

    /** Grows or shrinks the inputs through the node's public addInput/removeInput, where it has them. */
    private static void setNumInputs(GraphNode node, int count)
    {
        try
        {
            while (node.getNumInputs() < count) node.getClass().getMethod("addInput").invoke(node);
            while (node.getNumInputs() > count) node.getClass().getMethod("removeInput").invoke(node);
        } catch (ReflectiveOperationException ex)
        {
            // A node with a fixed number of inputs keeps it.
        }
    }
}
