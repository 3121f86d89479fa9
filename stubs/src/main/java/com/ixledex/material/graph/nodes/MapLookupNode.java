// Stand-in helper, not an engine type: the parameters that the texture lookup nodes (Texture2d,
// TextureCube, Cubemap, Spheremap) declare first, the map (each node's own default) and the precision.
package com.ixledex.material.graph.nodes;

import com.ixledex.material.Map.MapType;
import com.ixledex.material.graph.GraphNode;
import com.ixledex.shader.ShaderPrecision;

abstract class MapLookupNode extends GraphNode
{
    private MapType map;
    private ShaderPrecision precision;

    MapLookupNode(MapType map, String outputName, String... inputNames)
    {
        super(outputName, inputNames);
        this.map = map;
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
