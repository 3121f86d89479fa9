package ixledex.editor.ui.screen.model.collision;

import app.BoneUtils;
import app.ColliderShape;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Model;
import com.ixledex.physics.CollisionShape;
import com.ixledex.physics.ConvexDecomposition;
import com.ixledex.physics.PhysicWorld;

/// Holds a collision shape descriptor and its runtime physics representation.
/// Each entry owns a descriptor (stored data) and an optional physics shape
/// (live simulation object). A child index tracks shapes inside compound containers.
public final class CollisionEntry {

    /// The stored collision shape form.
    public final ColliderShape descriptor;

    /// The live physics representation, or `null` until
    /// [#createShape(PhysicWorld)] is called.
    private CollisionShape shape;

    /// Optional convex decomposition preprocessing data, or `null`.
    private ConvexDecomposition decomposition;

    /// Index within the compound child list (`-1` for standalone).
    private int childIndex;

    /// Creates a new collision entry with a fresh descriptor.
    ///
    /// @param type the shape type
    /// @param name the mesh name
    public CollisionEntry(ColliderShape.ShapeType type, String name) {
        this.descriptor = new ColliderShape(type, name);
        // This constructor marks the entry standalone, while the descriptor constructor leaves the
        // index at 0, the same as the first compound child, until a rebuild sets it.
        this.childIndex = -1;
    }

    /// Creates an entry from an existing descriptor.
    ///
    /// @param descriptor the collision shape descriptor
    public CollisionEntry(ColliderShape descriptor) {
        this.descriptor = descriptor;
    }

    /// Returns a human-readable label for this entry, including the child index
    /// if it belongs to a compound shape.
    ///
    /// @return the debug label
    @Override
    public final String toString() {
        String str = descriptor.getType().toString();
        // A compound child shows as "index|type", for example "2|box"; a standalone entry shows
        // only the type.
        if (childIndex >= 0)
            return childIndex + "|" + str;
        return str;
    }

    /// Returns the stored collision shape descriptor.
    ///
    /// @return the descriptor
    private ColliderShape getDescriptor() {
        return descriptor;
    }

    /// Returns the physics shape object, or `null` if not yet created.
    ///
    /// @return the runtime shape
    final CollisionShape getShape() {
        return shape;
    }

    /// Returns the optional convex decomposition preprocessing data.
    ///
    /// @return the decomposition data, or `null`
    final ConvexDecomposition getDecomposition() {
        return decomposition;
    }

    /// Stores convex decomposition preprocessing data.
    ///
    /// @param decomposition the preprocessing data
    final void setDecomposition(ConvexDecomposition decomposition) {
        this.decomposition = decomposition;
    }

    /// Returns the index of this entry within a compound shape's children,
    /// or `-1` for standalone shapes.
    ///
    /// @return the child index
    final int getChildIndex() {
        return childIndex;
    }

    /// Sets the child index within a compound shape.
    ///
    /// @param index the child index, or `-1` for standalone
    final void setChildIndex(int index) {
        this.childIndex = index;
    }

    /// Computes the local transform of this shape for simulation.
    ///
    /// @param out   the output transform
    /// @param model the model for skeletal transform lookup (may be `null`)
    public final void computeTransform(Transform out, Model model) {
        applyTransform(out, descriptor, model);
    }

    /// Applies a descriptor's transform parameters to a transform.
    ///
    /// First sets position and rotation from descriptor axes, then, if the
    /// descriptor names a mesh, composes with that bone's transform matrix.
    ///
    /// @param out   the output transform
    /// @param desc  the descriptor to read from
    /// @param model the model for skeletal lookup (may be `null`)
    public static void applyTransform(Transform out, ColliderShape desc, Model model) {
        // The result starts again from identity each time, so any contents of out are discarded.
        out.setIdentity();
        out.setPosition(desc.getCenter());
        Quat rotation = new Quat();
        desc.applyAxisOrientation(rotation);
        out.setRotation(rotation);

        // A null mesh name marks a root shape with no bone, which keeps only its own center and
        // axis orientation.
        if (desc.getMeshName() == null)
            return;

        if (desc.isInverted()) {
            // Prepend the bone's rotation to the shape's own rotation.
            Quat boneRotation = new Quat();
            BoneUtils.getBoneRotation(boneRotation, model, desc.getMeshName());
            // For inverted descriptors the rotation becomes bone × own, with the bone rotation
            // applied before the shape's own rotation.
            rotation.multiply(boneRotation, rotation);
            out.setRotation(rotation);
        }

        Mat4x4 m = new Mat4x4();
        BoneUtils.getBoneMatrix(m, model, desc.getMeshName());
        // The bone matrix is applied last, as m × out, which places the local shape in the bone's
        // space.
        out.multiply(m, out);
    }

