/*
 * Describes a collision shape of one of seven kinds, holding a center, an axis index, a lock flag
 * and a map of size, radius and height values. fitToModel fills the center and those values from a
 * volume of the owner model, or from the volume BoneUtils.getBoneVolume returns when a mesh name
 * is set; scaleBy later scales them in place. Only box, sphere, cylinder and capsule are handled
 * by these two methods, and the other kinds make them return false. Kind and mesh name can each be
 * set once, through the two-argument constructor.
 */
package app;

import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.Model;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Capsule;
import com.ixledex.visibility.Cylinder;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.Sphere;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

import java.util.HashMap;
import java.util.Map;

public final class ColliderShape
{
  public enum ShapeType
  {
    /**
     * Only the first four values get sizes from fitToModel and scaleBy; convexHull,
     * convexDecomposition and mesh fall to their default branches.
     */
    box       , sphere      , cylinder,
    capsule   , convexHull  , convexDecomposition,
    mesh,
  }

  public enum ShapeProperty
  {
    /**
     * Keys of the properties map. The shown code stores size as a Vec3 for boxes and radius and
     * height as Float, and reads them back with those casts.
     */
    size  , center, height        , radius,
    points, geometry, hacd, vhacd,
  }

  private ShapeType     shapeType;
  private String        meshName;
  /**
   * Final and changed in place; getCenter hands out this same instance, so a caller writing to it
   * moves the shape.
   */
  private final Vec3    center      = new Vec3();
  private boolean       inverted;
  /**
   * Index from 0 to 2, advanced by nextAxis and turned into a rotation by applyAxisOrientation.
   */
  private int           axis;
  /**
   * copy shares the value objects with the original. scaleBy clones the size vector before
   * multiplying, so scaling one shape leaves the other's box size unchanged.
   */
  private final HashMap<ShapeProperty,Object> properties  = new HashMap<>();
  private boolean       locked;

  public ColliderShape()
  {
  }
//############################################################################//

  public ColliderShape(ShapeType type, String meshName)
  {
    this();
    setShapeType(type);
    setMeshName(meshName);
  }

  public ColliderShape copy()
  {
    final ColliderShape copy;
    if((copy = new ColliderShape()) != null)
    {
      copy.shapeType = shapeType;
      copy.meshName  = meshName;
      copy.center.set(center);
      copy.inverted  = inverted;
      copy.axis      = axis;
      copy.properties.putAll(properties);
      copy.locked    = locked;
    }
    return(copy);
  }

//############################################################################//

  public ShapeType getType()
  {
    return(shapeType);
  }

  private void setShapeType(ShapeType shapeType)
  {
    // Write-once: after a non-null value, a second call throws IllegalStateException, while a null
    // value leaves the field open to a later set.
    if(this.shapeType != null) throw new IllegalStateException();
    this.shapeType = shapeType;
  }
  public String getMeshName()
  {
    return(meshName);
  }

  private void setMeshName(String meshName)
  {
    if(this.meshName != null) throw new IllegalStateException();
    this.meshName = meshName;
  }

  public Vec3 getCenter()
  {
    return(center);
  }

  private void setCenter(Vec3 center)
  {
    this.center.set(center);
  }

  public boolean isInverted()
  {
    return(inverted);
  }

  public void setInverted(boolean inverted)
  {
    this.inverted = inverted;
  }
  private int getAxis()
  {
    return(axis);
  }

  private void clearAxis()
  {
    axis = 0;
  }

  private Map<ShapeProperty,Object> getProperties()
  {
    return(properties);
  }

  private void unsupported()
  {
    throw new UnsupportedOperationException();
  }

  public void setLocked(boolean locked)
  {
    this.locked = locked;
  }
  public boolean isLocked()
  {
    return(locked);
  }
//############################################################################//

  public void nextAxis()
  {
    // Cycles 0, 1, 2, 0; from 2, (2 + 1) % 3 gives 0.
    axis = (axis + 1) % 3;
  }

  public void resetAxis()
  {
    axis = 0;
  }

  public void applyAxisOrientation(Quat xOrientation)
  {
    // 0 gives identity, 1 a quarter turn (π/2 radians) about X, and 2 a quarter turn about Z; any
    // other value also falls to identity.
    switch(axis)
    {
      default: xOrientation.setIdentity(); break;
      case 1: xOrientation.setAxisAngle(Vec3.AXIS_X, 1.5707964f); break;
      case 2: xOrientation.setAxisAngle(Vec3.AXIS_Z, 1.5707964f); break;
    }
  }

//############################################################################//

  public void setProperty(ShapeProperty property, Object value)
  {
    properties.put(property, value);
  }

  public Object getProperty(ShapeProperty property)
  {
    return(properties.get(property));
  }

//############################################################################//

