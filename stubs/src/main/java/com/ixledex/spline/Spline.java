// Stand-in for the engine's com.ixledex.spline.Spline: a spline through control points (key frames
// of ControlPoint, the key time being the point's order), linear, Hermite or Bezier; the weight
// scales the tangents.
package com.ixledex.spline;

import com.ixledex.animation.KeyFrame;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;

public class Spline
{
    public enum SplineType
    {
        Linear, Hermite, Bezier
    }

    private final KeyFrame<ControlPoint> controlPoints = new KeyFrame<>();
    private SplineType type = SplineType.Hermite;
    private float weight = 1;

    public KeyFrame<ControlPoint> getControlPoints()
    {
        return controlPoints;
    }

    public int getNumControlPoints()
    {
        return controlPoints.size();
    }

    /** The bounding box of the control points' positions, or null without points. */
    public com.ixledex.visibility.IVolume<?> getVolume(int options)
    {
        if (controlPoints.size() == 0) return null;
        com.ixledex.visibility.Box box = com.ixledex.visibility.Box.empty();
        Vec3 p = new Vec3();
        for (int i = 0; i < controlPoints.size(); i++)
        {
            getControlPoint(i).getTransform().getPosition(p);
            box.add(p.x, p.y, p.z);
        }
        return box;
    }

    public ControlPoint getControlPoint(int index)
    {
        return controlPoints.getValueAt(index);
    }

    public int indexOf(ControlPoint point)
    {
        return controlPoints.indexOf(point);
    }

    public SplineType getType()
    {
        return type;
    }

    public void setType(SplineType type)
    {
        this.type = type;
    }

    public float getWeight()
    {
        return weight;
    }

    public void setWeight(float weight)
    {
        this.weight = weight;
    }

    /**
     * Writes into out the transform at percent (0..1) of the way from control point "from" to
     * control point "to" (indices clamped to the points): the position follows the spline, the rest
     * of the transform is the one of the nearer point. Returns out, unchanged without points.
     */
    public Transform getTransform(Transform out, int from, int to, float percent)
    {
        int n = controlPoints.size();
        if (n == 0) return out;
        ControlPoint a = getControlPoint(Math.max(0, Math.min(n - 1, from)));
        ControlPoint b = getControlPoint(Math.max(0, Math.min(n - 1, to)));
        Vec3 position = getPosition(new Vec3(), a, b, percent);
        out.set((percent < 0.5f ? a : b).getTransform());
        out.setPosition(position);
        return out;
    }

    /** The position at t (0..n-1, the integer part being the segment) along the whole spline. */
    public Vec3 getPosition(Vec3 out, float t)
    {
        int n = controlPoints.size();
        if (n == 0) return out;
        t = Math.max(0, Math.min(n - 1, t));
        int i = Math.min((int) t, Math.max(0, n - 2));
        return getPosition(out, getControlPoint(i), getControlPoint(Math.min(n - 1, i + 1)), t - i);
    }

    private Vec3 getPosition(Vec3 out, ControlPoint a, ControlPoint b, float t)
    {
        Vec3 p0 = a.getTransform().getPosition(new Vec3());
        Vec3 p1 = b.getTransform().getPosition(new Vec3());
        Vec3 m0 = a.getTangent(), m1 = b.getTangent();
        float w = weight;
        float c0, c1, c2, c3, x, y, z;
        switch (type)
        {
            case Linear:
                x = p0.x + (p1.x - p0.x) * t;
                y = p0.y + (p1.y - p0.y) * t;
                z = p0.z + (p1.z - p0.z) * t;
                break;
            case Bezier:
                // Control polygon p0, p0 + m0 * w, p1 - m1 * w, p1.
                float u = 1 - t;
                c0 = u * u * u;
                c1 = 3 * u * u * t;
                c2 = 3 * u * t * t;
                c3 = t * t * t;
                x = c0 * p0.x + c1 * (p0.x + m0.x * w) + c2 * (p1.x - m1.x * w) + c3 * p1.x;
                y = c0 * p0.y + c1 * (p0.y + m0.y * w) + c2 * (p1.y - m1.y * w) + c3 * p1.y;
                z = c0 * p0.z + c1 * (p0.z + m0.z * w) + c2 * (p1.z - m1.z * w) + c3 * p1.z;
                break;
            default:
                // Cubic Hermite with tangents m0 * w and m1 * w.
                float t2 = t * t, t3 = t2 * t;
                c0 = 2 * t3 - 3 * t2 + 1;
                c1 = t3 - 2 * t2 + t;
                c2 = -2 * t3 + 3 * t2;
                c3 = t3 - t2;
                x = c0 * p0.x + c1 * m0.x * w + c2 * p1.x + c3 * m1.x * w;
                y = c0 * p0.y + c1 * m0.y * w + c2 * p1.y + c3 * m1.y * w;
                z = c0 * p0.z + c1 * m0.z * w + c2 * p1.z + c3 * m1.z * w;
                break;
        }
        out.x = x;
        out.y = y;
        out.z = z;
        return out;
    }

    @Override
    public Spline clone()
    {
        Spline copy = new Spline();
        copy.type = type;
        copy.weight = weight;
        for (int i = 0; i < controlPoints.size(); i++)
        {
            copy.controlPoints.insert(controlPoints.getTimeAt(i), controlPoints.getValueAt(i).clone());
        }
        return copy;
    }
}
