// Stand-in for the engine's com.ixledex.renderer.BatchUtil: scratch values for filling batches (one per thread),
// with setters that fill them and hand them back.
package com.ixledex.renderer;

import com.ixledex.math.Color4;
import com.ixledex.math.Color4b;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;

public final class BatchUtil
{
    private static final ThreadLocal<BatchUtil> INSTANCE = ThreadLocal.withInitial(BatchUtil::new);

    public final Vec3 pos = new Vec3();
    public final Vec3 pos2 = new Vec3();
    public final Vec3 nrm = new Vec3();
    public final Vec2 uv = new Vec2();
    public final int[] face = new int[3];
    private final float[] uvArray = new float[2];
    private final float[] normalArray = new float[3];
    private final byte[] color = new byte[4];

    public static BatchUtil get()
    {
        return INSTANCE.get();
    }

    public Vec3 pos(float x, float y, float z)
    {
        return pos.set(x, y, z);
    }

    public Vec3 pos(Vec3 v)
    {
        return pos.set(v);
    }

    public float[] uv(float u, float v)
    {
        uvArray[0] = u;
        uvArray[1] = v;
        return uvArray;
    }

    public float[] n(Vec3 normal)
    {
        normalArray[0] = normal.x;
        normalArray[1] = normal.y;
        normalArray[2] = normal.z;
        return normalArray;
    }

    /** The colour as RGBA bytes. */
    public byte[] c(float r, float g, float b, float a)
    {
        color[0] = (byte) Math.round(r * 255);
        color[1] = (byte) Math.round(g * 255);
        color[2] = (byte) Math.round(b * 255);
        color[3] = (byte) Math.round(a * 255);
        return color;
    }

    /** A packed RGBA colour (red in the high byte) as bytes. */
    public byte[] c(int rgba)
    {
        color[0] = (byte) (rgba >>> 24);
        color[1] = (byte) (rgba >>> 16);
        color[2] = (byte) (rgba >>> 8);
        color[3] = (byte) rgba;
        return color;
    }

    public byte[] c(Color4 c)
    {
        return c(c.r, c.g, c.b, c.a);
    }

    public byte[] c(Color4b c)
    {
        color[0] = c.r;
        color[1] = c.g;
        color[2] = c.b;
        color[3] = c.a;
        return color;
    }
}
