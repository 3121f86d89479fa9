package ixledex.editor.ui.screen.model.collision;

import app.ColliderShape;

import com.ixledex.math.Transform;
import com.ixledex.physics.CollisionShape;
import com.ixledex.physics.PhysicWorld;
import com.ixledex.physics.RigidBody;
import com.ixledex.util.Array;

/// A group of collision entries that share a rigid body.
///
/// Manages the lifecycle and state of a set of collision shapes — creating and rebuilding
/// their physics representation, syncing transforms, and toggling between all-at-once
/// (compound) and per-entry editing.
final class CollisionGroup {

    /// Reference to the parent panel for accessing shared UI state.
    ModelCollisionStudioPanel panel;

    /// Entries in this group.
    private final Array<CollisionEntry> entries = new Array<>();

    /// Mass value for dynamic entries.
    private float mass;

    /// Whether entries are locked and refitted to the model on each update.
    private boolean dynamic;

    /// The rigid body used to simulate the group's entries.
    private RigidBody rigidBody;

    /// Whether the group uses a single compound shape (all entries at once).
    private boolean compound;

    /// Set when the group needs its physics representation rebuilt.
    private boolean dirty;


    /// Creates a new group containing the given entries.
    ///
    /// @param initial the initial set of collision entries
    public CollisionGroup(Array<CollisionEntry> initial) {
        entries.set(initial);
        // A single entry starts standalone; two or more start in compound mode. An empty initial
        // array starts non-compound.
        compound = initial.size() > 1;
    }

    /// Returns the number of entries.
    ///
    /// @return the entry count
    public final int size() {
        return entries.size();
    }

    /// Adds an entry to the group.
    public final void add(CollisionEntry entry) {
        entries.add(entry);
        dirty = true;
    }

    /// Removes an entry from the group.
    public final void remove(CollisionEntry entry) {
        // Only a removal that actually happened marks the group dirty, so removing an absent entry
        // costs no rebuild.
        if (entries.remove(entry))
            dirty = true;
    }

    /// Finds an entry whose mesh name matches the given value.
    ///
    /// @param name the mesh name to search for
    /// @return the matching entry, or `null` if not found
    public final CollisionEntry findEntry(String name) {
        for (var entry : entries)
            if (name.equals(entry.descriptor.getMeshName()))
                return entry;
        return null;
    }

    /// Copies all entries from this group into the given array.
    ///
    /// @param out the destination array
    public final void copyEntriesTo(Array<CollisionEntry> out) {
        out.addAll(entries);
    }

    /// Returns the first entry in this group.
    ///
    /// @return the first entry
    public final CollisionEntry first() {
        // Throws when the group is empty; callers must check size first.
        return entries.get(0);
    }

    /// Returns whether this group uses a compound shape.
    ///
    /// @return `true` if compound mode is active
    public final boolean isCompound() {
        return compound;
    }

    /// Sets the compound mode and prunes the entries if it changed.
    ///
    /// @param value `true` to combine all entries into one shape
    /// @return `true` if the entries were changed
    public final boolean setCompound(boolean value) {
        boolean changed = false;
        if (compound != value) {
            compound = value;

            // Leaving compound mode keeps at most one entry: the first one with no mesh name. If
            // none has a null mesh name the group ends up empty.
            if (!value) {
                // Preserve the root entry, remove all others.
                CollisionEntry root = null;
                for (int i = 0; i < entries.size(); i++) {
                    CollisionEntry entry = entries.get(i);
                    if (entry.descriptor.getMeshName() == null) {
                        root = entry;
                        break;
                    }
                }

                int prevSize = entries.size();
                entries.clear();
                if (root != null)
                    entries.add(root);
                // Comparing sizes means a group that held only the root reports no change and
                // stays clean.
                changed = entries.size() != prevSize;
            } else if (panel.isSkinned()) {
                // Remove all entries when switching to skinned compound mode.
                changed = !entries.isEmpty();
                entries.clear();
            }
        }

        if (changed)
            dirty = true;

        return changed;
    }

    /// Returns the descriptors of all entries in this group.
    ///
    /// @return the descriptor array
    public final ColliderShape[] getDescriptors() {
        var result = new ColliderShape[entries.size()];
        for (int i = 0; i < entries.size(); i++) {
            var desc = entries.get(i).descriptor;
            // Reading descriptors also writes the dynamic flag into each one as its locked state,
            // so callers get descriptors consistent with the group mode.
            desc.setLocked(dynamic);
            result[i] = desc;
        }
        return result;
    }

