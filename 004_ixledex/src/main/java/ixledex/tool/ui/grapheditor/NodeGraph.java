package ixledex.tool.ui.grapheditor;

import com.ixledex.math.Point;
import com.ixledex.math.Vec2i;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The saved disposition of a graph's widgets: each widget's location keyed by its cell in the
 * layers computed by GraphPanel (layer, row).
 */
public final class NodeGraph {

    /**
     * Insertion order is kept, so iteration follows the order the positions were added.
     */
    public final Map<Vec2i, Point> positions = new LinkedHashMap<>();
}
