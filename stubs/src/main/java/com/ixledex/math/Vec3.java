// Stand-in for the engine's com.ixledex.math.Vec3: a 3D float vector. Operations change this
// vector and return it; forms with two operands store the result of a op b in this.
package com.ixledex.math;

import com.ixledex.util.IData;

public class Vec3 implements IData<Vec3>
{
    public static final Vec3 ZERO = new Vec3();
    public static final Vec3 ONE = new Vec3(1, 1, 1);
    public static final Vec3 AXIS_X = new Vec3(1, 0, 0);
    public static final Vec3 AXIS_Y = new Vec3(0, 1, 0);
    public static final Vec3 AXIS_Z = new Vec3(0, 0, 1);
    public static final Vec3 AXIS_NEG_X = new Vec3(-1, 0, 0);
    public static final Vec3 AXIS_NEG_Y = new Vec3(0, -1, 0);
    public static final Vec3 AXIS_NEG_Z = new Vec3(0, 0, -1);
    public static final Vec3 PLANE_XY = new Vec3(1, 1, 0);
    public static final Vec3 PLANE_XZ = new Vec3(1, 0, 1);
    public static final Vec3 PLANE_YZ = new Vec3(0, 1, 1);

    public float x;
    public float y;
    public float z;

    public Vec3()
    {
    }

