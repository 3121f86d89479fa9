// Stand-in for the engine's com.ixledex.material.graph.nodes.Cubemap: material graph node, a cube map lookup by reflected or refracted view direction.
package com.ixledex.material.graph.nodes;

import com.ixledex.material.Map.MapType;

public class Cubemap extends MapLookupNode
{
    public Cubemap()
    {
        super(MapType.Reflect, "color", "normal");
    }
}
