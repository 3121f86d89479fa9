// Stand-in for the engine's com.ixledex.serialize.ModelRW: writes model reader settings as tags
// (<modelSettings> with the settings as attributes, then <options>, <additional stream>, <split> and
// one <lod level> per extra level of detail) and, as a tag parser, reads them back.
package com.ixledex.serialize;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.ITagWriter;
import com.ixledex.io.format.TagUtil;
import com.ixledex.model.reader.AnimationSplitInfo;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.Options;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

public class ModelRW extends EnumTagParser<ModelRW.Tag, ModelRW.Attribute>
        implements ITagParser<ModelRW.Tag, ModelRW.Attribute>
{
    public enum Tag
    {
        modelSettings, options, additional, split, lod
    }

    public enum Attribute
    {
        stream, id, key, animated, animationStream, textureStream, weaponStream, prependTexturePath, character,
        qualityName, skinName, lighting, lightingSmoothAngle, boundingVolumeGenerated, spacePartitioning,
        octreeMaxSubdivisions, octreeMaxFaces, octreeMinVolume, octreeOptimizeMesh, heightmapGridWidth,
        heightmapGridDepth, heightmapHeight, heightmapOctreeMaxFaces, animationSplitIndex, level,
        name, start, end, loop, speed,
        // Options flags, named as their getters without "is".
        cullBackFace, forceAlphaTest, ignoreBlackMaterialFix, reader3dsSwapPosition, readerDaeFixBadsidedNormals,
        readerDaeNormals, readerFbxExtractTexture, readerFbxFixSkeleton, readerFbxHighAccuracyDoubleConversion,
        readerFbxNormals, readerMd3SwapPosition, readerObjMergeSubmeshes, readerObjMultipleSmoothGroups,
        readerObjNormals, twoSided, useDiffuseAlpha
    }

    private static final Attribute FIRST_OPTION = Attribute.cullBackFace;

    private final ModelReaderSettings settings = new ModelReaderSettings();
    private ModelReaderSettings current = settings;
    private final List<Stream> additional = new ArrayList<>();
    private final List<AnimationSplitInfo> splits = new ArrayList<>();

    public ModelRW()
    {
        super(Tag.values(), Attribute.class);
    }

    /** The settings read. */
    public ModelReaderSettings get()
    {
        if (!additional.isEmpty()) settings.animationAdditional = additional.toArray(new Stream[0]);
        if (!splits.isEmpty()) settings.animationSplit = splits.toArray(new AnimationSplitInfo[0]);
        return settings;
    }

    /** Writes the settings; the decryption key is written (hexadecimal) only when asked for. */
    public static void writeModel(ITagWriter writer, ModelReaderSettings s, boolean withKey) throws IOException
    {
        writer.writeTag(Tag.modelSettings);
        writeAttributes(writer, s, withKey);
        writer.writeTag(Tag.options);
        for (Attribute a : Attribute.values())
            if (a.ordinal() >= FIRST_OPTION.ordinal()) writer.writeTagAttribute(a, TagUtil.writeBool(option(s.options, a)));
        writer.endTag();
        if (s.animationAdditional != null)
            for (Stream stream : s.animationAdditional)
            {
                writer.writeTag(Tag.additional);
                writer.writeTagAttribute(Attribute.stream, stream.getPath());
                writer.endTag();
            }
        if (s.animationSplit != null)
            for (AnimationSplitInfo split : s.animationSplit)
            {
                writer.writeTag(Tag.split);
                writer.writeTagAttribute(Attribute.name, split.name);
                writer.writeTagAttribute(Attribute.start, TagUtil.writeInt(split.start));
                writer.writeTagAttribute(Attribute.end, TagUtil.writeInt(split.end));
                writer.writeTagAttribute(Attribute.loop, TagUtil.writeInt(split.loop));
                writer.writeTagAttribute(Attribute.speed, TagUtil.writeFloat(split.speed));
                writer.endTag();
            }
        ModelReaderSettings[] lods = {s.lod1, s.lod2, s.lod3};
        for (int i = 0; i < lods.length; i++)
        {
            if (lods[i] == null) continue;
            writer.writeTag(Tag.lod);
            writer.writeTagAttribute(Attribute.level, TagUtil.writeInt(i + 1));
            writeAttributes(writer, lods[i], withKey);
            writer.endTag();
        }
        writer.endTag();
    }

    private static void writeAttributes(ITagWriter w, ModelReaderSettings s, boolean withKey) throws IOException
    {
        if (s.stream != null) w.writeTagAttribute(Attribute.stream, s.stream.getPath());
        if (s.id != null) w.writeTagAttribute(Attribute.id, s.id);
        if (withKey && s.key != null) w.writeTagAttribute(Attribute.key, HexFormat.of().formatHex(s.key));
        w.writeTagAttribute(Attribute.animated, TagUtil.writeBool(s.animated));
        if (s.animationStream != null) w.writeTagAttribute(Attribute.animationStream, s.animationStream.getPath());
        if (s.textureStream != null) w.writeTagAttribute(Attribute.textureStream, s.textureStream.getPath());
        if (s.weaponStream != null) w.writeTagAttribute(Attribute.weaponStream, s.weaponStream.getPath());
        if (s.prependTexturePath != null) w.writeTagAttribute(Attribute.prependTexturePath, s.prependTexturePath);
        w.writeTagAttribute(Attribute.character, TagUtil.writeBool(s.character));
        if (s.qualityName != null) w.writeTagAttribute(Attribute.qualityName, s.qualityName);
        if (s.skinName != null) w.writeTagAttribute(Attribute.skinName, s.skinName);
        if (s.lighting != null) w.writeTagAttribute(Attribute.lighting, s.lighting.name());
        w.writeTagAttribute(Attribute.lightingSmoothAngle, TagUtil.writeFloat(s.lightingSmoothAngle));
        w.writeTagAttribute(Attribute.boundingVolumeGenerated, TagUtil.writeInt(s.boundingVolumeGenerated));
        w.writeTagAttribute(Attribute.spacePartitioning, TagUtil.writeBool(s.spacePartitioning));
        w.writeTagAttribute(Attribute.octreeMaxSubdivisions, TagUtil.writeInt(s.octreeMaxSubdivisions));
        w.writeTagAttribute(Attribute.octreeMaxFaces, TagUtil.writeInt(s.octreeMaxFaces));
        w.writeTagAttribute(Attribute.octreeMinVolume, TagUtil.writeFloat(s.octreeMinVolume));
        w.writeTagAttribute(Attribute.octreeOptimizeMesh, TagUtil.writeBool(s.octreeOptimizeMesh));
        w.writeTagAttribute(Attribute.heightmapGridWidth, TagUtil.writeFloat(s.heightmapGridWidth));
        w.writeTagAttribute(Attribute.heightmapGridDepth, TagUtil.writeFloat(s.heightmapGridDepth));
        w.writeTagAttribute(Attribute.heightmapHeight, TagUtil.writeFloat(s.heightmapHeight));
        w.writeTagAttribute(Attribute.heightmapOctreeMaxFaces, TagUtil.writeInt(s.heightmapOctreeMaxFaces));
        w.writeTagAttribute(Attribute.animationSplitIndex, TagUtil.writeInt(s.animationSplitIndex));
    }

    private static void readAttributes(TagAttributes<Tag, Attribute> a, ModelReaderSettings s)
    {
        String v;
        if ((v = a.getAttribValueAsString(Attribute.stream)) != null) s.stream = new Stream(v);
        if ((v = a.getAttribValueAsString(Attribute.id)) != null) s.id = v;
        if ((v = a.getAttribValueAsString(Attribute.key)) != null) s.key = HexFormat.of().parseHex(v);
        if ((v = a.getAttribValueAsString(Attribute.animated)) != null) s.animated = ParserUtils.parseBool(v);
        if ((v = a.getAttribValueAsString(Attribute.animationStream)) != null) s.animationStream = new Stream(v);
        if ((v = a.getAttribValueAsString(Attribute.textureStream)) != null) s.textureStream = new Stream(v);
        if ((v = a.getAttribValueAsString(Attribute.weaponStream)) != null) s.weaponStream = new Stream(v);
        if ((v = a.getAttribValueAsString(Attribute.prependTexturePath)) != null) s.prependTexturePath = v;
        if ((v = a.getAttribValueAsString(Attribute.character)) != null) s.character = ParserUtils.parseBool(v);
        if ((v = a.getAttribValueAsString(Attribute.qualityName)) != null) s.qualityName = v;
        if ((v = a.getAttribValueAsString(Attribute.skinName)) != null) s.skinName = v;
        if ((v = a.getAttribValueAsString(Attribute.lighting)) != null) s.lighting = LightingMode.valueOf(v);
        if ((v = a.getAttribValueAsString(Attribute.lightingSmoothAngle)) != null) s.lightingSmoothAngle = ParserUtils.parseFloat(v);
        if ((v = a.getAttribValueAsString(Attribute.boundingVolumeGenerated)) != null) s.boundingVolumeGenerated = ParserUtils.parseInt(v);
        if ((v = a.getAttribValueAsString(Attribute.spacePartitioning)) != null) s.spacePartitioning = ParserUtils.parseBool(v);
        if ((v = a.getAttribValueAsString(Attribute.octreeMaxSubdivisions)) != null) s.octreeMaxSubdivisions = ParserUtils.parseInt(v);
        if ((v = a.getAttribValueAsString(Attribute.octreeMaxFaces)) != null) s.octreeMaxFaces = ParserUtils.parseInt(v);
        if ((v = a.getAttribValueAsString(Attribute.octreeMinVolume)) != null) s.octreeMinVolume = ParserUtils.parseFloat(v);
        if ((v = a.getAttribValueAsString(Attribute.octreeOptimizeMesh)) != null) s.octreeOptimizeMesh = ParserUtils.parseBool(v);
        if ((v = a.getAttribValueAsString(Attribute.heightmapGridWidth)) != null) s.heightmapGridWidth = ParserUtils.parseFloat(v);
        if ((v = a.getAttribValueAsString(Attribute.heightmapGridDepth)) != null) s.heightmapGridDepth = ParserUtils.parseFloat(v);
        if ((v = a.getAttribValueAsString(Attribute.heightmapHeight)) != null) s.heightmapHeight = ParserUtils.parseFloat(v);
        if ((v = a.getAttribValueAsString(Attribute.heightmapOctreeMaxFaces)) != null) s.heightmapOctreeMaxFaces = ParserUtils.parseInt(v);
        if ((v = a.getAttribValueAsString(Attribute.animationSplitIndex)) != null) s.animationSplitIndex = ParserUtils.parseInt(v);
    }

    private static String cap(Attribute a)
    {
        return Character.toUpperCase(a.name().charAt(0)) + a.name().substring(1);
    }

    private static boolean option(Options o, Attribute a)
    {
        try
        {
            return (Boolean) Options.class.getMethod("is" + cap(a)).invoke(o);
        } catch (ReflectiveOperationException ex)
        {
            throw new IllegalStateException(ex);
        }
    }

    private static void setOption(Options o, Attribute a, boolean value)
    {
        try
        {
            Method m = Options.class.getMethod("set" + cap(a), boolean.class);
            m.invoke(o, value);
        } catch (ReflectiveOperationException ex)
        {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public void parseTag(Tag tag, TagAttributes<Tag, Attribute> a)
    {
        switch (tag)
        {
            case modelSettings:
                current = settings;
                readAttributes(a, settings);
                break;
            case options:
                for (Attribute attribute : Attribute.values())
                {
                    String v = attribute.ordinal() >= FIRST_OPTION.ordinal() ? a.getAttribValueAsString(attribute) : null;
                    if (v != null) setOption(current.options, attribute, ParserUtils.parseBool(v));
                }
                break;
            case additional:
                additional.add(new Stream(a.getAttribValueAsString(Attribute.stream)));
                break;
            case split:
                splits.add(new AnimationSplitInfo(a.getAttribValueAsString(Attribute.name),
                        ParserUtils.parseInt(a.getAttribValueAsString(Attribute.start)),
                        ParserUtils.parseInt(a.getAttribValueAsString(Attribute.end)),
                        ParserUtils.parseInt(a.getAttribValueAsString(Attribute.loop)),
                        ParserUtils.parseFloat(a.getAttribValueAsString(Attribute.speed))));
                break;
            case lod:
                ModelReaderSettings lod = new ModelReaderSettings();
                readAttributes(a, lod);
                switch (ParserUtils.parseInt(a.getAttribValueAsString(Attribute.level)))
                {
                    case 1: settings.lod1 = lod; break;
                    case 2: settings.lod2 = lod; break;
                    default: settings.lod3 = lod; break;
                }
                break;
        }
    }
}
