// Stand-in for the engine's com.ixledex.serialize.TextureParamRW: writes a TextureParam as one
// <textureParam> tag whose attributes are its values and, as a tag parser, reads it back (values
// missing from the tag keep their defaults).
package com.ixledex.serialize;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.ITagWriter;
import com.ixledex.io.format.TagUtil;
import com.ixledex.texture.TextureParam;

import java.io.IOException;

public class TextureParamRW extends EnumTagParser<TextureParamRW.Tag, TextureParamRW.Attribute>
        implements ITagParser<TextureParamRW.Tag, TextureParamRW.Attribute>
{
    public enum Tag
    {
        textureParam
    }

    public enum Attribute
    {
        target, minFilter, magFilter, wrapS, wrapT, mipmap, anisotropicDegree, lodBias, alphaTestThreshold,
        compression, compressionSwizzling, numChannelBits
    }

    private final TextureParam param = new TextureParam();

    public TextureParamRW()
    {
        super(Tag.values(), Attribute.class);
    }

    /** The parameters read, or the defaults when no tag was read. */
    public TextureParam get()
    {
        return param;
    }

    /**
     * Writes the tag. With onlyChanged, values equal to the defaults are left out; without
     * compression, the compression values are left out.
     */
    public static void writeTextureParam(ITagWriter writer, TextureParam p, boolean onlyChanged, boolean compression)
            throws IOException
    {
        TextureParam d = new TextureParam();
        writer.writeTag(Tag.textureParam);
        hex(writer, Attribute.target, p.getTarget(), d.getTarget(), onlyChanged);
        hex(writer, Attribute.minFilter, p.getMinFilter(), d.getMinFilter(), onlyChanged);
        hex(writer, Attribute.magFilter, p.getMagFilter(), d.getMagFilter(), onlyChanged);
        hex(writer, Attribute.wrapS, p.getWrapS(), d.getWrapS(), onlyChanged);
        hex(writer, Attribute.wrapT, p.getWrapT(), d.getWrapT(), onlyChanged);
        if (!onlyChanged || p.isMipmap() != d.isMipmap())
            writer.writeTagAttribute(Attribute.mipmap, TagUtil.writeBool(p.isMipmap()));
        if (!onlyChanged || p.getAnisotropicDegree() != d.getAnisotropicDegree())
            writer.writeTagAttribute(Attribute.anisotropicDegree, TagUtil.writeFloat(p.getAnisotropicDegree()));
        if (!onlyChanged || p.getLodBias() != d.getLodBias())
            writer.writeTagAttribute(Attribute.lodBias, TagUtil.writeFloat(p.getLodBias()));
        integer(writer, Attribute.alphaTestThreshold, p.getAlphaTestThreshold(), d.getAlphaTestThreshold(), onlyChanged);
        if (compression)
        {
            integer(writer, Attribute.compression, p.getCompression(), d.getCompression(), onlyChanged);
            integer(writer, Attribute.compressionSwizzling, p.getCompressionSwizzling(), d.getCompressionSwizzling(), onlyChanged);
        }
        integer(writer, Attribute.numChannelBits, p.getNumChannelBits(), d.getNumChannelBits(), onlyChanged);
        writer.endTag();
    }

    private static void hex(ITagWriter w, Attribute a, int value, int def, boolean onlyChanged) throws IOException
    {
        if (!onlyChanged || value != def) w.writeTagAttribute(a, TagUtil.writeHexInt(value));
    }

    private static void integer(ITagWriter w, Attribute a, int value, int def, boolean onlyChanged) throws IOException
    {
        if (!onlyChanged || value != def) w.writeTagAttribute(a, TagUtil.writeInt(value));
    }

    @Override
    public void parseTag(Tag tag, TagAttributes<Tag, Attribute> a)
    {
        String v;
        if ((v = a.getAttribValueAsString(Attribute.target)) != null) param.setTarget(TagUtil.parseHexInt(v));
        if ((v = a.getAttribValueAsString(Attribute.minFilter)) != null) param.setMinFilter(TagUtil.parseHexInt(v));
        if ((v = a.getAttribValueAsString(Attribute.magFilter)) != null) param.setMagFilter(TagUtil.parseHexInt(v));
        if ((v = a.getAttribValueAsString(Attribute.wrapS)) != null) param.setWrapS(TagUtil.parseHexInt(v));
        if ((v = a.getAttribValueAsString(Attribute.wrapT)) != null) param.setWrapT(TagUtil.parseHexInt(v));
        if ((v = a.getAttribValueAsString(Attribute.mipmap)) != null) param.setMipmap(ParserUtils.parseBool(v));
        if ((v = a.getAttribValueAsString(Attribute.anisotropicDegree)) != null) param.setAnisotropicDegree(ParserUtils.parseFloat(v));
        if ((v = a.getAttribValueAsString(Attribute.lodBias)) != null) param.setLodBias(ParserUtils.parseFloat(v));
        if ((v = a.getAttribValueAsString(Attribute.alphaTestThreshold)) != null) param.setAlphaTestThreshold(ParserUtils.parseInt(v));
        if ((v = a.getAttribValueAsString(Attribute.compression)) != null) param.setCompression(ParserUtils.parseInt(v));
        if ((v = a.getAttribValueAsString(Attribute.compressionSwizzling)) != null) param.setCompressionSwizzling(ParserUtils.parseInt(v));
        if ((v = a.getAttribValueAsString(Attribute.numChannelBits)) != null) param.setNumChannelBits(ParserUtils.parseInt(v));
    }
}