    public Vec3(float x, float y, float z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3(Vec3 v)
    {
        this(v.x, v.y, v.z);
    }

    public Vec3(float[] v)
    {
        this(v[0], v[1], v[2]);
    }

    public Vec3 set(float x, float y, float z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public Vec3 set(Vec3 v)
    {
        return set(v.x, v.y, v.z);
    }

    public Vec3 set(Vec4 v)
    {
        return set(v.x, v.y, v.z);
    }

    public Vec3 set(float[] v)
    {
        return set(v[0], v[1], v[2]);
    }

    public Vec3 set(float[] v, int offset)
    {
        return set(v[offset], v[offset + 1], v[offset + 2]);
    }

    public Vec3 setZero()
    {
        return set(0, 0, 0);
    }

    public float get(int index)
    {
        return index == 0 ? x : index == 1 ? y : z;
    }

    public Vec3 set(int index, float value)
    {
        if (index == 0) x = value;
        else if (index == 1) y = value;
        else z = value;
        return this;
    }

    public float[] get(float[] out)
    {
        out[0] = x;
        out[1] = y;
        out[2] = z;
        return out;
    }

    public Vec3 copy()
    {
        return new Vec3(this);
    }

    public Vec3 add(Vec3 v)
    {
        return set(x + v.x, y + v.y, z + v.z);
    }

    public Vec3 add(float vx, float vy, float vz)
    {
        return set(x + vx, y + vy, z + vz);
    }

    public Vec3 add(Vec3 a, Vec3 b)
    {
        return set(a.x + b.x, a.y + b.y, a.z + b.z);
    }

    public Vec3 subtract(Vec3 v)
    {
        return set(x - v.x, y - v.y, z - v.z);
    }

    public Vec3 subtract(float vx, float vy, float vz)
    {
        return set(x - vx, y - vy, z - vz);
    }

    public Vec3 subtract(Vec3 a, Vec3 b)
    {
        return set(a.x - b.x, a.y - b.y, a.z - b.z);
    }

    public Vec3 multiply(float s)
    {
        return set(x * s, y * s, z * s);
    }

    public Vec3 multiply(Vec3 v)
    {
        return set(x * v.x, y * v.y, z * v.z);
    }

    public Vec3 multiply(float sx, float sy, float sz)
    {
        return set(x * sx, y * sy, z * sz);
    }

    public Vec3 multiply(Vec3 v, float s)
    {
        return set(v.x * s, v.y * s, v.z * s);
    }

    public Vec3 multiply(Vec3 a, Vec3 b)
    {
        return set(a.x * b.x, a.y * b.y, a.z * b.z);
    }

    public Vec3 divide(float s)
    {
        return set(x / s, y / s, z / s);
    }

    public Vec3 divide(Vec3 v)
    {
        return set(x / v.x, y / v.y, z / v.z);
    }

    public Vec3 divide(Vec3 v, float s)
    {
        return set(v.x / s, v.y / s, v.z / s);
    }

    public Vec3 divide(Vec3 a, Vec3 b)
    {
        return set(a.x / b.x, a.y / b.y, a.z / b.z);
    }

    /** this + v * s */
    public Vec3 addScale(Vec3 v, float s)
    {
        return set(x + v.x * s, y + v.y * s, z + v.z * s);
    }

    /** a + v * s */
    public Vec3 addScale(Vec3 a, Vec3 v, float s)
    {
        return set(a.x + v.x * s, a.y + v.y * s, a.z + v.z * s);
    }

    public Vec3 negate()
    {
        return set(-x, -y, -z);
    }

    public Vec3 negate(Vec3 v)
    {
        return set(-v.x, -v.y, -v.z);
    }

    public Vec3 abs()
    {
        return set(Math.abs(x), Math.abs(y), Math.abs(z));
    }

    public Vec3 min(Vec3 a, Vec3 b)
    {
        return set(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.min(a.z, b.z));
    }

    public Vec3 max(Vec3 a, Vec3 b)
    {
        return set(Math.max(a.x, b.x), Math.max(a.y, b.y), Math.max(a.z, b.z));
    }

    public Vec3 min(Vec3 v)
    {
        return min(this, v);
    }

    public Vec3 max(Vec3 v)
    {
        return max(this, v);
    }

    public float dot(Vec3 v)
    {
        return x * v.x + y * v.y + z * v.z;
    }

    public float dot(float vx, float vy, float vz)
    {
        return x * vx + y * vy + z * vz;
    }

    public Vec3 cross(Vec3 v)
    {
        return cross(this, v);
    }

    public Vec3 cross(Vec3 a, Vec3 b)
    {
        return set(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
    }

    /** The normalised cross product of a and b. */
    public Vec3 normal(Vec3 a, Vec3 b)
    {
        cross(a, b).normalize();
        return this;
    }

    public float magnitude()
    {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    public float magnitudeSqr()
    {
        return x * x + y * y + z * z;
    }

    public float length()
    {
        return magnitude();
    }

    /** Scales this vector to the given length. */
    public Vec3 magnitude(float length)
    {
        float m = magnitude();
        return m == 0 ? this : multiply(length / m);
    }

    /** Scales this vector to length 1 and gives its former length. */
    public float normalize()
    {
        float m = magnitude();
        if (m != 0) set(x / m, y / m, z / m);
        return m;
    }

    /** this = v scaled to length 1. */
    public Vec3 normalize(Vec3 v)
    {
        set(v).normalize();
        return this;
    }

    public float distance(Vec3 v)
    {
        return (float) Math.sqrt(distanceSqr(v));
    }

    public float distanceSqr(Vec3 v)
    {
        float dx = x - v.x, dy = y - v.y, dz = z - v.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** The angle in radians between this and v. */
    public float angle(Vec3 v)
    {
        float d = magnitude() * v.magnitude();
        if (d == 0) return 0;
        return (float) Math.acos(Math.max(-1, Math.min(1, dot(v) / d)));
    }

    /** The angle in radians from this to v, negative when turning clockwise about normal. */
    public float angleOriented(Vec3 v, Vec3 normal)
    {
        float angle = angle(v);
        Vec3 c = new Vec3().cross(this, v);
        return c.dot(normal) < 0 ? -angle : angle;
    }

    /** Linear interpolation from a to b. */
    public Vec3 lerp(Vec3 a, Vec3 b, float t)
    {
        return set(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t, a.z + (b.z - a.z) * t);
    }

    /** Projects v onto direction (not necessarily unit). */
    public Vec3 project(Vec3 v, Vec3 direction)
    {
        float d = direction.magnitudeSqr();
        return d == 0 ? setZero() : multiply(direction, v.dot(direction) / d);
    }

    public boolean isZeroVector()
    {
        return x == 0 && y == 0 && z == 0;
    }

    public boolean isUnitVector()
    {
        return x == 1 && y == 1 && z == 1;
    }

    public boolean isValid()
    {
        return Float.isFinite(x) && Float.isFinite(y) && Float.isFinite(z);
    }

    public boolean equals(Vec3 v, float epsilon)
    {
        return Math.abs(x - v.x) <= epsilon && Math.abs(y - v.y) <= epsilon && Math.abs(z - v.z) <= epsilon;
    }

    @Override
    public Vec3 clone()
    {
        return new Vec3(this);
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof Vec3)) return false;
        Vec3 v = (Vec3) o;
        return x == v.x && y == v.y && z == v.z;
    }

    @Override
    public int hashCode()
    {
        return (Float.floatToIntBits(x) * 31 + Float.floatToIntBits(y)) * 31 + Float.floatToIntBits(z);
    }

    @Override
    public String toString()
    {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
