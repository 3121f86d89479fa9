// Stand-in for the engine's com.ixledex.material.graph.nodes.TextureCube: material graph node, a cube texture lookup of one map.
package com.ixledex.material.graph.nodes;

import com.ixledex.material.Map.MapType;

public class TextureCube extends MapLookupNode
{
    public TextureCube()
    {
        super(MapType.Reflect, "color", "direction");
    }
}
