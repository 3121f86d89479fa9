// Stand-in for the engine's com.ixledex.memory.MemoryStack: per-thread pools of scratch maths
// objects; use gives one (reset to zero/identity), free hands it back.
package com.ixledex.memory;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import java.util.ArrayDeque;

public final class MemoryStack
{
    private static final class Pools
    {
        final ArrayDeque<Vec2> vec2 = new ArrayDeque<>();
        final ArrayDeque<Vec3> vec3 = new ArrayDeque<>();
        final ArrayDeque<Quat> quat = new ArrayDeque<>();
        final ArrayDeque<Mat4x4> mat = new ArrayDeque<>();
        final ArrayDeque<Transform> transform = new ArrayDeque<>();
    }

    private static final ThreadLocal<Pools> POOLS = ThreadLocal.withInitial(Pools::new);

    private MemoryStack()
    {
    }

    public static Vec2 useVec2()
    {
        Vec2 v = POOLS.get().vec2.poll();
        return v == null ? new Vec2() : v.setZero();
    }

    public static void freeVec2(Vec2 v)
    {
        POOLS.get().vec2.push(v);
    }

    public static Vec3 useVec3()
    {
        Vec3 v = POOLS.get().vec3.poll();
        return v == null ? new Vec3() : v.setZero();
    }

    public static void freeVec3(Vec3 v)
    {
        POOLS.get().vec3.push(v);
    }

    public static Quat useQuat()
    {
        Quat q = POOLS.get().quat.poll();
        return q == null ? new Quat() : q.setIdentity();
    }

    public static void freeQuat(Quat q)
    {
        POOLS.get().quat.push(q);
    }

    public static Mat4x4 useMat()
    {
        Mat4x4 m = POOLS.get().mat.poll();
        return m == null ? new Mat4x4() : m.setIdentity();
    }

    public static void freeMat(Mat4x4 m)
    {
        POOLS.get().mat.push(m);
    }

    public static Transform useTransform()
    {
        Transform t = POOLS.get().transform.poll();
        return t == null ? new Transform() : t.setIdentity();
    }

    public static void freeTransform(Transform t)
    {
        POOLS.get().transform.push(t);
    }
}
