// Stand-in for the engine's com.ixledex.model.writer.ModelWriterSettings: where and how a model is
// written, and the files the writer produced.
package com.ixledex.model.writer;

import com.ixledex.io.Stream;
import com.ixledex.model.util.Optimizer;
import com.ixledex.material.Map.MapType;
import com.ixledex.math.Size;
import com.ixledex.util.Array;

public class ModelWriterSettings extends WriterSettings
{
    /** How the model's textures are converted when written: held, not applied by the stand-in. */
    public static class TextureWriterOptions
    {
        public String format;
        public boolean compression, openGLEsCompression, powerOfTwo, removeAlpha, mergeDiffuse, rename;
        public Size maxSize;
        public MapType[] removedMaps;
        public java.util.Map<String, String> renamed;
    }

    public Optimizer optimizer;
    /** Held, not applied by the stand-in writers. */
    public boolean compressed;
    /** Where motions go as separate files, or null to keep them in the model file. */
    public Stream motionsDir;
    /** Texture options; null writes no texture. */
    public TextureWriterOptions textureWriterOptions;
    public Array<Stream> motionsOut = new Array<>();
    public Array<Stream> texturesOut = new Array<>();

    /** Textures are not written with the model. */
    public void setTextureWriterIgnore()
    {
        textureWriterOptions = null;
    }

    public void setTextureWriterOptions(String format, boolean compression, boolean openGLEsCompression, boolean powerOfTwo,
            Size maxSize, boolean removeAlpha, boolean mergeDiffuse, MapType[] removedMaps, java.util.Map<String, String> renamed,
            boolean rename)
    {
        TextureWriterOptions o = new TextureWriterOptions();
        o.format = format;
        o.compression = compression;
        o.openGLEsCompression = openGLEsCompression;
        o.powerOfTwo = powerOfTwo;
        o.maxSize = maxSize;
        o.removeAlpha = removeAlpha;
        o.mergeDiffuse = mergeDiffuse;
        o.removedMaps = removedMaps;
        o.renamed = renamed;
        o.rename = rename;
        textureWriterOptions = o;
    }

    @Override
    public ModelWriterSettings clone()
    {
        ModelWriterSettings copy = (ModelWriterSettings) super.clone();
        copy.motionsOut = new Array<>(motionsOut);
        copy.texturesOut = new Array<>(texturesOut);
        return copy;
    }
}
