// Stand-in for the engine's com.ixledex.material.graph.nodes.Texture2d: material graph node, a 2D texture lookup of one map.
package com.ixledex.material.graph.nodes;

import com.ixledex.material.Map.MapType;
import com.ixledex.material.graph.GraphNode;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.texture.TextureUncompress;

public class Texture2d extends GraphNode
{
    private MapType map = MapType.Diffuse;
    private ShaderPrecision precision;
    private TextureUncompress textureUncompress;

    public Texture2d()
    {
        super("color", "uv");
    }

    public Texture2d(MapType map, GraphNode uv)
    {
        this();
        this.map = map;
        connect(0, uv);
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

    public TextureUncompress getTextureUncompress()
    {
        return textureUncompress;
    }

    public void setTextureUncompress(TextureUncompress textureUncompress)
    {
        this.textureUncompress = textureUncompress;
    }
}
