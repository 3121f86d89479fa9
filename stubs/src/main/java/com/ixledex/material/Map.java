// Stand-in for the engine's com.ixledex.material.Map: one texture map of a surface (type, texture
// name, offset and tiling).
package com.ixledex.material;

import com.ixledex.model.asset.AssetManager;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureID;

public class Map implements Comparable<Map>
{
    public enum MapType
    {
        Diffuse, Diffuse2, Normal, Specular, Height, Lightmap, Emission, Opacity, Reflect, Refract;

        private static final MapType[] VALUES = values();

        /** The shared array of values; callers must not change it. */
        public static MapType[] valuesCached()
        {
            return VALUES;
        }
    }

    public final MapType type;
    public float uOffset;
    public float vOffset;
    public float uTile = 1;
    public float vTile = 1;
    private String textureName;
    private Texture texture;

    public Map(MapType type)
    {
        this.type = type;
    }

    public String getTextureName()
    {
        return texture != null ? texture.name : textureName;
    }

    public Texture getTexture()
    {
        return texture;
    }

    public void setTexture(Texture texture)
    {
        this.texture = texture;
        textureName = texture == null ? null : texture.name;
    }

    public void setTexture(AssetManager assets, String name)
    {
        setTexture(name == null ? null : assets.textures.get(name));
    }

    /** The GL texture: none on the stand-in. */
    public TextureID getTextureID()
    {
        return null;
    }

    /** Drops the texture object and keeps its name, so restoreAssetReferences can find it again. */
    public void unreferenceAssets()
    {
        texture = null;
    }

    public void restoreAssetReferences(AssetManager assets)
    {
        if (texture == null && textureName != null) texture = assets.textures.get(textureName);
    }

    public void set(Map map)
    {
        uOffset = map.uOffset;
        vOffset = map.vOffset;
        uTile = map.uTile;
        vTile = map.vTile;
        textureName = map.textureName;
        texture = map.texture;
    }

    @Override
    public int compareTo(Map other)
    {
        int c = type.compareTo(other.type);
        if (c != 0) return c;
        String a = getTextureName(), b = other.getTextureName();
        return a == null ? (b == null ? 0 : -1) : b == null ? 1 : a.compareTo(b);
    }
}
