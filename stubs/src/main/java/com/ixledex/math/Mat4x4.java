// Stand-in for the engine's com.ixledex.math.Mat4x4: a 4x4 float matrix stored column-major as
// OpenGL does (m[column * 4 + row], translation in m[12..14]); a new matrix is the identity.
// Vector forms take (out, in): multiply transforms a point, transform only rotates/scales.
package com.ixledex.math;

import com.ixledex.util.IData;

public class Mat4x4 implements IData<Mat4x4>
{
    public static final Mat4x4 IDENTITY = new Mat4x4();

    public final float[] m = new float[16];

    public Mat4x4()
    {
        setIdentity();
    }

    public Mat4x4(float[] values)
    {
        System.arraycopy(values, 0, m, 0, 16);
    }

    public Mat4x4(Mat4x4 other)
    {
        set(other);
    }

    public static Mat4x4 identity()
    {
        return new Mat4x4();
    }

    public float get(int row, int column)
    {
        return m[column * 4 + row];
    }

    public Mat4x4 set(int row, int column, float value)
    {
        m[column * 4 + row] = value;
        return this;
    }

    public Mat4x4 set(Mat4x4 other)
    {
        System.arraycopy(other.m, 0, m, 0, 16);
        return this;
    }

    public Mat4x4 set(float[] values)
    {
        System.arraycopy(values, 0, m, 0, 16);
        return this;
    }

    public float[] get(float[] out)
    {
        System.arraycopy(m, 0, out, 0, 16);
        return out;
    }

    public Mat4x4 setIdentity()
    {
        java.util.Arrays.fill(m, 0);
        m[0] = m[5] = m[10] = m[15] = 1;
        return this;
    }

    public boolean isIdentity()
    {
        for (int i = 0; i < 16; i++)
            if (m[i] != (i % 5 == 0 ? 1 : 0)) return false;
        return true;
    }

    public float trace()
    {
        return m[0] + m[5] + m[10] + m[15];
    }

    public Mat4x4 copy()
    {
        return new Mat4x4(this);
    }

    /** out = a * b; a null operand counts as the identity. */
    public static Mat4x4 multiply(Mat4x4 out, Mat4x4 a, Mat4x4 b)
    {
        if (a == null && b == null) return out.setIdentity();
        if (a == null) return out.set(b);
        if (b == null) return out.set(a);
        float[] r = new float[16];
        for (int c = 0; c < 4; c++)
            for (int row = 0; row < 4; row++)
            {
                float s = 0;
                for (int k = 0; k < 4; k++) s += a.m[k * 4 + row] * b.m[c * 4 + k];
                r[c * 4 + row] = s;
            }
        System.arraycopy(r, 0, out.m, 0, 16);
        return out;
    }

    /** this = a * b */
    public Mat4x4 multiply(Mat4x4 a, Mat4x4 b)
    {
        return multiply(this, a, b);
    }

    /** this = a * b for affine matrices. */
    public Mat4x4 multiply3x4(Mat4x4 a, Mat4x4 b)
    {
        return multiply(this, a, b);
    }

    /** this = projection * modelview */
    public Mat4x4 multiplyProjectionModelview(Mat4x4 projection, Mat4x4 modelview)
    {
        return multiply(this, projection, modelview);
    }

    /** this = this * b */
    public Mat4x4 multiply(Mat4x4 b)
    {
        return multiply(this, this, b);
    }

    /** this = a * this */
    public Mat4x4 multiplyLeft(Mat4x4 a)
    {
        return multiply(this, a, this);
    }

    /** out = this * (in, 1): the point transformed. */
    public Vec3 multiply(Vec3 out, Vec3 in)
    {
        float x = in.x, y = in.y, z = in.z;
        return out.set(m[0] * x + m[4] * y + m[8] * z + m[12],
                       m[1] * x + m[5] * y + m[9] * z + m[13],
                       m[2] * x + m[6] * y + m[10] * z + m[14]);
    }

    public Vec3 multiply(Vec3 v)
    {
        return multiply(v, v);
    }

