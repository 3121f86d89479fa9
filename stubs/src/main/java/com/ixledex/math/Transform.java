// Stand-in for the engine's com.ixledex.math.Transform: position, rotation, scale and the
// rotation the scale is applied in (scaleRotate); each may be absent (null = identity). The matrix
// is T * R * SR * S * SR^-1.
package com.ixledex.math;

import com.ixledex.util.IData;

public class Transform implements IData<Transform>
{
    private Vec3 position;
    private Quat rotation;
    private Vec3 scale;
    private Quat scaleRotate;
    private boolean inverseAxis;

    public Transform()
    {
    }

    public Transform(Vec3 position, Quat rotation, Vec3 scale)
    {
        setPosition(position);
        setRotation(rotation);
        setScale(scale);
    }

    public Transform(Transform t)
    {
        set(t);
    }

    @Override
    public Transform set(Transform t)
    {
        setPosition(t.position);
        setRotation(t.rotation);
        setScale(t.scale);
        setScaleRotate(t.scaleRotate);
        inverseAxis = t.inverseAxis;
        return this;
    }

    public Transform setTransform(Transform t)
    {
        return set(t);
    }

    @Override
    public Transform copy()
    {
        return new Transform(this);
    }

    public Transform setIdentity()
    {
        position = null;
        rotation = null;
        scale = null;
        scaleRotate = null;
        inverseAxis = false;
        return this;
    }

    public boolean isIdentity()
    {
        return !hasPosition() && !hasRotation() && !hasScale() && !inverseAxis;
    }

    public boolean hasPosition()
    {
        return position != null && !position.isZeroVector();
    }

    public boolean hasRotation()
    {
        return rotation != null && !rotation.isIdentity();
    }

    public boolean hasScale()
    {
        return scale != null && !scale.isUnitVector();
    }

    public boolean hasScaleRotate()
    {
        return scaleRotate != null && !scaleRotate.isIdentity();
    }

    /** Copies the value; null removes the position. */
    public Transform setPosition(Vec3 v)
    {
        if (v == null) position = null;
        else if (position == null) position = new Vec3(v);
        else position.set(v);
        return this;
    }

    public Transform setPosition(float x, float y, float z)
    {
        return setPosition(new Vec3(x, y, z));
    }

    public Transform setRotation(Quat q)
    {
        if (q == null) rotation = null;
        else if (rotation == null) rotation = new Quat(q);
        else rotation.set(q);
        return this;
    }

    public Transform setScale(Vec3 v)
    {
        if (v == null) scale = null;
        else if (scale == null) scale = new Vec3(v);
        else scale.set(v);
        return this;
    }

    public Transform setScale(float s)
    {
        return setScale(new Vec3(s, s, s));
    }

    public Transform setScaleRotate(Quat q)
    {
        if (q == null) scaleRotate = null;
        else if (scaleRotate == null) scaleRotate = new Quat(q);
        else scaleRotate.set(q);
        return this;
    }

    /** The position into out (zero when absent). */
    public Vec3 getPosition(Vec3 out)
    {
        return position == null ? out.setZero() : out.set(position);
    }

    public Quat getRotation(Quat out)
    {
        return rotation == null ? out.setIdentity() : out.set(rotation);
    }

    public Vec3 getScale(Vec3 out)
    {
        return scale == null ? out.set(1, 1, 1) : out.set(scale);
    }

    public Quat getScaleRotate(Quat out)
    {
        return scaleRotate == null ? out.setIdentity() : out.set(scaleRotate);
    }

    /** The stored position itself, or null. */
    public Vec3 getPosition()
    {
        return position;
    }

    public Quat getRotation()
    {
        return rotation;
    }

    public Vec3 getScale()
    {
        return scale;
    }

    public Quat getScaleRotate()
    {
        return scaleRotate;
    }

    public boolean isInverseAxis()
    {
        return inverseAxis;
    }

    public Transform setInverseAxis(boolean inverseAxis)
    {
        this.inverseAxis = inverseAxis;
        return this;
    }

    public Mat4x4 getMatrix(Mat4x4 out)
    {
        out.setIdentity();
        if (hasScale())
        {
            if (hasScaleRotate())
            {
                Mat4x4 sr = new Mat4x4().setRotation(scaleRotate);
                Mat4x4 s = new Mat4x4().scaleLocal(scale);
                Mat4x4 srInv = new Mat4x4().setRotation(new Quat(scaleRotate).inverse());
                out.multiply(sr, s).multiply(srInv);
            }
            else
            {
                out.scaleLocal(scale);
            }
        }
        if (rotation != null) out.multiplyLeft(new Mat4x4().setRotation(rotation));
        if (position != null) out.translateWorld(position);
        return out;
    }

