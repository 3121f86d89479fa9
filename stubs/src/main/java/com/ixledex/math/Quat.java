// Stand-in for the engine's com.ixledex.math.Quat: a rotation quaternion (x, y, z, w). Operations
// change this quaternion and return it. Euler angles "XYZ" rotate about X, then Y, then Z.
package com.ixledex.math;

import com.ixledex.util.IData;

public class Quat implements IData<Quat>
{
    public static final Quat IDENTITY = new Quat();

    public float x;
    public float y;
    public float z;
    public float w = 1;

    public Quat()
    {
    }

    public Quat(float x, float y, float z, float w)
    {
        set(x, y, z, w);
    }

    public Quat(Quat q)
    {
        set(q);
    }

    public Quat set(float x, float y, float z, float w)
    {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
        return this;
    }

    public Quat set(Quat q)
    {
        return set(q.x, q.y, q.z, q.w);
    }

    public Quat setIdentity()
    {
        return set(0, 0, 0, 1);
    }

    public boolean isIdentity()
    {
        return x == 0 && y == 0 && z == 0 && (w == 1 || w == -1);
    }

    public float getX()
    {
        return x;
    }

    public float getY()
    {
        return y;
    }

    public float getZ()
    {
        return z;
    }

    public float getW()
    {
        return w;
    }

    public Quat copy()
    {
        return new Quat(this);
    }

    public float dot(Quat q)
    {
        return x * q.x + y * q.y + z * q.z + w * q.w;
    }

    public float magnitude()
    {
        return (float) Math.sqrt(x * x + y * y + z * z + w * w);
    }

    public Quat normalize()
    {
        float m = magnitude();
        return m == 0 ? setIdentity() : set(x / m, y / m, z / m, w / m);
    }

    public Quat conjugate()
    {
        return set(-x, -y, -z, w);
    }

    public Quat inverse()
    {
        float d = x * x + y * y + z * z + w * w;
        return d == 0 ? setIdentity() : set(-x / d, -y / d, -z / d, w / d);
    }

    public Quat inverse(Quat q)
    {
        return set(q).inverse();
    }

    public Quat negate()
    {
        return set(-x, -y, -z, -w);
    }

    /** this = this * q */
    public Quat multiply(Quat q)
    {
        return multiply(this, q);
    }

    /** this = a * b: b's rotation first, then a's. */
    public Quat multiply(Quat a, Quat b)
    {
        return set(a.w * b.x + a.x * b.w + a.y * b.z - a.z * b.y,
                   a.w * b.y - a.x * b.z + a.y * b.w + a.z * b.x,
                   a.w * b.z + a.x * b.y - a.y * b.x + a.z * b.w,
                   a.w * b.w - a.x * b.x - a.y * b.y - a.z * b.z);
    }

    /** Rotation of angle radians about axis. */
    public Quat setAxisAngle(Vec3 axis, float angle)
    {
        float m = axis.magnitude();
        if (m == 0) return setIdentity();
        float s = (float) Math.sin(angle / 2) / m;
        return set(axis.x * s, axis.y * s, axis.z * s, (float) Math.cos(angle / 2));
    }

    public Quat setAxisAngle(float ax, float ay, float az, float angle)
    {
        return setAxisAngle(new Vec3(ax, ay, az), angle);
    }

    /** Writes the unit axis into axis and gives the angle in radians. */
    public float getAxisAngle(Vec3 axis)
    {
        Quat q = new Quat(this).normalize();
        if (q.w < 0) q.negate();
        float s = (float) Math.sqrt(Math.max(0, 1 - q.w * q.w));
        if (s < 1e-6f) axis.set(1, 0, 0);
        else axis.set(q.x / s, q.y / s, q.z / s);
        return (float) (2 * Math.acos(Math.min(1, q.w)));
    }

