package ixledex.tool.ui.grapheditor;

import app.AppContext;
import app.Strings;

import ixledex.tool.plugin.ui.widget.ChangeListener2;
import ixledex.tool.ui.widget.SplineWidget;

import com.ixledex.math.Color4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Point;
import com.ixledex.math.Vec2i;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.MenuPopup;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.ScrollPane;
import com.ixledex.ui.widget.Widget;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.util.Array;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Base implementation for node graph widget.
 *
 * @param <T> the business model node type for this editor
 */
public abstract class GraphPanel<T> extends Panel implements ChangeListener2 {

    /**
     * Listener notified of changes made through this graph.
     */
    protected ChangeListener2 listener;

    @BindToName("graph-spline")
    private SplineWidget spline;
    private GraphIoWidget<T> startWidget;
    private GraphIoWidget<T> endWidget;
    @BindToName("graph-end")
    protected GraphRootWidget<T> root;
    @BindToName("graph-scroll")
    private ScrollPane scroll;
    @BindToName("graph-area")
    private Panel area;
    @BindToName("graph-nodes")
    protected Panel nodes;
    @BindToName("graph-connections")
    private Panel connections;
    @BindToName("graph-menu")
    protected MenuPopup menu;

    /**
     * While set, connection syncing is suppressed.
     */
    private volatile boolean syncing;

    /**
     * Initializes the bound widgets.
     */
    protected void parentInit() {
        spline.setTangent1(1, 0);
        spline.setTangent2(1, 0);
        area.setAccurateMouseOver(false);
    }

    public abstract AppContext getTool();

    private GraphNodeWidget<T> findNodeWidget(T node) {
        for (int i = 0; i < nodes.getNumWidgets(); i++) {
            GraphNodeWidget<T> w = (GraphNodeWidget<T>) nodes.getWidget(i);
            if (w.getNode() == node) {
                return w;
            }
        }
        return null;
    }

    private NodeAdapter<T> findGraphNode(T node) {
        GraphNodeWidget nw = findNodeWidget(node);
        if (nw != null) {
            return nw.getGraphNode();
        }
        return null;
    }

    /**
     * Adds all nodes reachable from root nodes defined for graph.
     */
    protected final void syncWidgets() {
        // The traversal runs before the widgets are cleared, so createGraphNode is asked only for
        // business nodes and never looks up existing widgets.
        HashSet<T> reachables = new HashSet<>();
        for (T root : listRootNodes()) {
            collectNodes(reachables, root);
        }
        // Every widget is rebuilt from scratch; positions held by the old widgets are lost unless
        // restored with setGraphConfig.
        nodes.removeAll();
        // addNode may trigger syncConnections through the widgets it creates; the flag keeps that
        // from running once per node while the set is still partial.
        syncing = true;
        try {
            for (T node : reachables) {
                addNode(node, false);
            }
        } finally {
            syncing = false;
        }
    }

    protected abstract HashSet<T> listRootNodes();

    /**
     * Find nodes reachable in subgraph recursively.
     *
     * @param reachables traversal result
     * @param node root of subgraph
     */
    private void collectNodes(HashSet<T> reachables, T node) {
        // The set doubles as the visited mark, so shared children and cycles are walked only once,
        // and null children are skipped.
        if (node == null || !reachables.add(node)) {
            return;
        }
        NodeAdapter<T> gnode = createGraphNode(node);
        for (int i = 0; i < gnode.getChildCount(); i++) {
            collectNodes(reachables, gnode.getChild(i));
        }
    }

    /**
     * @return current disposition of graph widgets or null if no widgets found
     */
    public final NodeGraph getGraphConfig() {
        NodeGraph config = new NodeGraph();
        Array<Array<Widget>> layers = computeLayers();
        for (int i = 0; i < layers.size(); i++) {
            Array<Widget> uni = layers.get(i);
            if (uni.isEmpty()) {
                continue;
            }
            // Indices are keyed as (layer, row), so a saved layout only reapplies while each layer
            // holds the same widgets in the same order.
            for (int j = uni.size() - 1; j >= 0; j--) {
                Widget w = uni.get(j);
                config.positions.put(new Vec2i(i, j), new Point(w.getLocationX(), w.getLocationY()));
            }
        }
        // A graph with only the root still yields one entry for the root at (0, 0), so null comes
        // only when no layer holds a widget.
        if (config.positions.isEmpty()) {
            return null;
        }
        return config;
    }

