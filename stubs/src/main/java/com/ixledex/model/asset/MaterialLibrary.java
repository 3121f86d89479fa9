// Stand-in for the engine's com.ixledex.model.asset.MaterialLibrary: materials by name.
package com.ixledex.model.asset;

import com.ixledex.material.Material;
import com.ixledex.material.MaterialShader;

import java.util.function.Consumer;

public class MaterialLibrary extends AssetLibrary<String, Material>
{
    private final java.util.List<MaterialShader> shaders = new java.util.ArrayList<>();

    public void add(Material material)
    {
        add(material.getName(), material);
    }

    public void remove(Material material)
    {
        entries.values().remove(material);
    }

    public void destroy(Material material)
    {
        remove(material);
    }

    /**
     * A shader of that name, registered with the library and handed to onLoaded to set its sources; compiled by nobody
     * on the stand-in.
     */
    public MaterialShader useShader(AssetManager assets, String name, Consumer<MaterialShader> onLoaded)
    {
        MaterialShader shader = new MaterialShader(assets, name);
        addShader(shader);
        if (onLoaded != null) onLoaded.accept(shader);
        return shader;
    }

    public void release(MaterialShader shader)
    {
        shader.release();
    }

    /** Drops the shaders that no surface references any more (a surface holds a reference to its shader). */
    public void destroyUnreferencedShader()
    {
        shaders.removeIf(shader -> shader.getRefCount() <= 0);
    }

    public void addShader(MaterialShader shader)
    {
        shaders.add(shader);
    }

    public Iterable<MaterialShader> assetsShader()
    {
        return new java.util.ArrayList<>(shaders);
    }
}
