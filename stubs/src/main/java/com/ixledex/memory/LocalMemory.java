// Stand-in for the engine's com.ixledex.memory.LocalMemory: scratch objects, one set per thread.
package com.ixledex.memory;

import com.ixledex.math.Line;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Plane;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.visibility.Frustum;

public final class LocalMemory
{
    private static final ThreadLocal<LocalMemory> LOCAL = ThreadLocal.withInitial(LocalMemory::new);

    public final Vec2 vec2_1 = new Vec2();
    public final Vec2 vec2_2 = new Vec2();
    public final Vec3 vec_1 = new Vec3();
    public final Vec3 vec_2 = new Vec3();
    public final Vec3 vec_3 = new Vec3();
    public final Vec3 vec_4 = new Vec3();
    public final Quat q_1 = new Quat();
    public final Quat q_2 = new Quat();
    public final Mat4x4 mtx_1 = new Mat4x4();
    public final Mat4x4 mtx_2 = new Mat4x4();
    public final Transform t_1 = new Transform();
    public final Transform t_2 = new Transform();
    public final Plane plane = new Plane();
    public final Line line = new Line();
    public final Frustum frustum = new Frustum();

    private LocalMemory()
    {
    }

    public static LocalMemory get()
    {
        return LOCAL.get();
    }
}