    public Mat4x4 getMatrix()
    {
        return getMatrix(new Mat4x4());
    }

    /** Takes position, rotation and scale from an affine matrix without shear. */
    public Transform set(Mat4x4 m)
    {
        Vec3 s = m.getScale(new Vec3());
        Quat q = m.getRotationAndScale(new Quat(), s);
        setIdentity();
        setPosition(m.getTranslationWorld(new Vec3()));
        setRotation(q);
        setScale(s);
        return this;
    }

    /** this = a * b: b applied first, then a. */
    public Transform multiply(Transform a, Transform b)
    {
        if (!a.hasScale() && !b.hasScale())
        {
            Quat ra = a.getRotation(new Quat());
            Vec3 p = ra.rotate(new Vec3(), b.getPosition(new Vec3())).add(a.getPosition(new Vec3()));
            Quat r = new Quat().multiply(ra, b.getRotation(new Quat()));
            setIdentity();
            setPosition(p);
            setRotation(r);
            return this;
        }
        return set(Mat4x4.multiply(new Mat4x4(), a.getMatrix(new Mat4x4()), b.getMatrix(new Mat4x4())));
    }

    /** this = m * t */
    public Transform multiply(Mat4x4 m, Transform t)
    {
        return set(Mat4x4.multiply(new Mat4x4(), m, t.getMatrix(new Mat4x4())));
    }

    /** this = a^-1 * b */
    public Transform inverseMultiply(Transform a, Transform b)
    {
        Mat4x4 inv = new Mat4x4().inverse(a.getMatrix(new Mat4x4()));
        return set(Mat4x4.multiply(new Mat4x4(), inv, b.getMatrix(new Mat4x4())));
    }

    /** this = a * b^-1 */
    public Transform multiplyInverse(Transform a, Transform b)
    {
        Mat4x4 inv = new Mat4x4().inverse(b.getMatrix(new Mat4x4()));
        return set(Mat4x4.multiply(new Mat4x4(), a.getMatrix(new Mat4x4()), inv));
    }

    public Transform inverse(Transform t)
    {
        return set(new Mat4x4().inverse(t.getMatrix(new Mat4x4())));
    }

    /**
     * Applies delta to a: positions add, rotations multiply (a's then delta's, so delta rotates in
     * a's local frame) and scales multiply by component.
     */
    public Transform add(Transform a, Transform delta)
    {
        Vec3 p = a.position == null && delta.position == null ? null : a.getPosition(new Vec3()).add(delta.getPosition(new Vec3()));
        Quat r = a.rotation == null && delta.rotation == null ? null : new Quat().multiply(a.getRotation(new Quat()), delta.getRotation(new Quat()));
        Vec3 s = a.scale == null && delta.scale == null ? null : a.getScale(new Vec3()).multiply(delta.getScale(new Vec3()));
        Quat sr = a.scaleRotate;
        boolean inv = a.inverseAxis;
        setPosition(p);
        setRotation(r);
        setScale(s);
        setScaleRotate(sr);
        inverseAxis = inv;
        return this;
    }

    /**
     * The delta (for add) that turns a target with the given unscaled matrix by angle radians about
     * localAxis (in the target's frame) through the pivot at target origin + toPivot (world).
     */
    public Transform setRotationAroundPivot(Mat4x4 targetMatrix, Vec3 toPivot, Vec3 localAxis, float angle)
    {
        Quat local = new Quat().setAxisAngle(localAxis, angle);
        Quat target = targetMatrix.getRotation(new Quat());
        Quat world = new Quat().multiply(target, new Quat().multiply(local, new Quat(target).inverse()));
        Vec3 offset = new Vec3(toPivot).subtract(world.rotate(new Vec3(), toPivot));
        setIdentity();
        setPosition(offset);
        setRotation(local);
        return this;
    }

    /** Moves, rotates and scales a point by this transform. */
    public Vec3 transform(Vec3 out, Vec3 in)
    {
        return getMatrix(new Mat4x4()).multiply(out, in);
    }

    @Override
    public Transform clone()
    {
        return new Transform(this);
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof Transform)) return false;
        Transform t = (Transform) o;
        return getPosition(new Vec3()).equals(t.getPosition(new Vec3())) && getRotation(new Quat()).equals(t.getRotation(new Quat()))
            && getScale(new Vec3()).equals(t.getScale(new Vec3())) && getScaleRotate(new Quat()).equals(t.getScaleRotate(new Quat()))
            && inverseAxis == t.inverseAxis;
    }

    @Override
    public int hashCode()
    {
        return getPosition(new Vec3()).hashCode() * 31 + getRotation(new Quat()).hashCode();
    }

    @Override
    public String toString()
    {
        return "Transform[position=" + position + ", rotation=" + rotation + ", scale=" + scale + "]";
    }
}