    /**
     * Sets widget positions per configuration object.
     *
     * @param config config object
     */
    public final void setGraphConfig(NodeGraph config) {
        if (config == null) {
            // Null is rejected so a missing saved layout is handled by the caller, for example
            // with setGraphConfigAuto.
            throw new IllegalArgumentException();
        }
        Array<Array<Widget>> layers = computeLayers();
        for (int i = 0; i < layers.size(); i++) {
            Array<Widget> uni = layers.get(i);
            if (uni.isEmpty()) {
                continue;
            }
            for (int j = uni.size() - 1; j >= 0; j--) {
                Widget w = uni.get(j);
                Point p = config.positions.get(new Vec2i(i, j));
                if (p != null) {
                    w.setLocation(p.x, p.y);
                }
            }
        }
    }

    /**
     * Sets automatic layout for widgets.
     */
    public final void setGraphConfigAuto() {
        Array<Array<Widget>> layers = computeLayers();
        int x = 3;
        int yStart = 3;
        int height = scroll.getHeightOnScreen();
        int minWidth = 100;
        int minHeight = 100;
        for (Array<Widget> uni : layers) {
            if (uni.isEmpty()) {
                continue;
            }
            // Rows share the visible height but never drop below 100 pixels; with height 600 and 4
            // widgets each row gets 150.
            int nexty = MathFunc.max(height / uni.size(), minHeight);
            int nextx = minWidth;
            for (int j = uni.size() - 1; j >= 0; j--) {
                Widget w = uni.get(j);
                // Column width and row height grow to the largest widget plus 20 pixels of
                // spacing, so no widget overlaps its neighbour.
                if ((w.getWidthOnScreen() + 20) > nextx) {
                    nextx = (w.getWidthOnScreen() + 20);
                }
                if ((w.getHeightOnScreen() + 20) > nexty) {
                    nexty = (w.getHeightOnScreen() + 20);
                }
            }
            int y = yStart;
            for (int j = uni.size() - 1; j >= 0; j--) {
                Widget w = uni.get(j);
                // The position is offset per anchor so the widget ends up vertically centred in
                // its row slot whatever point its location refers to.
                switch (w.getLocationAnchor()) {
                    case TopLeft:
                        w.setLocation(x, y + (nexty + w.getHeightOnScreen()) / 2);
                        break;
                    case Center:
                        w.setLocation(x + nextx / 2, y + nexty / 2);
                        break;
                    default:
                        w.setLocation(x, y + (nexty - w.getHeightOnScreen()) / 2);
                        break;
                }
                y += nexty;
            }
            x += nextx;
        }
    }

    /**
     * Groups the graph widgets by their depth from the root widget.
     *
     * @return ordered array of widget columns, the root widget alone in the first one
     */
    private Array<Array<Widget>> computeLayers() {
        HashMap<NodeAdapter<T>, Integer> depth = new HashMap<>();
        // Depths are computed in a first full pass, so the second pass can place a node shared by
        // several parents only in its deepest layer.
        for (int i = 0; i < root.getNumInputs(); i++) {
            assignDepths(depth, findGraphNode(root.getInput(i)), 1);
        }
        Array<Array<Widget>> layers = new Array<>();
        Array<Widget> start = new Array<>();
        start.add(root);
        layers.add(start);
        // Index 0 of the result always holds the root widget alone; node layers start at index 1.
        for (int i = 0; i < root.getNumInputs(); i++) {
            placeInLayers(layers, depth, findGraphNode(root.getInput(i)), 1);
        }
        return layers;
    }

    /**
     * Records for each node the greatest depth at which it is reached.
     *
     * @param depth map of node depths to update
     * @param gnode sub-graph root to traverse
     * @param rdepth depth of gnode
     */
    private void assignDepths(HashMap<NodeAdapter<T>, Integer> depth, NodeAdapter<T> gnode, int rdepth) {
        if (gnode == null) {
            return;
        }
        Integer rd2 = depth.get(gnode);
        // The largest depth wins so a node sits to the right of every node that uses it; a cycle
        // in the node graph would recurse without end here.
        if (rd2 == null || rdepth > rd2) {
            depth.put(gnode, rdepth);
        }
        for (int i = 0; i < gnode.getChildCount(); i++) {
            assignDepths(depth, findGraphNode(gnode.getChild(i)), rdepth + 1);
        }
    }