    /// Sets whether the group represents a dynamic object.
    ///
    /// @param value `true` for dynamic behavior
    public final void setDynamic(boolean value) {
        dynamic = value;
    }

    /// Returns whether this group is dynamic.
    ///
    /// @return `true` if dynamic
    public final boolean isDynamic() {
        return dynamic;
    }

    /// Returns the mass value.
    ///
    /// @return the mass
    public final float getMass() {
        return mass;
    }

    /// Sets the mass value and updates the rigid body.
    ///
    /// @param value the new mass
    public final void setMass(float value) {
        // The exact comparison skips work when the same mass is set again. The live body is
        // updated in place, and the group is still marked dirty for the next rebuild.
        if (mass != value) {
            mass = value;
            dirty = true;
            RigidBody body = rigidBody;
            if (body != null)
                body.setMass(value);
        }
    }

    /// Marks the group as needing a rebuild.
    public final void markDirty() {
        dirty = true;
    }

    /// Returns whether the group is dirty and needs rebuilding.
    ///
    /// @return `true` if dirty
    public final boolean isDirty() {
        return dirty;
    }

    /// Creates a new rigid body for this group.
    ///
    /// @return the new rigid body
    public final RigidBody createRigidBody() {
        var physic = panel.preview.getPhysic();
        // Any previous body is destroyed first so the physics world never holds two bodies for the
        // same group.
        if (rigidBody != null)
            physic.destroyCollisionObject(rigidBody);
        // The body starts at identity with the current mass and no shape; rebuildShape supplies
        // the shape.
        rigidBody = physic.createRigidBody(null, new Transform(), mass);
        return rigidBody;
    }

    /// Rebuilds the collision shape from the current entries.
    public final void rebuildShape() {
        RigidBody rb = rigidBody;
        // Without a body there is nothing to attach a shape to, so nothing is built.
        if (rb == null) return;

        var physic = panel.preview.getPhysic();
        CollisionShape shape = null;

        switch (entries.size()) {
            case 0:
                break;
            case 1:
                CollisionEntry single = entries.get(0);
                // A lone entry is attached directly, so its child index is reset to -1 to mark it
                // standalone.
                single.setChildIndex(-1);
                shape = single.createShape(physic);
                break;
            default:
                shape = physic.createCompoundShape();
                for (CollisionEntry entry : entries) {
                    CollisionShape childShape = entry.createShape(physic);
                    // The index is read before the add, so it equals the slot the child lands in:
                    // with three entries they get 0, 1 and 2.
                    int index = shape.getNumChildShapes();
                    shape.addChildShape(new Transform(), childShape);
                    entry.setChildIndex(index);
                }
                break;
        }

        // With no entries the body gets a null shape, which makes syncTransforms and
        // updatePhysicsShapes return early.
        rb.setCollisionShape(shape);
        // Transforms are pushed right after the shape is attached, since new children were added
        // with identity transforms.
        syncTransforms();
    }

    /// Builds and returns a collision shape from the current entries.
    ///
    /// @return the new collision shape, or `null` if no entries
    private CollisionShape buildShape() {
        var physic = panel.preview.getPhysic();
        CollisionShape shape = null;

        switch (entries.size()) {
            case 0:
                break;
            case 1:
                CollisionEntry single = entries.get(0);
                single.setChildIndex(-1);
                shape = single.createShape(physic);
                break;
            default:
                shape = physic.createCompoundShape();
                for (CollisionEntry entry : entries) {
                    CollisionShape childShape = entry.createShape(physic);
                    int index = shape.getNumChildShapes();
                    shape.addChildShape(new Transform(), childShape);
                    entry.setChildIndex(index);
                }
                break;
        }

        return shape;
    }

    /// Updates the physics shapes of all entries from their descriptors.
    public final void updatePhysicsShapes() {
        var physic = panel.preview.getPhysic();
        RigidBody rb = rigidBody;
        // Shapes are only updated once a shape is attached, so updates before the first rebuild
        // are ignored.
        if (rb == null || rb.getCollisionShape() == null) return;
        boolean needsRefresh = false;
        for (var entry : entries) {
            entry.updateShape(physic);
            // Convex decomposition children are replaced in place, so the preview is refreshed
            // once after the loop if any entry has that type.
            needsRefresh |= entry.descriptor.getType() == ColliderShape.ShapeType.convexDecomposition;
        }
        if (needsRefresh) {
            panel.preview.refresh();
        }
    }