    /** out = this * in for a 4D vector. */
    public Vec4 multiply(Vec4 out, Vec4 in)
    {
        float x = in.x, y = in.y, z = in.z, w = in.w;
        return out.set(m[0] * x + m[4] * y + m[8] * z + m[12] * w,
                       m[1] * x + m[5] * y + m[9] * z + m[13] * w,
                       m[2] * x + m[6] * y + m[10] * z + m[14] * w,
                       m[3] * x + m[7] * y + m[11] * z + m[15] * w);
    }

    /** The point transformed by the full matrix, divided by its w. */
    public Vec3 multiplyDivW(Vec3 out, Vec3 in)
    {
        float x = in.x, y = in.y, z = in.z;
        float w = m[3] * x + m[7] * y + m[11] * z + m[15];
        if (w == 0) w = 1;
        return out.set((m[0] * x + m[4] * y + m[8] * z + m[12]) / w,
                       (m[1] * x + m[5] * y + m[9] * z + m[13]) / w,
                       (m[2] * x + m[6] * y + m[10] * z + m[14]) / w);
    }

    /** out = the upper 3x3 times in: a direction, without translation. */
    public Vec3 transform(Vec3 out, Vec3 in)
    {
        float x = in.x, y = in.y, z = in.z;
        return out.set(m[0] * x + m[4] * y + m[8] * z,
                       m[1] * x + m[5] * y + m[9] * z,
                       m[2] * x + m[6] * y + m[10] * z);
    }

    public Vec3 transform(Vec3 v)
    {
        return transform(v, v);
    }

    /** out = the transposed upper 3x3 times in. */
    public Vec3 transformTransposed(Vec3 out, Vec3 in)
    {
        float x = in.x, y = in.y, z = in.z;
        return out.set(m[0] * x + m[1] * y + m[2] * z,
                       m[4] * x + m[5] * y + m[6] * z,
                       m[8] * x + m[9] * y + m[10] * z);
    }

    public Mat4x4 transpose()
    {
        for (int r = 0; r < 4; r++)
            for (int c = r + 1; c < 4; c++)
            {
                float t = m[c * 4 + r];
                m[c * 4 + r] = m[r * 4 + c];
                m[r * 4 + c] = t;
            }
        return this;
    }

    public float determinant()
    {
        float[] inv = new float[16];
        return invert(m, inv);
    }

    /** this = the inverse of other; a singular matrix leaves this unchanged. */
    public Mat4x4 inverse(Mat4x4 other)
    {
        float[] inv = new float[16];
        if (invert(other.m, inv) != 0) System.arraycopy(inv, 0, m, 0, 16);
        return this;
    }

    public Mat4x4 inverse()
    {
        return inverse(this);
    }

