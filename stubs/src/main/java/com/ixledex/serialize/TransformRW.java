// Stand-in for the engine's com.ixledex.serialize.TransformRW: writes a Transform as a transform tag
// (position, rotation, scale, scaleRotate and inverseAxis children with a value attribute) and, as
// a sub-tag parser, reads it back; get() is null when no transform tag was read.
package com.ixledex.serialize;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.ITagWriter;
import com.ixledex.io.format.TagUtil;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import java.io.IOException;

public class TransformRW extends EnumTagParser<TransformRW.Tag, TransformRW.Attribute>
        implements ITagParser<TransformRW.Tag, TransformRW.Attribute>
{
    public enum Tag
    {
        transform, position, rotation, scale, scaleRotate, inverseAxis
    }

    public enum Attribute
    {
        value
    }

    private Transform transform;

    public TransformRW()
    {
        super(Tag.values(), Attribute.class);
    }

    public static void writeTransform(ITagWriter writer, Transform t) throws IOException
    {
        writer.writeTag(Tag.transform);
        if (t.getPosition() != null) writeValue(writer, Tag.position, TagUtil.writeVec3(t.getPosition()));
        if (t.getRotation() != null) writeValue(writer, Tag.rotation, writeQuat(t.getRotation()));
        if (t.getScale() != null) writeValue(writer, Tag.scale, TagUtil.writeVec3(t.getScale()));
        if (t.getScaleRotate() != null) writeValue(writer, Tag.scaleRotate, writeQuat(t.getScaleRotate()));
        if (t.isInverseAxis()) writeValue(writer, Tag.inverseAxis, TagUtil.writeBool(true));
        writer.endTag();
    }

    private static void writeValue(ITagWriter writer, Tag tag, String value) throws IOException
    {
        writer.writeTag(tag);
        writer.writeTagAttribute(Attribute.value, value);
        writer.endTag();
    }

    private static String writeQuat(Quat q)
    {
        return TagUtil.writeVec4(new Vec4(q.x, q.y, q.z, q.w));
    }

    /** The transform read, or null. */
    public Transform get()
    {
        return transform;
    }

    @Override
    public void parseTag(Tag tag, TagAttributes<Tag, Attribute> attributes)
    {
        String value = attributes.getAttribValueAsString(Attribute.value);
        switch (tag)
        {
            case transform:
                transform = new Transform();
                break;
            case position:
                transform.setPosition(TagUtil.parseVec3(value));
                break;
            case rotation:
                transform.setRotation(parseQuat(value));
                break;
            case scale:
                transform.setScale(TagUtil.parseVec3(value));
                break;
            case scaleRotate:
                transform.setScaleRotate(parseQuat(value));
                break;
            case inverseAxis:
                transform.setInverseAxis(ParserUtils.parseBool(value));
                break;
            default:
        }
    }

    private static Quat parseQuat(String value)
    {
        Vec4 v = TagUtil.parseVec4(value);
        return new Quat(v.x, v.y, v.z, v.w);
    }
}
