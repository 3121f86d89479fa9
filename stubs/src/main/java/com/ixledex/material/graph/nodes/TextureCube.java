// Stand-in for the engine's com.ixledex.material.graph.nodes.TextureCube: material graph node, a cube texture lookup of one map.
package com.ixledex.material.graph.nodes;

import com.ixledex.material.Map.MapType;
import com.ixledex.material.graph.GraphNode;
import com.ixledex.shader.ShaderPrecision;

public class TextureCube extends GraphNode
{
    private MapType map = MapType.Reflect;
    private ShaderPrecision precision;

    public TextureCube()
    {
        super("color", "direction");
    }

    public MapType getMap()
    {
        return map;
    }

    public void setMap(MapType map)
    {
        this.map = map;
    }

    public ShaderPrecision getPrecision()
    {
        return precision;
    }

    public void setPrecision(ShaderPrecision precision)
    {
        this.precision = precision;
    }
}