    // Writes the inverse of a into inv and gives the determinant.
    private static float invert(float[] a, float[] inv)
    {
        inv[0] = a[5] * a[10] * a[15] - a[5] * a[11] * a[14] - a[9] * a[6] * a[15] + a[9] * a[7] * a[14] + a[13] * a[6] * a[11] - a[13] * a[7] * a[10];
        inv[4] = -a[4] * a[10] * a[15] + a[4] * a[11] * a[14] + a[8] * a[6] * a[15] - a[8] * a[7] * a[14] - a[12] * a[6] * a[11] + a[12] * a[7] * a[10];
        inv[8] = a[4] * a[9] * a[15] - a[4] * a[11] * a[13] - a[8] * a[5] * a[15] + a[8] * a[7] * a[13] + a[12] * a[5] * a[11] - a[12] * a[7] * a[9];
        inv[12] = -a[4] * a[9] * a[14] + a[4] * a[10] * a[13] + a[8] * a[5] * a[14] - a[8] * a[6] * a[13] - a[12] * a[5] * a[10] + a[12] * a[6] * a[9];
        inv[1] = -a[1] * a[10] * a[15] + a[1] * a[11] * a[14] + a[9] * a[2] * a[15] - a[9] * a[3] * a[14] - a[13] * a[2] * a[11] + a[13] * a[3] * a[10];
        inv[5] = a[0] * a[10] * a[15] - a[0] * a[11] * a[14] - a[8] * a[2] * a[15] + a[8] * a[3] * a[14] + a[12] * a[2] * a[11] - a[12] * a[3] * a[10];
        inv[9] = -a[0] * a[9] * a[15] + a[0] * a[11] * a[13] + a[8] * a[1] * a[15] - a[8] * a[3] * a[13] - a[12] * a[1] * a[11] + a[12] * a[3] * a[9];
        inv[13] = a[0] * a[9] * a[14] - a[0] * a[10] * a[13] - a[8] * a[1] * a[14] + a[8] * a[2] * a[13] + a[12] * a[1] * a[10] - a[12] * a[2] * a[9];
        inv[2] = a[1] * a[6] * a[15] - a[1] * a[7] * a[14] - a[5] * a[2] * a[15] + a[5] * a[3] * a[14] + a[13] * a[2] * a[7] - a[13] * a[3] * a[6];
        inv[6] = -a[0] * a[6] * a[15] + a[0] * a[7] * a[14] + a[4] * a[2] * a[15] - a[4] * a[3] * a[14] - a[12] * a[2] * a[7] + a[12] * a[3] * a[6];
        inv[10] = a[0] * a[5] * a[15] - a[0] * a[7] * a[13] - a[4] * a[1] * a[15] + a[4] * a[3] * a[13] + a[12] * a[1] * a[7] - a[12] * a[3] * a[5];
        inv[14] = -a[0] * a[5] * a[14] + a[0] * a[6] * a[13] + a[4] * a[1] * a[14] - a[4] * a[2] * a[13] - a[12] * a[1] * a[6] + a[12] * a[2] * a[5];
        inv[3] = -a[1] * a[6] * a[11] + a[1] * a[7] * a[10] + a[5] * a[2] * a[11] - a[5] * a[3] * a[10] - a[9] * a[2] * a[7] + a[9] * a[3] * a[6];
        inv[7] = a[0] * a[6] * a[11] - a[0] * a[7] * a[10] - a[4] * a[2] * a[11] + a[4] * a[3] * a[10] + a[8] * a[2] * a[7] - a[8] * a[3] * a[6];
        inv[11] = -a[0] * a[5] * a[11] + a[0] * a[7] * a[9] + a[4] * a[1] * a[11] - a[4] * a[3] * a[9] - a[8] * a[1] * a[7] + a[8] * a[3] * a[5];
        inv[15] = a[0] * a[5] * a[10] - a[0] * a[6] * a[9] - a[4] * a[1] * a[10] + a[4] * a[2] * a[9] + a[8] * a[1] * a[6] - a[8] * a[2] * a[5];
        float det = a[0] * inv[0] + a[1] * inv[4] + a[2] * inv[8] + a[3] * inv[12];
        if (det == 0) return 0;
        for (int i = 0; i < 16; i++) inv[i] /= det;
        return det;
    }

    public Vec3 getTranslationWorld(Vec3 out)
    {
        return out.set(m[12], m[13], m[14]);
    }

    public Mat4x4 setTranslationWorld(Vec3 v)
    {
        return setTranslationWorld(v.x, v.y, v.z);
    }

    public Mat4x4 setTranslationWorld(float x, float y, float z)
    {
        m[12] = x;
        m[13] = y;
        m[14] = z;
        return this;
    }

    /** this = T(v) * this */
    public Mat4x4 translateWorld(Vec3 v)
    {
        m[12] += v.x;
        m[13] += v.y;
        m[14] += v.z;
        return this;
    }

    /** this = this * T(v) */
    public Mat4x4 translateLocal(Vec3 v)
    {
        return translateLocal(v.x, v.y, v.z);
    }

    public Mat4x4 translateLocal(float x, float y, float z)
    {
        for (int r = 0; r < 4; r++) m[12 + r] += m[r] * x + m[4 + r] * y + m[8 + r] * z;
        return this;
    }

