// Stand-in for the engine's com.ixledex.model.asset.AssetManager: the asset libraries and finders,
// and synchronous model loading (OBJ and the stand-in JMF/JMA layout; other formats cannot be read),
// with the textures the model names.
package com.ixledex.model.asset;

import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.ObjReader;
import com.ixledex.model.reader.bonzai.JmfReader;
import com.ixledex.shader.ShaderGenerator;
import com.ixledex.shader.ShaderList;
import com.ixledex.spline.Spline;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureParam;
import com.ixledex.util.Array;

import java.io.IOException;
import java.io.UncheckedIOException;

public class AssetManager
{
    public TextureLibrary textures = new TextureLibrary();
    private final Finder textureFinder = new Finder();
    public MaterialLibrary materials = new MaterialLibrary();
    public ModelLibrary models = new ModelLibrary();
    public MotionLibrary motions = new MotionLibrary();
    public ShaderList shaders = new ShaderList();
    public Array<Spline> splines = new Array<>();
    public Array<AnimGraph> animGraphs = new Array<>();
    /** The class loader of the project's scripts, when one is set. */
    public ClassLoader context;
    private ShaderGenerator shaderGenerator;
    private boolean readTextureAsync;

    /**
     * The flag asks for GPU loading, which this stand-in does not do. The manager comes with a library of texture
     * parameters, which a generated scene loader fills from its texture.json.
     */
    public static AssetManager create(boolean gpu)
    {
        AssetManager assets = new AssetManager();
        assets.textures.setTextureLibrary(new TextureLibrary());
        return assets;
    }

    public Finder getTextureFinder()
    {
        return textureFinder;
    }

    /**
     * Reads the model now. A missing file gives null; a format other than obj, jmf and jma, or a
     * file that cannot be read, throws.
     */
    public Model loadModelSync(ModelReaderSettings settings)
    {
        if (settings.stream == null || !settings.stream.exists()) return null;
        Model model = new Model(this);
        read(model, settings);
        ModelReaderSettings[] lods = {settings.lod1, settings.lod2, settings.lod3};
        for (int i = 0; i < lods.length && lods[i] != null && lods[i].stream != null; i++)
        {
            Model lod = new Model(this);
            read(lod, lods[i]);
            for (Mesh mesh : lod.getMeshes(0)) model.addMesh(i + 1, mesh);
            for (var m : lod.getMaterials()) if (model.getMaterial(m.getName()) == null) model.addMaterial(m);
        }
        // The textures the model names are read with it, from the model's folder too.
        textureFinder.addFolder(new java.io.File(settings.stream.getPath()).getAbsoluteFile().getParent());
        readTextures(model);
        return model;
    }

    private static void read(Model model, ModelReaderSettings settings)
    {
        String ext = settings.getFormatExtension();
        try
        {
            switch (ext)
            {
                case "obj": new ObjReader().read(model, settings); break;
                case "jmf":
                case "jma": new JmfReader().read(model, settings); break;
                default: throw new UnsupportedOperationException("Cannot read model format '" + ext + "': " + settings.stream.getPath());
            }
        } catch (IOException ex)
        {
            throw new UncheckedIOException(ex.getMessage(), ex);
        }
    }

    /** Reads the texture's pixels through the texture finder; false when not found or not readable. */
    public boolean readTexture(Texture texture, TextureParam param)
    {
        return textures.read(textureFinder, texture, param);
    }

    public boolean isReadTextureAsync()
    {
        return readTextureAsync;
    }

    public void setReadTextureAsync(boolean async)
    {
        readTextureAsync = async;
    }

    public ShaderGenerator getShaderGenerator()
    {
        return shaderGenerator;
    }

    public void setShaderGenerator(ShaderGenerator generator)
    {
        shaderGenerator = generator;
    }

    /** No shader is generated on the stand-in. */
    public void generateShadersAsync(Model model)
    {
    }

    /** Whether a model finished loading since the last call: models load on demand here. */
    public boolean hasAsyncModelLoaded()
    {
        return false;
    }

    public void onContextLost()
    {
    }

    public void onContextLost(Model model)
    {
    }

    /** Frees the GPU side of the assets: nothing on the stand-in. */
    public void destroy(Object gl)
    {
    }

    public void destroy(Object gl, boolean all)
    {
    }

    /** Whether loads are running: loads run on demand here. */
    public boolean isWorking()
    {
        return false;
    }

    /** Reads the pixels of every texture the model's materials use; gives how many were read. */
    public int readTextures(Model model)
    {
        int n = 0;
        for (com.ixledex.material.Map map : com.ixledex.model.util.Utils.listMaps(com.ixledex.model.util.Utils.listMaterials(model, true)))
            if (map.getTexture() != null && readTexture(map.getTexture(), textures.getDefaultTextureParam())) n++;
        return n;
    }
}
