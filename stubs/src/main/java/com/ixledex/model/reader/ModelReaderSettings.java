// Stand-in for the engine's com.ixledex.model.reader.ModelReaderSettings: what model to read and how.
package com.ixledex.model.reader;

import com.ixledex.io.Stream;
import com.ixledex.model.util.Optimizer;

public class ModelReaderSettings implements Cloneable
{
    public Stream stream;
    /** The asset id; the stream's path when null. */
    public String id;
    /** The decryption key of an encrypted file, or null to ask the engine's key store. */
    public byte[] key;
    public Options options = new Options();
    public boolean animated;
    public Stream animationStream;
    public Stream[] animationAdditional;
    public AnimationSplitInfo[] animationSplit;
    public int animationSplitIndex;
    public Stream textureStream, weaponStream;
    public String prependTexturePath;
    public boolean character;
    public String qualityName, skinName;
    public LightingMode lighting = LightingMode.Default;
    public float lightingSmoothAngle;
    public int boundingVolumeGenerated;
    public boolean spacePartitioning;
    public int octreeMaxSubdivisions = -1, octreeMaxFaces = -1;
    public float octreeMinVolume = -1;
    public boolean octreeOptimizeMesh = true;
    public float heightmapGridWidth = 1, heightmapGridDepth = 1, heightmapHeight = 1;
    public int heightmapOctreeMaxFaces = -1;
    public Optimizer optimizer;
    public ModelReaderSettings lod1, lod2, lod3;

    public ModelReaderSettings()
    {
    }

    public ModelReaderSettings(Stream stream)
    {
        this.stream = stream;
    }

    /** A copy of every field (options and levels of detail are shared, not copied). */
    @Override
    public ModelReaderSettings clone()
    {
        try
        {
            return (ModelReaderSettings) super.clone();
        } catch (CloneNotSupportedException e)
        {
            throw new AssertionError(e);
        }
    }

    /** The stream's extension in lower case, or an empty string. */
    public String getFormatExtension()
    {
        return stream == null ? "" : stream.getExtension().toLowerCase();
    }

    public String getId()
    {
        return id != null ? id : stream == null ? null : stream.getPath();
    }
}