    /** this = this * S(v) */
    public Mat4x4 scaleLocal(Vec3 v)
    {
        for (int r = 0; r < 4; r++)
        {
            m[r] *= v.x;
            m[4 + r] *= v.y;
            m[8 + r] *= v.z;
        }
        return this;
    }

    /** this = this * R(q) */
    public Mat4x4 rotateLocal(Quat q)
    {
        return multiply(this, this, new Mat4x4().setRotation(q));
    }

    /** Sets the upper 3x3 to the rotation, keeping the translation. */
    public Mat4x4 setRotation(Quat q)
    {
        float[] r = q.rotationMatrix();
        for (int row = 0; row < 3; row++)
            for (int c = 0; c < 3; c++) m[c * 4 + row] = r[row * 3 + c];
        return this;
    }

    /** Sets the upper 3x3 to a rotation of angle radians about axis. */
    public Mat4x4 setAxisAngle(Vec3 axis, float angle)
    {
        return setRotation(new Quat().setAxisAngle(axis, angle));
    }

    public Mat4x4 setRotationX(float angle)
    {
        return setRotation(new Quat().setAxisAngle(Vec3.AXIS_X, angle));
    }

    public Mat4x4 setRotationY(float angle)
    {
        return setRotation(new Quat().setAxisAngle(Vec3.AXIS_Y, angle));
    }

    public Mat4x4 setRotationZ(float angle)
    {
        return setRotation(new Quat().setAxisAngle(Vec3.AXIS_Z, angle));
    }

    /** Sets this to translation * rotation * scale. */
    public Mat4x4 set(Vec3 position, Quat rotation, Vec3 scale)
    {
        setIdentity();
        if (rotation != null) setRotation(rotation);
        if (scale != null) scaleLocal(scale);
        if (position != null) setTranslationWorld(position);
        return this;
    }

    public Vec3 getScale(Vec3 out)
    {
        return out.set(columnLength(0), columnLength(1), columnLength(2));
    }

    /** The rotation and the scale of the upper 3x3. */
    public Quat getRotationAndScale(Quat rotation, Vec3 scale)
    {
        getScale(scale);
        return getRotation(rotation, scale);
    }

    public Quat getRotation(Quat rotation)
    {
        return getRotation(rotation, getScale(new Vec3()));
    }

    private Quat getRotation(Quat rotation, Vec3 scale)
    {
        float sx = scale.x == 0 ? 1 : scale.x, sy = scale.y == 0 ? 1 : scale.y, sz = scale.z == 0 ? 1 : scale.z;
        return rotation.fromRotationMatrix(m[0] / sx, m[4] / sy, m[8] / sz, m[1] / sx, m[5] / sy, m[9] / sz, m[2] / sx, m[6] / sy, m[10] / sz).normalize();
    }

    /** Removes the scale of the upper 3x3. */
    public Mat4x4 unscale()
    {
        for (int c = 0; c < 3; c++)
        {
            float l = columnLength(c);
            if (l != 0)
                for (int r = 0; r < 3; r++) m[c * 4 + r] /= l;
        }
        return this;
    }