    /**
     * Puts the node widgets into the layer matching their recorded depth.
     *
     * @param layers output layers
     * @param depth map of node depths
     * @param gnode graph node to assign to a layer
     * @param rdepth node depth
     */
    private void placeInLayers(Array<Array<Widget>> layers, HashMap<NodeAdapter<T>, Integer> depth, NodeAdapter<T> gnode, int rdepth) {
        if (gnode == null) {
            return;
        }
        GraphNodeWidget<T> uni = findNodeWidget(gnode.node);
        Integer rd2 = depth.get(gnode);
        // A node is added only when reached along a path of exactly its recorded depth, and the
        // contains check drops repeat visits along equal-length paths.
        if (uni != null && (rd2 != null && (rdepth == rd2))) {
            // Missing layers are created on demand, leaving empty layers if a depth has no widget;
            // callers skip those.
            while (rdepth >= layers.size()) {
                layers.add(new Array<>());
            }
            Array<Widget> subLayer = layers.get(rdepth);
            if (!subLayer.contains(uni)) {
                subLayer.add(uni);
            }
        }
        for (int i = 0; i < gnode.getChildCount(); i++) {
            placeInLayers(layers, depth, findGraphNode(gnode.getChild(i)), rdepth + 1);
        }
    }

    /**
     * @return formatting menu for nodes
     */
    protected Menu createFormatGraphMenu() {
        Menu result = new Menu(Strings.formatGraph);
        result.addActionListener(event -> setGraphConfigAuto());
        return result;
    }

    @Override
    public final void beforeChange() {
        if (this.listener != null) {
            this.listener.beforeChange();
        }
    }

    @Override
    public final void afterChange() {
        if (this.listener != null) {
            this.listener.afterChange();
        }
    }

    protected final void addNode(T node, boolean moving) {
        GraphNodeWidget<T> widget = createNodeWidget(node);
        nodes.add(widget);
        if (moving) {
            // A node created from the popup menu is placed just below the menu, converted from
            // screen to area coordinates.
            int x = menu.getLocationXOnScreen() - area.getLocationXOnScreen();
            int y = menu.getLocationYOnScreen() + menu.getHeightOnScreen() - area.getLocationYOnScreen();
            widget.setLocation(x, y);
        }
    }

    /**
     * Constructs new graph model node out of business model node.
     *
     * @param node business model node
     * @return graph model node
     */
    protected abstract NodeAdapter<T> createGraphNode(T node);

    /**
     * Creates the widget for a node of the visual graph.
     *
     * @param node business object referenced by the new widget
     * @return new widget
     */
    protected abstract GraphNodeWidget<T> createNodeWidget(T node);

    /**
     * Removes widget from visual graph.
     *
     * @param node business object whose widget and connections are removed
     */
    protected void removeNode(T node) {
        GraphNodeWidget<T> widget = findNodeWidget(node);
        if (widget != null) {
            // Every input pin still wired to the removed node is cleared first, so no node keeps a
            // child without a widget.
            Array<GraphInWidget<T>> parents = findConnectionParent(widget.getOuputWidget());
            for (GraphInWidget<T> iw : parents) {
                iw.getNodeWidget().getGraphNode().clearInput(iw.getIndex());
            }
            nodes.remove(widget);
        }
        // Root inputs pointing at the node are cleared even when it had no widget.
        int numInputs = root.getNumInputs();
        for (int i = 0; i < numInputs; i++) {
            T input = root.getInput(i);
            if (input == node) {
                root.setInput(i, null);
            }
        }
        syncConnections();
    }

    protected final void syncConnections() {
        // While syncWidgets is rebuilding, this returns at once; syncWidgets does not rebuild the
        // connections itself.
        if (syncing) {
            return;
        }
        // Connections are always fully rebuilt from the node models and root inputs, never updated
        // in place.
        connections.removeAll();
        for (int i = 0; i < nodes.getNumWidgets(); i++) {
            GraphNodeWidget<T> nw = (GraphNodeWidget<T>) nodes.getWidget(i);
            NodeAdapter<T> node = nw.getGraphNode();
            for (int j = 0; j < node.getChildCount(); j++) {
                GraphInWidget<T> inPin = nw.getInputWidget(j);
                GraphNodeWidget<T> childWidget = findNodeWidget(node.getChild(j));
                if (childWidget != null) {
                    GraphOutWidget<T> outPin = childWidget.getOuputWidget();
                    connections.add(new GraphConnectWidget<>(inPin, outPin));
                }
            }
        }
        for (int j = 0; j < root.getNumInputs(); j++) {
            GraphIoWidget<T> ioPin = root.getIoWidget(j);
            GraphNodeWidget<T> nw = findNodeWidget(root.getInput(j));
            if (nw != null) {
                GraphOutWidget<T> outPin = nw.getOuputWidget();
                connections.add(new GraphConnectWidget<>(ioPin, outPin));
            }
        }
    }

    final void setStartWidget(GraphIoWidget<T> startWidget) {
        this.startWidget = startWidget;
        // A new drag starts with no valid target, so the spline shows red until updateConsistent
        // accepts one.
        this.endWidget = null;
        updateSpline();
    }

