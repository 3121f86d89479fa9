// Stand-in for the engine's com.ixledex.material.graph.nodes.Texture2d: material graph node, a 2D texture lookup of one map.
package com.ixledex.material.graph.nodes;

import com.ixledex.material.Map.MapType;
import com.ixledex.material.graph.GraphNode;
import com.ixledex.texture.TextureUncompress;

public class Texture2d extends MapLookupNode
{
    private TextureUncompress textureUncompress;

    public Texture2d()
    {
        super(MapType.Diffuse, "color", "uv");
    }

    public Texture2d(MapType map, GraphNode uv)
    {
        this();
        setMap(map);
        connect(0, uv);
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
