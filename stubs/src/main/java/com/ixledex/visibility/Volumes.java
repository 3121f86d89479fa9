// Stand-in for the engine's com.ixledex.visibility.Volumes: volume arithmetic (conversions to a bounding box,
// union, unit volumes) and, as an instance, the union of the volumes of several boundables.
package com.ixledex.visibility;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;

import java.util.Arrays;
import java.util.List;

public class Volumes implements IBoundable
{
    private final List<? extends IBoundable> items;

    /** The volumes of the instances' models (those loaded); a null array stands for no instance. */
    public Volumes(ModelInstance[] instances)
    {
        this(instances == null ? List.of() : Arrays.stream(instances).map(Volumes::boundable).toList());
    }

    public Volumes(List<? extends IBoundable> items)
    {
        this.items = items;
    }

    private static IBoundable boundable(ModelInstance instance)
    {
        return options ->
        {
            Model model = instance == null ? null : instance.getModelIfLoaded();
            return model == null ? null : model.getVolume(options);
        };
    }

    @Override
    public IVolume<?> getVolume(int options)
    {
        return getVolume(options, items);
    }

    /** The union of the items' volumes (a box), or null when none has one. */
    public static IVolume<?> getVolume(int options, List<? extends IBoundable> items)
    {
        IVolume<?> result = null;
        for (IBoundable item : items)
            if (item != null) result = concatenate(result, item.getVolume(options));
        return result;
    }

    /** The bounding box of the union of two volumes; either may be null. */
    public static IVolume<?> concatenate(IVolume<?> a, IVolume<?> b)
    {
        if (a == null) return b;
        if (b == null) return a;
        Box box = convertToBox(new Box(), a);
        return box.add(convertToBox(new Box(), b));
    }

    /** As concatenate(a, b), with b first placed by the matrix. */
    public static IVolume<?> concatenate(IVolume<?> a, IVolume<?> b, Mat4x4 matrix)
    {
        return concatenate(a, b == null ? null : new OrientedVolume(b, matrix));
    }

    /** A volume of the type whose size (box edge, sphere diameter, cylinder and capsule height and diameter) is given, centred on 0. */
    public static IVolume<?> createVolume(VolumeType type, float size)
    {
        float h = size / 2;
        switch (type)
        {
            case SPHERE:
                return new Sphere(new Vec3(), h);
            case CYLINDER:
                return new Cylinder(new Vec3(), h, size);
            case CAPSULE:
                return new Capsule(new Vec3(), h, 0);
            default:
                return new Box(new Vec3(-h, -h, -h), new Vec3(h, h, h));
        }
    }

    /** The volume itself if it is a box, else its bounding box; null for null. */
    public static Box asBox(IVolume<?> volume)
    {
        if (volume == null || volume instanceof Box) return (Box) volume;
        return convertToBox(new Box(), volume);
    }

    /** The volume itself if it is a sphere, else the sphere around its bounding box. */
    public static Sphere asSphere(IVolume<?> volume)
    {
        if (volume == null || volume instanceof Sphere) return (Sphere) volume;
        Box box = asBox(volume);
        Vec3 size = box.getSize(new Vec3());
        float radius = (float) Math.sqrt(size.x * size.x + size.y * size.y + size.z * size.z) / 2;
        return new Sphere(box.getCenter(new Vec3()), radius);
    }

    /** The volume itself if it is a cylinder, else the Y-axis cylinder around its bounding box. */
    public static Cylinder asCylinder(IVolume<?> volume)
    {
        if (volume == null || volume instanceof Cylinder) return (Cylinder) volume;
        Box box = asBox(volume);
        Vec3 size = box.getSize(new Vec3());
        return new Cylinder(box.getCenter(new Vec3()), (float) Math.sqrt(size.x * size.x + size.z * size.z) / 2, size.y);
    }

    /** The volume itself if it is a capsule, else the Y-axis capsule around its bounding box. */
    public static Capsule asCapsule(IVolume<?> volume)
    {
        if (volume == null || volume instanceof Capsule) return (Capsule) volume;
        Box box = asBox(volume);
        Vec3 size = box.getSize(new Vec3());
        float radius = (float) Math.sqrt(size.x * size.x + size.z * size.z) / 2;
        return new Capsule(box.getCenter(new Vec3()), radius, Math.max(0, size.y - 2 * radius));
    }

    /** Writes the bounding box of the volume into dest and returns dest. */
    public static Box convertToBox(Box dest, IVolume<?> volume)
    {
        if (volume instanceof Box)
            return dest.set((Box) volume);
        if (volume instanceof Sphere)
        {
            Sphere s = (Sphere) volume;
            return around(dest, s.getCenter(new Vec3()), s.getRadius(), s.getRadius());
        }
        if (volume instanceof Cylinder)
        {
            Cylinder c = (Cylinder) volume;
            return around(dest, c.getCenter(new Vec3()), c.getRadius(), c.getHeight() / 2);
        }
        if (volume instanceof Capsule)
        {
            Capsule c = (Capsule) volume;
            return around(dest, c.getCenter(new Vec3()), c.getRadius(), c.getHeight() / 2 + c.getRadius());
        }
        if (volume instanceof OrientedVolume)
        {
            OrientedVolume o = (OrientedVolume) volume;
            Box local = convertToBox(new Box(), o.getLocalVolume());
            dest.setEmpty();
            if (local.isEmpty()) return dest;
            Vec3 lo = local.getMin(), hi = local.getMax(), p = new Vec3();
            for (int i = 0; i < 8; i++)
            {
                p.set((i & 1) == 0 ? lo.x : hi.x, (i & 2) == 0 ? lo.y : hi.y, (i & 4) == 0 ? lo.z : hi.z);
                o.getMatrix().multiply(p, p);
                dest.add(p.x, p.y, p.z);
            }
            return dest;
        }
        return dest.setEmpty();
    }

    private static Box around(Box dest, Vec3 center, float horizontal, float vertical)
    {
        return dest.set(new Vec3(center.x - horizontal, center.y - vertical, center.z - horizontal),
                new Vec3(center.x + horizontal, center.y + vertical, center.z + horizontal));
    }
}