    protected final boolean onConnectionMoved(GraphIoWidget<T> sourceIoWidget, int x, int y) {
        if (this.startWidget == sourceIoWidget) {
            spline.setPoint2(x, y);
            return true;
        }
        return false;
    }

    protected final boolean updateConsistent(GraphIoWidget<T> ioWidget) {
        this.endWidget = ioWidget;
        if (!checkConsistent(startWidget, endWidget)) {
            // A rejected target is dropped, so connect later receives null as the end widget.
            endWidget = null;
        }
        updateSpline();
        return (endWidget != null);
    }

    protected final boolean endConnection(GraphIoWidget<T> ioWidget) {
        // A null widget or the start widget itself ends the drag; any other widget leaves it
        // running and returns false.
        if (startWidget != null && (ioWidget == null || startWidget == ioWidget)) {
            // Listeners hear afterChange only when connect reports a connection was made; the drag
            // state is reset either way.
            if (connect(startWidget, endWidget)) {
                syncConnections();
                afterChange();
            }
            startWidget = null;
            endWidget = null;
            updateSpline();
            return true;
        }
        return false;
    }

    public final boolean onEscape() {
        boolean changed = startWidget != null || endWidget != null;
        startWidget = null;
        this.endWidget = null;
        updateSpline();
        getTool().getCursorController().resetCursor();
        return changed;
    }

    private void updateSpline() {
        // The free end is reset to the start point only when the spline was hidden before, so a
        // drag in progress keeps its mouse position.
        boolean refresh = !spline.isVisible();
        spline.setVisible(startWidget != null);
        if (startWidget != null) {
            int x = startWidget.getLocationXOnScreen() + startWidget.getWidthOnScreen() / 2;
            int y = startWidget.getLocationYOnScreen() + startWidget.getHeightOnScreen() / 2;
            spline.setPoint1(x, y);
            if (refresh) {
                spline.setPoint2(x, y);
            }
            spline.setColor(endWidget != null ? Color4.GREEN : Color4.RED);
        }
    }

    /**
     * Checks graph consistency.
     *
     * @param start start node of connection
     * @param end end node of connection
     * @return whether connection to be made introduces no inconsistency
     */
    protected abstract boolean checkConsistent(GraphIoWidget<T> start, GraphIoWidget<T> end);

    /**
     * Connects two widgets.
     *
     * @param start start widget of connection
     * @param end end widget of connection
     * @return whether a connection was made
     */
    protected abstract boolean connect(GraphIoWidget<T> start, GraphIoWidget<T> end);

    /**
     * Checks whether connecting the in pin to the out pin would create a cycle.
     *
     * @param from begin of prospective connection
     * @param outPin target of prospective connection
     * @return true if any
     */
    protected final boolean detectCycle(GraphInWidget<T> from, GraphOutWidget<T> outPin) {
        if (from == null || outPin == null) {
            return false;
        }
        NodeAdapter<T> node = from.getNodeWidget().getGraphNode();
        NodeAdapter<T> sink = outPin.getNodeWidget().getGraphNode();
        // A cycle arises when the node owning the in pin is already the out pin's node or lies
        // under it.
        return reaches(node, sink);
    }

    /**
     * Detects reachability between two nodes.
     *
     * @param source node searched for
     * @param dest node whose sub-graph is searched
     * @return whether source is dest or among its descendants
     */
    private boolean reaches(NodeAdapter<T> source, NodeAdapter<T> dest) {
        if (dest == null) {
            return false;
        }
        boolean reaches = source == dest;
        int n = dest.getChildCount();
        // The loop stops at the first hit; nodes without a widget give null and end that branch.
        for (int i = 0; i < n && !reaches; i++) {
            NodeAdapter<T> child = findGraphNode(dest.getChild(i));
            reaches |= reaches(source, child);
        }
        return reaches;
    }

    protected final Array<GraphInWidget<T>> findConnectionParent(GraphOutWidget<T> w) {
        Array<GraphInWidget<T>> list = new Array<>();
        for (int i = 0; i < nodes.getNumWidgets(); i++) {
            GraphNodeWidget<T> nw = (GraphNodeWidget<T>) nodes.getWidget(i);
            NodeAdapter<T> node = nw.getGraphNode();
            for (int j = 0; j < node.getChildCount(); j++) {
                // Children are compared by reference, and several pins of one node may point at
                // the same child, each listed.
                if (node.getChild(j) == w.getNodeWidget().getNode()) {
                    list.add(nw.getInputWidget(j));
                }
            }
        }
        return list;
    }
}