    /// Syncs all child transforms from the current shape descriptors.
    public final void syncTransforms() {
        var physic = panel.preview.getPhysic();
        RigidBody rb = rigidBody;
        // Needs both a body and an attached shape; the single-entry branch reads the entry's own
        // shape.
        if (rb == null || rb.getCollisionShape() == null) return;

        var transform = new Transform();
        var modelInstance = panel.preview.getModelInstance();
        var model = modelInstance == null ? null : modelInstance.getInternalModelIfLoaded();

        switch (entries.size()) {
            case 0:
                break;
            case 1:
                CollisionEntry single = entries.get(0);
                single.computeTransform(transform, model);
                single.getShape().setTransform(transform);
                break;
            default:
                CollisionShape compound = rb.getCollisionShape();
                for (CollisionEntry entry : entries) {
                    int index = entry.getChildIndex();
                    // Entries with a negative index were not placed in this compound and are
                    // skipped.
                    if (index < 0) continue;
                    // The child shape's own transform is reset to identity, so its placement comes
                    // only from the compound child transform and is not applied twice.
                    transform.setIdentity();
                    entry.getShape().setTransform(transform);
                    entry.computeTransform(transform, model);
                    physic.updateChildTransform(compound, index, transform);
                }
                break;
        }

        var worldTransform = new Transform();
        if (modelInstance != null)
            modelInstance.getTransform(worldTransform);
        // Without a model instance the body is placed at the world origin.
        rb.setTransform(worldTransform);
    }

    /// Returns the collision shape of the owned rigid body.
    ///
    /// @return the collision shape, or `null`
    final CollisionShape getCollisionShape() {
        RigidBody rb = rigidBody;
        if (rb == null) return null;
        return rb.getCollisionShape();
    }

    /// Returns the currently selected shape.
    ///
    /// @return the selected shape, or `null`
    private CollisionShape getSelectedShape() {
        var entry = panel.getSelectedShape();
        if (entry == null) return null;

        return entry.getShape();
    }

    /// Computes the world transform for the selected shape.
    ///
    /// @param out     the output transform
    /// @param applyGlobal whether to include the model's world transform
    /// @return the computed transform
    final Transform computeTransform(Transform out, boolean applyGlobal) {
        RigidBody rb = rigidBody;
        if (rb == null) {
            out.setIdentity();
            return out;
        }

        var modelInstance = panel.preview.getModelInstance();
        var model = modelInstance == null ? null : modelInstance.getInternalModelIfLoaded();

        // Starting from identity gives a transform local to the model; otherwise the model's world
        // transform is the base and the local part is composed onto it.
        if (modelInstance == null || !applyGlobal) {
            out.setIdentity();
        } else {
            modelInstance.getTransform(out);
        }

        var entry = panel.getSelectedShape();
        if (entry != null) {
            var localTransform = new Transform();
            int childIndex = entry.getChildIndex();
            // For a compound child the stored child transform is read, but computeTransform then
            // overwrites it, since applyTransform starts from identity.
            if (childIndex >= 0) {
                CollisionShape compound = rb.getCollisionShape();
                compound.getChildTransform(childIndex, localTransform);
            }
            entry.computeTransform(localTransform, model);
            // Composes the model transform with the local one: out = out × local.
            out.multiply(out, localTransform);
        }

        return out;
    }

    /// Syncs the physics world state with the model instance.
    ///
    /// @return `true` if any entry was updated
    public final boolean syncFromWorld() {
        var physic = panel.preview.getPhysic();
        RigidBody rb = rigidBody;
        var modelInstance = panel.preview.getModelInstance();
        if (rb == null || modelInstance == null || physic == null) return false;

        boolean updated = false;

        // Dynamic groups lock each descriptor and refit it to the loaded model; only shapes whose
        // fit changed are updated in the physics world.
        if (dynamic) {
            var model = modelInstance.getInternalModelIfLoaded();
            if (model != null) {
                for (var entry : entries) {
                    entry.descriptor.setLocked(true);
                    if (entry.descriptor.fitToModel(model)) {
                        entry.updateShape(physic);
                        updated = true;
                    }
                }
            }

            panel.applyTransform();
            syncTransforms();
        } else if (mass > 0) {
            var transform = new Transform();
            // While values are being edited the model drives the body and the body's motion is
            // stopped; otherwise the simulated body drives the model.
            if (!panel.isEditingValues()) {
                rb.getTransform(transform);
                modelInstance.setTransform(transform);
            } else {
                modelInstance.getTransform(transform);
                rb.setTransformAndStop(transform);
            }
        }

        return updated;
    }
}