    /** The shortest rotation that turns direction from onto direction to. */
    public Quat setVectorRotation(Vec3 from, Vec3 to)
    {
        Vec3 a = new Vec3().normalize(from), b = new Vec3().normalize(to);
        float d = a.dot(b);
        if (d < -0.999999f)
        {
            Vec3 axis = new Vec3().cross(Vec3.AXIS_X, a);
            if (axis.magnitudeSqr() < 1e-6f) axis.cross(Vec3.AXIS_Y, a);
            axis.normalize();
            return setAxisAngle(axis, (float) Math.PI);
        }
        Vec3 c = new Vec3().cross(a, b);
        return set(c.x, c.y, c.z, 1 + d).normalize();
    }

    /** Rotation about X by ax, then Y by ay, then Z by az (radians). */
    public Quat setAnglesXYZ(float ax, float ay, float az)
    {
        Quat qx = new Quat().setAxisAngle(Vec3.AXIS_X, ax);
        Quat qy = new Quat().setAxisAngle(Vec3.AXIS_Y, ay);
        Quat qz = new Quat().setAxisAngle(Vec3.AXIS_Z, az);
        return multiply(qz, new Quat().multiply(qy, qx));
    }

    public Quat setAnglesXYZ(Vec3 angles)
    {
        return setAnglesXYZ(angles.x, angles.y, angles.z);
    }

    /** Rotation about Z by az, then Y by ay, then X by ax (radians). */
    public Quat setAnglesZYX(float ax, float ay, float az)
    {
        Quat qx = new Quat().setAxisAngle(Vec3.AXIS_X, ax);
        Quat qy = new Quat().setAxisAngle(Vec3.AXIS_Y, ay);
        Quat qz = new Quat().setAxisAngle(Vec3.AXIS_Z, az);
        return multiply(qx, new Quat().multiply(qy, qz));
    }

    public Quat setAnglesZYX(Vec3 angles)
    {
        return setAnglesZYX(angles.x, angles.y, angles.z);
    }

    /** The angles that setAnglesXYZ turns into this rotation. */
    public Vec3 getAnglesXYZ(Vec3 out)
    {
        float[] m = rotationMatrix();
        // R = Rz * Ry * Rx; m[row * 3 + col]
        float sy = -m[6];
        if (Math.abs(sy) < 0.999999f)
        {
            out.x = (float) Math.atan2(m[7], m[8]);
            out.y = (float) Math.asin(sy);
            out.z = (float) Math.atan2(m[3], m[0]);
        }
        else
        {
            out.x = (float) Math.atan2(-m[5], m[4]);
            out.y = (float) Math.copySign(Math.PI / 2, sy);
            out.z = 0;
        }
        return out;
    }

    /** The angles that setAnglesZYX turns into this rotation. */
    public Vec3 getAnglesZYX(Vec3 out)
    {
        float[] m = rotationMatrix();
        // R = Rx * Ry * Rz
        float sy = m[2];
        if (Math.abs(sy) < 0.999999f)
        {
            out.x = (float) Math.atan2(-m[5], m[8]);
            out.y = (float) Math.asin(sy);
            out.z = (float) Math.atan2(-m[1], m[0]);
        }
        else
        {
            out.x = (float) Math.atan2(m[7], m[4]);
            out.y = (float) Math.copySign(Math.PI / 2, sy);
            out.z = 0;
        }
        return out;
    }

    /** The rotation whose local X, Y and Z axes are the given (orthonormal) vectors. */
    public Quat setAxis(Vec3 xAxis, Vec3 yAxis, Vec3 zAxis)
    {
        return fromRotationMatrix(xAxis.x, yAxis.x, zAxis.x, xAxis.y, yAxis.y, zAxis.y, xAxis.z, yAxis.z, zAxis.z);
    }