    /// Creates the physics shape for this entry and returns it.
    ///
    /// @param physic the simulation world
    /// @return the newly created shape
    final CollisionShape createShape(PhysicWorld physic) {
        // Replaces the previous shape reference; the old shape is not destroyed here.
        shape = buildShape(descriptor, physic);
        return shape;
    }

    /// Builds a physics shape matching the descriptor's type and properties.
    ///
    /// @param desc  the descriptor to read from
    /// @param world the simulation world
    /// @return the created shape, or `null` for unsupported types
    public static CollisionShape buildShape(ColliderShape desc, PhysicWorld world) {
        CollisionShape shape = null;

        switch (desc.getType()) {
            case box:
                // Property values are cast unchecked, so a property of the wrong type throws a
                // ClassCastException.
                shape = world.createBoxCollisionShape((Vec3) desc.getProperty(ColliderShape.ShapeProperty.size));
                break;
            case sphere:
                shape = world.createSphereCollisionShape((Float) desc.getProperty(ColliderShape.ShapeProperty.radius));
                break;
            case cylinder: {
                float r = (Float) desc.getProperty(ColliderShape.ShapeProperty.radius);
                // The world call takes height first and radius second.
                shape = world.createCylinderCollisionShape((Float) desc.getProperty(ColliderShape.ShapeProperty.height), r);
                break;
            }
            case capsule: {
                float r = (Float) desc.getProperty(ColliderShape.ShapeProperty.radius);
                shape = world.createCapsuleCollisionShape((Float) desc.getProperty(ColliderShape.ShapeProperty.height), r);
                break;
            }
            case convexHull: {
                Vec3Array points = (Vec3Array) desc.getProperty(ColliderShape.ShapeProperty.points);
                // Convex hulls without points and meshes without geometry produce a null shape.
                if (points != null)
                    shape = world.createConvexHullCollisionShape(points);
                break;
            }
            case convexDecomposition:
                // Children are filled in from the decomposition on update.
                shape = world.createCompoundShape();
                break;
            case mesh:
                GeometryData geo = (GeometryData) desc.getProperty(ColliderShape.ShapeProperty.geometry);
                if (geo != null)
                    shape = world.createBvhTriangleCollisionShape(geo);
                break;
            default:
                break;
        }

        return shape;
    }

    /// Updates the existing physics shape to match the current descriptor
    /// properties rather than recreating it from scratch.
    ///
    /// @param world the simulation world
    final void updateShape(PhysicWorld world) {
        CollisionShape s = shape;
        if (s == null) return;

        // Only primitives and decompositions are updated in place. Convex hulls and meshes are
        // left unchanged and need a full rebuild to pick up new data.
        switch (descriptor.getType()) {
            case box:
                world.updateBoxCollisionShape(s, (Vec3) descriptor.getProperty(ColliderShape.ShapeProperty.size));
                break;
            case sphere:
                world.updateSphereCollisionShape(s, (Float) descriptor.getProperty(ColliderShape.ShapeProperty.radius));
                break;
            case cylinder: {
                float r = (Float) descriptor.getProperty(ColliderShape.ShapeProperty.radius);
                world.updateCylinderCollisionShape(s, (Float) descriptor.getProperty(ColliderShape.ShapeProperty.height), r);
                break;
            }
            case capsule: {
                float r = (Float) descriptor.getProperty(ColliderShape.ShapeProperty.radius);
                world.updateCapsuleCollisionShape(s, (Float) descriptor.getProperty(ColliderShape.ShapeProperty.height), r);
                break;
            }
            case convexDecomposition:
                // The decomposition may still be null at this point and is passed on as it is.
                world.updateChilds(s, decomposition);
                break;
            default:
                break;
        }
    }
}
