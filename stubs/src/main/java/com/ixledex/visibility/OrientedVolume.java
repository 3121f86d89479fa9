// Stand-in for the engine's com.ixledex.visibility.OrientedVolume: a volume in local space with the matrix that
// places it in the world (taken when the oriented volume is made).
package com.ixledex.visibility;

import com.ixledex.gamekit.GameObject;
import com.ixledex.math.ITransformable;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;

public class OrientedVolume implements IVolume<OrientedVolume>
{
    private final IVolume<?> volume;
    private final Mat4x4 matrix;

    public OrientedVolume(IVolume<?> volume, Mat4x4 matrix)
    {
        this.volume = volume;
        this.matrix = new Mat4x4(matrix);
    }

    /** Null when the volume is null. */
    public static OrientedVolume of(IVolume<?> volume, Mat4x4 matrix)
    {
        return volume == null ? null : new OrientedVolume(volume, matrix);
    }

    public static OrientedVolume of(IVolume<?> volume, Transform transform)
    {
        return of(volume, transform.getMatrix(new Mat4x4()));
    }

    public static OrientedVolume of(IVolume<?> volume, ITransformable transformable)
    {
        return of(volume, transformable.getTransform(new Transform()));
    }

    public static OrientedVolume of(IVolume<?> volume, GameObject gameObject)
    {
        return of(volume, gameObject.getWorldMatrix(new Mat4x4()));
    }

    public IVolume<?> getLocalVolume()
    {
        return volume;
    }

    public Mat4x4 getMatrix()
    {
        return matrix;
    }

    @Override
    public VolumeType getType()
    {
        return volume.getType();
    }

    @Override
    public float getVolume()
    {
        return volume.getVolume();
    }
}
