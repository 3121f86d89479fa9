// Stand-in for the engine's com.ixledex.material.graph.nodes.Cubemap: material graph node, a cube map lookup by reflected or refracted view direction.
package com.ixledex.material.graph.nodes;

import com.ixledex.material.Map.MapType;
import com.ixledex.material.graph.GraphNode;
import com.ixledex.shader.ShaderPrecision;

public class Cubemap extends GraphNode
{
    private MapType map = MapType.Reflect;
    private ShaderPrecision precision;

    public Cubemap()
    {
        super("color", "normal");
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