  public boolean fitToModel(Model owner)
  {
    final IVolume<?> volume;
    final Transform ownerTransform;
    // A null owner leaves ownerTransform null; findVolume still produces a default volume, so
    // fitting also works without a model.
    ownerTransform = (owner == null) ? null : owner.getTransform();
    if(ownerTransform == null)
    {

    }
    else if(ownerTransform.hasScale())
    {

    }
    switch(shapeType)
    {
      case box:
      {
        final Box box;
        // Size and center are read into fresh vectors, so the size object stored in the map is not
        // shared with the volume.
        volume = findVolume(owner, VolumeType.BOX);
        box = Volumes.asBox(volume);
        final Vec3 center;
        final Vec3 size;
        center = new Vec3();
        box.getCenter(center);
        size   = new Vec3();
        box.getSize(size);
        properties.put(ShapeProperty.size, size);
        this.center.set(center);
        break;
      }
      case sphere:
      {
        final Sphere sphere;
        volume = findVolume(owner, VolumeType.SPHERE);
        sphere = Volumes.asSphere(volume);
        final Vec3 center;
        final float radius;
        center = new Vec3();
        sphere.getCenter(center);
                radius        = sphere.getRadius();
        // Autoboxed to Float, the type scaleBy casts back.
        properties.put(ShapeProperty.radius, radius);
        this.center.set(center);
        break;
      }
      case cylinder:
      {
        final Cylinder cylinder;
        volume = findVolume(owner, VolumeType.CYLINDER);
        cylinder =   Volumes.asCylinder(volume);
        final Vec3 center;
        final float radius, height;
        center = new Vec3();
        cylinder.getCenter(center);
                radius        = cylinder.getRadius();
                height        = cylinder.getHeight();
        properties.put(ShapeProperty.radius, radius);
        properties.put(ShapeProperty.height, height);
        this.center.set(center);
        break;
      }
      // Stores the same two values as the cylinder: radius and height.
      case capsule:
      {
        final Capsule capsule;
        volume = findVolume(owner, VolumeType.CAPSULE);
        capsule =   Volumes.asCapsule(volume);
        final Vec3 center;
        final float radius, height;
        center = new Vec3();
        capsule.getCenter(center);
                radius        = capsule.getRadius();
                height        = capsule.getHeight();
        properties.put(ShapeProperty.radius, radius);
        properties.put(ShapeProperty.height, height);
        this.center.set(center);
        break;
      }
      // Returns false without touching the center or the properties.
      default: return(false);
    }
    return(true);
  }

//############################################################################//

  private IVolume<?> findVolume(Model owner, VolumeType type)
  {
    // With a model and no mesh name, the model's own axis-aligned volume of the type is used;
    // every other case goes to lookupVolume.
    if(owner != null && meshName == null)
    {
      return(owner.getVolume(VolumeOptions.axisAligned(type)));
    }
    return(ColliderShape.lookupVolume(type, owner, meshName));
  }

  private static IVolume<?> lookupVolume
  (
    VolumeType type, Model owner, String meshName
  )
  {
    final IVolume<?> volumes;
    // A bone lookup needs a model. Without one, or when the lookup yields null, a new volume from
    // Volumes.createVolume with 1.0f is returned instead.
    volumes = (owner == null) ? null : BoneUtils.getBoneVolume
    (owner, meshName, type);
    return(volumes != null ? volumes : Volumes.createVolume(type, 1.0f));
  }

//############################################################################//

  public boolean scaleBy(Vec3 scale)
  {
    // Shapes tied to a mesh name are not scaled; the caller gets false and nothing changes.
    if(meshName != null) return(false);
    switch(shapeType)
    {
      case box:
      {
        // Requires a size set earlier, for example by fitToModel; a missing entry fails at clone.
        // Cloning leaves any vector shared with a copy untouched.
        final Vec3 size = ((Vec3) properties.get(ShapeProperty.size)).clone();
        size.multiply(scale);
        properties.put(ShapeProperty.size, size);
        center.multiply(scale);
        break;
      }
      case sphere:
      {
        final float radius = ((Float) properties.get(ShapeProperty.radius));
        final float max    ;
        // A sphere cannot stretch, so the radius takes the largest scaled value: radius 2 with
        // scale (1, 3, 0.5) gives 6.
        max = MathFunc.max(MathFunc.max(
        radius * scale.x, radius * scale.y), radius * scale.z);
        properties.put(ShapeProperty.radius, max);
        center.multiply(scale);
        break;
      }
      case cylinder:
      {
        final float radius = ((Float) properties.get(ShapeProperty.radius));
        final float max    ;
        // The radius uses only x and z, and the height only y: radius 1 and height 4 with scale
        // (2, 0.5, 3) give radius 3 and height 2.
        max = MathFunc.max(radius * scale.x, radius * scale.z);
        properties.put(ShapeProperty.radius, max);
        final float height = ((Float) properties.get(ShapeProperty.height));
        final float newH = height * scale.y;
        properties.put(ShapeProperty.height, newH);
        center.multiply(scale);
        break;
      }
      case capsule:
      {
        final float radius = ((Float) properties.get(ShapeProperty.radius));
        final float max    ;
        // Scaled exactly like the cylinder.
        max = MathFunc.max(radius * scale.x, radius * scale.z);
        properties.put(ShapeProperty.radius, max);
        final float height = ((Float) properties.get(ShapeProperty.height));
        final float newH = height * scale.y;
        properties.put(ShapeProperty.height, newH);
        center.multiply(scale);
        break;
      }
      default: return(false);
    }
    return(true);
  }

//############################################################################//

  @Override
  public Object clone() throws CloneNotSupportedException
  {
    // Returns copy() instead of calling Object.clone, so no Cloneable check applies and the center
    // vector is duplicated rather than shared.
    return(copy());
  }
//############################################################################//

}
