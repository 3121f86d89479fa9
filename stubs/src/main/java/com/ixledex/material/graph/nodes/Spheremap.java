// Stand-in for the engine's com.ixledex.material.graph.nodes.Spheremap: material graph node, a sphere map lookup.
package com.ixledex.material.graph.nodes;

import com.ixledex.material.Map.MapType;

public class Spheremap extends MapLookupNode
{
    public Spheremap()
    {
        super(MapType.Reflect, "color", "normal");
    }
}
