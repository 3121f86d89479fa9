// Stand-in for the engine's com.ixledex.math.Line: a line through an origin along a direction.
package com.ixledex.math;

public class Line
{
    private final Vec3 origin = new Vec3();
    private final Vec3 direction = new Vec3(0, 0, 1);

    public Line()
    {
    }

    public Line(Vec3 origin, Vec3 direction)
    {
        setDirection(origin, direction);
    }

    public Line setDirection(Vec3 origin, Vec3 direction)
    {
        this.origin.set(origin);
        this.direction.set(direction);
        return this;
    }

    /** The line from a towards b; the direction is b - a. */
    public Line setPoints(Vec3 a, Vec3 b)
    {
        origin.set(a);
        direction.subtract(b, a);
        return this;
    }

    public Line set(Line l)
    {
        return setDirection(l.origin, l.direction);
    }

    public Vec3 getOrigin()
    {
        return origin;
    }

    public Vec3 getDirection()
    {
        return direction;
    }

    /** out = origin + direction * t */
    public Vec3 getPoint(Vec3 out, float t)
    {
        return out.addScale(origin, direction, t);
    }

    /** out = the point of the line nearest p. */
    public Vec3 project(Vec3 out, Vec3 p)
    {
        float dd = direction.magnitudeSqr();
        float t = dd == 0 ? 0 : (new Vec3().subtract(p, origin).dot(direction)) / dd;
        return out.addScale(origin, direction, t);
    }

    public float distance(Vec3 p)
    {
        return project(new Vec3(), p).distance(p);
    }

    /**
     * The points where this line and other come nearest: onThis on this line, onOther on the
     * other (either may be null). False when the lines are parallel.
     */
    public boolean closestDistance(Line other, Vec3 onThis, Vec3 onOther)
    {
        Vec3 w = new Vec3().subtract(origin, other.origin);
        float a = direction.dot(direction), b = direction.dot(other.direction), c = other.direction.dot(other.direction);
        float d = direction.dot(w), e = other.direction.dot(w);
        float den = a * c - b * b;
        if (Math.abs(den) < 1e-12f * Math.max(1, a * c)) return false;
        float s = (b * e - c * d) / den;
        float t = (a * e - b * d) / den;
        if (onThis != null) onThis.addScale(origin, direction, s);
        if (onOther != null) onOther.addScale(other.origin, other.direction, t);
        return true;
    }

    /** This line becomes where the two planes meet; false when they are parallel. */
    public boolean intersection(Plane p1, Plane p2)
    {
        Vec3 n1 = p1.getNormal(), n2 = p2.getNormal();
        Vec3 dir = new Vec3().cross(n1, n2);
        float det = dir.magnitudeSqr();
        if (det < 1e-12f) return false;
        // point = ((-d1) (n2 x dir) + (-d2) (dir x n1)) / |dir|^2
        Vec3 a = new Vec3().cross(n2, dir).multiply(-p1.getD());
        Vec3 b = new Vec3().cross(dir, n1).multiply(-p2.getD());
        origin.add(a, b).divide(det);
        direction.set(dir);
        return true;
    }

    @Override
    public Line clone()
    {
        return new Line(origin, direction);
    }

    @Override
    public String toString()
    {
        return origin + " -> " + direction;
    }
}
