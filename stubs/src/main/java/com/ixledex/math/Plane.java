// Stand-in for the engine's com.ixledex.math.Plane: the points p with normal . p + d = 0.
package com.ixledex.math;

public class Plane
{
    private final Vec3 normal = new Vec3(0, 1, 0);
    private float d;

    public Plane()
    {
    }

    public Plane(float a, float b, float c, float d)
    {
        set(a, b, c, d);
    }

    public Plane(Plane p)
    {
        set(p);
    }

    public Plane set(float a, float b, float c, float d)
    {
        normal.set(a, b, c);
        this.d = d;
        return this;
    }

    public Plane set(Plane p)
    {
        normal.set(p.normal);
        d = p.d;
        return this;
    }

    /** The plane through point with the given normal. */
    public Plane setFromNormal(Vec3 normal, Vec3 point)
    {
        this.normal.set(normal).normalize();
        d = -this.normal.dot(point);
        return this;
    }

    /** The plane through three points, facing by the right-hand rule. */
    public Plane setFromPoints(Vec3 a, Vec3 b, Vec3 c)
    {
        Vec3 n = new Vec3().normal(new Vec3().subtract(b, a), new Vec3().subtract(c, a));
        return setFromNormal(n, a);
    }

    public Vec3 getNormal()
    {
        return normal;
    }

    public Plane setNormal(Vec3 n)
    {
        normal.set(n);
        return this;
    }

    public float getD()
    {
        return d;
    }

    public Plane setD(float d)
    {
        this.d = d;
        return this;
    }

    /** Flips the side the plane faces. */
    public Plane inverseSide()
    {
        normal.negate();
        d = -d;
        return this;
    }

    public Plane normalize()
    {
        float m = normal.magnitude();
        if (m != 0)
        {
            normal.divide(m);
            d /= m;
        }
        return this;
    }

    /** Signed distance of a point (for a unit normal). */
    public float distance(Vec3 p)
    {
        return normal.dot(p) + d;
    }

    /** out = v without its component along the normal. */
    public Vec3 projectVector(Vec3 out, Vec3 v)
    {
        float nn = normal.magnitudeSqr();
        float k = nn == 0 ? 0 : v.dot(normal) / nn;
        return out.set(v.x - normal.x * k, v.y - normal.y * k, v.z - normal.z * k);
    }

    /** out = the point projected onto the plane. */
    public Vec3 projectPoint(Vec3 out, Vec3 p)
    {
        float nn = normal.magnitudeSqr();
        float k = nn == 0 ? 0 : (normal.dot(p) + d) / nn;
        return out.set(p.x - normal.x * k, p.y - normal.y * k, p.z - normal.z * k);
    }

    /** out = where the line meets the plane; false when they are parallel. */
    public boolean intersect(Vec3 out, Line line)
    {
        Vec3 dir = line.getDirection();
        float den = normal.dot(dir);
        if (Math.abs(den) < 1e-12f) return false;
        float t = -(normal.dot(line.getOrigin()) + d) / den;
        out.addScale(line.getOrigin(), dir, t);
        return true;
    }

    public boolean isFacing(Vec3 direction)
    {
        return normal.dot(direction) <= 0;
    }

    @Override
    public Plane clone()
    {
        return new Plane(this);
    }

    @Override
    public String toString()
    {
        return normal + " " + d;
    }
}
