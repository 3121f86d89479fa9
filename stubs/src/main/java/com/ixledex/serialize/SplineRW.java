// Stand-in for the engine's com.ixledex.serialize.SplineRW: writes a Spline as tags (type, weight
// and one <controlPoint> per point with its key time, position, rotation, scale and tangent) and,
// as a tag parser, reads it back.
package com.ixledex.serialize;

import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.ITagWriter;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.spline.ControlPoint;
import com.ixledex.spline.Spline;

import java.io.IOException;

public class SplineRW extends EnumTagParser<SplineRW.Tag, SplineRW.Attribute>
        implements ITagParser<SplineRW.Tag, SplineRW.Attribute>
{
    public enum Tag
    {
        spline, controlPoint
    }

    public enum Attribute
    {
        type, weight, time, position, rotation, scale, tangent
    }

    private Spline spline;

    public SplineRW()
    {
        super(Tag.values(), Attribute.class);
    }

    public static void writeSpline(ITagWriter writer, Spline spline) throws IOException
    {
        writer.writeTag(Tag.spline);
        writer.writeTagAttribute(Attribute.type, spline.getType().name());
        writer.writeTagAttribute(Attribute.weight, Float.toString(spline.getWeight()));
        for (int i = 0; i < spline.getNumControlPoints(); i++)
        {
            ControlPoint p = spline.getControlPoint(i);
            Transform t = p.getTransform();
            writer.writeTag(Tag.controlPoint);
            writer.writeTagAttribute(Attribute.time, Float.toString(spline.getControlPoints().getTimeAt(i)));
            // Parts the transform does not have (null) are left out.
            writeVector(writer, Attribute.position, t.getPosition());
            writeVector(writer, Attribute.rotation, t.getRotation());
            writeVector(writer, Attribute.scale, t.getScale());
            writeVector(writer, Attribute.tangent, p.getTangent());
            writer.endTag();
        }
        writer.endTag();
    }

    private static void writeVector(ITagWriter writer, Attribute attribute, Object vector) throws IOException
    {
        try
        {
            if (vector != null) writer.writeTagAttribute(attribute, MaterialGraphRW.toText(vector));
        } catch (IllegalAccessException ex)
        {
            throw new IOException(ex);
        }
    }

    /** The spline read, or null before a spline tag. */
    public Spline get()
    {
        return spline;
    }

    @Override
    public void parseTag(Tag tag, TagAttributes<Tag, Attribute> a)
    {
        if (tag == Tag.spline)
        {
            spline = new Spline();
            spline.setType(Spline.SplineType.valueOf(a.getAttribValueAsString(Attribute.type)));
            spline.setWeight(Float.parseFloat(a.getAttribValueAsString(Attribute.weight)));
            return;
        }
        ControlPoint p = new ControlPoint();
        Transform t = p.getTransform();
        String text;
        if ((text = a.getAttribValueAsString(Attribute.position)) != null) t.setPosition(fill(new Vec3(), text));
        if ((text = a.getAttribValueAsString(Attribute.rotation)) != null) t.setRotation(fill(new Quat(), text));
        if ((text = a.getAttribValueAsString(Attribute.scale)) != null) t.setScale(fill(new Vec3(), text));
        if ((text = a.getAttribValueAsString(Attribute.tangent)) != null) p.setTangent(fill(new Vec3(), text));
        spline.getControlPoints().insert(Float.parseFloat(a.getAttribValueAsString(Attribute.time)), p);
    }

    private static <T> T fill(T vector, String text)
    {
        MaterialGraphRW.fillFloats(vector, text);
        return vector;
    }
}