    /** Rotation from a row-major 3x3 matrix. */
    Quat fromRotationMatrix(float m00, float m01, float m02, float m10, float m11, float m12, float m20, float m21, float m22)
    {
        float trace = m00 + m11 + m22;
        if (trace > 0)
        {
            float s = (float) Math.sqrt(trace + 1) * 2;
            return set((m21 - m12) / s, (m02 - m20) / s, (m10 - m01) / s, 0.25f * s);
        }
        if (m00 > m11 && m00 > m22)
        {
            float s = (float) Math.sqrt(1 + m00 - m11 - m22) * 2;
            return set(0.25f * s, (m01 + m10) / s, (m02 + m20) / s, (m21 - m12) / s);
        }
        if (m11 > m22)
        {
            float s = (float) Math.sqrt(1 + m11 - m00 - m22) * 2;
            return set((m01 + m10) / s, 0.25f * s, (m12 + m21) / s, (m02 - m20) / s);
        }
        float s = (float) Math.sqrt(1 + m22 - m00 - m11) * 2;
        return set((m02 + m20) / s, (m12 + m21) / s, 0.25f * s, (m10 - m01) / s);
    }

    /** The rotation as a row-major 3x3 matrix. */
    float[] rotationMatrix()
    {
        float n = x * x + y * y + z * z + w * w;
        float s = n == 0 ? 0 : 2 / n;
        float xx = x * x * s, yy = y * y * s, zz = z * z * s;
        float xy = x * y * s, xz = x * z * s, yz = y * z * s;
        float wx = w * x * s, wy = w * y * s, wz = w * z * s;
        return new float[] {
            1 - yy - zz, xy - wz, xz + wy,
            xy + wz, 1 - xx - zz, yz - wx,
            xz - wy, yz + wx, 1 - xx - yy };
    }

    /** out = this rotation applied to v. */
    public Vec3 rotate(Vec3 out, Vec3 v)
    {
        float[] m = rotationMatrix();
        float vx = v.x, vy = v.y, vz = v.z;
        return out.set(m[0] * vx + m[1] * vy + m[2] * vz, m[3] * vx + m[4] * vy + m[5] * vz, m[6] * vx + m[7] * vy + m[8] * vz);
    }

    public Vec3 rotate(Vec3 v)
    {
        return rotate(v, v);
    }

    public Vec3 getAxisX(Vec3 out)
    {
        return rotate(out, Vec3.AXIS_X);
    }

    public Vec3 getAxisY(Vec3 out)
    {
        return rotate(out, Vec3.AXIS_Y);
    }

    public Vec3 getAxisZ(Vec3 out)
    {
        return rotate(out, Vec3.AXIS_Z);
    }

    /** Spherical interpolation from a to b. */
    public Quat slerp(Quat a, Quat b, float t)
    {
        float cos = a.dot(b);
        float bx = b.x, by = b.y, bz = b.z, bw = b.w;
        if (cos < 0)
        {
            cos = -cos;
            bx = -bx;
            by = -by;
            bz = -bz;
            bw = -bw;
        }
        float s0, s1;
        if (cos > 0.9995f)
        {
            s0 = 1 - t;
            s1 = t;
        }
        else
        {
            double angle = Math.acos(cos), sin = Math.sin(angle);
            s0 = (float) (Math.sin((1 - t) * angle) / sin);
            s1 = (float) (Math.sin(t * angle) / sin);
        }
        return set(a.x * s0 + bx * s1, a.y * s0 + by * s1, a.z * s0 + bz * s1, a.w * s0 + bw * s1).normalize();
    }

    public boolean equals(Quat q, float epsilon)
    {
        return Math.abs(x - q.x) <= epsilon && Math.abs(y - q.y) <= epsilon && Math.abs(z - q.z) <= epsilon && Math.abs(w - q.w) <= epsilon;
    }

    @Override
    public Quat clone()
    {
        return new Quat(this);
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof Quat)) return false;
        Quat q = (Quat) o;
        return x == q.x && y == q.y && z == q.z && w == q.w;
    }

    @Override
    public int hashCode()
    {
        return ((Float.floatToIntBits(x) * 31 + Float.floatToIntBits(y)) * 31 + Float.floatToIntBits(z)) * 31 + Float.floatToIntBits(w);
    }

    @Override
    public String toString()
    {
        return "(" + x + ", " + y + ", " + z + ", " + w + ")";
    }
}