    private float columnLength(int c)
    {
        float x = m[c * 4], y = m[c * 4 + 1], z = m[c * 4 + 2];
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    // A look-at (view) matrix: its rows are the camera's right, up and backward axes.

    public Mat4x4 setLookAt(Vec3 eye, Vec3 target, Vec3 up)
    {
        Vec3 f = new Vec3().normalize(new Vec3().subtract(target, eye));
        Vec3 s = new Vec3().normal(f, up);
        Vec3 u = new Vec3().cross(s, f);
        setIdentity();
        m[0] = s.x;
        m[4] = s.y;
        m[8] = s.z;
        m[1] = u.x;
        m[5] = u.y;
        m[9] = u.z;
        m[2] = -f.x;
        m[6] = -f.y;
        m[10] = -f.z;
        m[12] = -s.dot(eye);
        m[13] = -u.dot(eye);
        m[14] = f.dot(eye);
        return this;
    }

    public Vec3 getLookAtPosition(Vec3 out)
    {
        float tx = m[12], ty = m[13], tz = m[14];
        return out.set(-(m[0] * tx + m[1] * ty + m[2] * tz), -(m[4] * tx + m[5] * ty + m[6] * tz), -(m[8] * tx + m[9] * ty + m[10] * tz));
    }

    public Vec3 getLookAtForward(Vec3 out)
    {
        return out.set(-m[2], -m[6], -m[10]);
    }

    public Vec3 getLookAtUp(Vec3 out)
    {
        return out.set(m[1], m[5], m[9]);
    }

    public Vec3 getLookAtLeft(Vec3 out)
    {
        return out.set(-m[0], -m[4], -m[8]);
    }

    public Vec3 getLookAtRight(Vec3 out)
    {
        return out.set(m[0], m[4], m[8]);
    }

    /** The camera's orientation: its X axis points left, Y up and Z along the view direction. */
    public Quat getLookAtRotation(Quat out)
    {
        Vec3 x = new Vec3().normalize(getLookAtLeft(new Vec3()));
        Vec3 y = new Vec3().normalize(getLookAtUp(new Vec3()));
        Vec3 z = new Vec3().normalize(getLookAtForward(new Vec3()));
        return out.setAxis(x, y, z);
    }

    public Mat4x4 lookAt(Vec3 eye, Vec3 target, Vec3 up)
    {
        return setLookAt(eye, target, up);
    }

    /** The view matrix of a camera at eye with the orientation of getLookAtRotation. */
    public Mat4x4 lookAt(Quat orientation, Vec3 eye)
    {
        Vec3 left = orientation.getAxisX(new Vec3());
        Vec3 up = orientation.getAxisY(new Vec3());
        Vec3 forward = orientation.getAxisZ(new Vec3());
        setIdentity();
        m[0] = -left.x;
        m[4] = -left.y;
        m[8] = -left.z;
        m[1] = up.x;
        m[5] = up.y;
        m[9] = up.z;
        m[2] = -forward.x;
        m[6] = -forward.y;
        m[10] = -forward.z;
        m[12] = left.dot(eye);
        m[13] = -up.dot(eye);
        m[14] = forward.dot(eye);
        return this;
    }

    /** Makes this projection clip at plane (world space) instead of its near plane (E. Lengyel). */
    public Mat4x4 obliqueClipPlane(Mat4x4 projection, Mat4x4 modelview, Plane plane)
    {
        set(projection);
        Mat4x4 inv = new Mat4x4().inverse(modelview);
        // A plane transforms by the inverse transpose: (M^-1)^T * p
        Vec3 n = plane.getNormal();
        float a = n.x, b = n.y, c = n.z, d = plane.getD();
        float cx = inv.m[0] * a + inv.m[1] * b + inv.m[2] * c + inv.m[3] * d;
        float cy = inv.m[4] * a + inv.m[5] * b + inv.m[6] * c + inv.m[7] * d;
        float cz = inv.m[8] * a + inv.m[9] * b + inv.m[10] * c + inv.m[11] * d;
        float cw = inv.m[12] * a + inv.m[13] * b + inv.m[14] * c + inv.m[15] * d;
        float qx = (Math.signum(cx) + m[8]) / m[0];
        float qy = (Math.signum(cy) + m[9]) / m[5];
        float qz = -1;
        float qw = (1 + m[10]) / m[14];
        float dot = cx * qx + cy * qy + cz * qz + cw * qw;
        if (dot == 0) return this;
        float s = 2 / dot;
        m[2] = cx * s;
        m[6] = cy * s;
        m[10] = cz * s + 1;
        m[14] = cw * s;
        return this;
    }

    @Override
    public Mat4x4 clone()
    {
        return new Mat4x4(this);
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Mat4x4 && java.util.Arrays.equals(m, ((Mat4x4) o).m);
    }

    @Override
    public int hashCode()
    {
        return java.util.Arrays.hashCode(m);
    }

    @Override
    public String toString()
    {
        return java.util.Arrays.toString(m);
    }
}
