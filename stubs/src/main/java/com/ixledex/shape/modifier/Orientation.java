// Stand-in for the engine's com.ixledex.shape.modifier.Orientation: rotations turning a shape's main axis (Y)
// onto another axis.
package com.ixledex.shape.modifier;

import com.ixledex.math.Quat;
import com.ixledex.math.Vec3;

public final class Orientation
{
    public static final Quat AXIS_Y = new Quat();
    public static final Quat AXIS_X = new Quat().setAxisAngle(Vec3.AXIS_Z, (float) (-Math.PI / 2));
    public static final Quat AXIS_Z = new Quat().setAxisAngle(Vec3.AXIS_X, (float) (Math.PI / 2));
    public static final Quat AXIS_MINUS_Z = new Quat().setAxisAngle(Vec3.AXIS_X, (float) (-Math.PI / 2));

    private Orientation()
    {
    }
}
