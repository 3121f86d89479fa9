package ixledex.tool.plugin.ui.component.transform;

import com.ixledex.math.ITransformable;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

/**
 * Wraps a single {@link ITransformable}.
 * This allows us to adjust the transform model by more comfortable methods, like {@link #translate(Vec3)} or
 * {@link #rotate(Quat, boolean)}. If the {@link ITransformable} also implements {@link IBoundable} this class
 * also allows computing {@link #getBoundingBox(boolean)}.
 */
public final class TransformTarget {

	//--------------------------------------------------------------------------
	// Fields
	//--------------------------------------------------------------------------

	private final ITransformable target;

	//--------------------------------------------------------------------------
	// Operations
	//--------------------------------------------------------------------------

	public final Transform getTransform() {
		return readTransform(new Transform());
	}

	public final Transform readTransform(Transform rv) {
		target.getTransform(rv);
		return rv;
	}

	public final void setTransform(Transform transform) {
		target.setTransform(transform);
	}

	public final Vec3 getPosition() {
		return getTransform().getPosition(new Vec3());
	}

	public final Transform setPosition(Vec3 position) {
		Transform rv = getTransform();
		rv.setPosition(position);
		setTransform(rv);
		return rv;
	}

	public final Transform translate(Vec3 offset) {
		// Reads and writes the full transform, keeping rotation and scale.
		return setPosition(new Vec3().add(getPosition(), offset));
	}

	private Quat getRotation() {
		return getTransform().getRotation(new Quat());
	}

	private Transform setRotation(Quat rotation) {
		Transform rv = getTransform();
		rv.setRotation(rotation);
		setTransform(rv);
		return rv;
	}

	/** @param worldFrame {@code true} to transform in world coordinates, {@code false} the transform in local coordinates */
	public final Transform rotate(Quat offset, boolean worldFrame) {
		Transform rv = getTransform();
		Quat rot = rv.getRotation(new Quat());
		if (worldFrame) {
			// multiplying in front rotates in the world frame
			rot.multiply(offset, rot);
		} else {
			// multiplying after rotates in the local frame
			rot.multiply(rot, offset);
		}
		rv.setRotation(rot);
		setTransform(rv);
		return rv;
	}

	private Vec3 getScale() {
		return getTransform().getScale(new Vec3());
	}

	private Transform setScale(Vec3 scale) {
		Transform rv = getTransform();
		rv.setScale(scale);
		setTransform(rv);
		return rv;
	}

	/** Scale the target in world axes around its position. */
	public final Transform scaleWorld(Vec3 scale) {
		// remove translation
		Transform worldTm = getTransform();
		Vec3 position = new Vec3();

		Transform cache = new Transform();
		cache.setTransform(worldTm);
		cache.getPosition(position);
		// The position is cleared so scaling happens about the model's own position, then put
		// back.
		cache.setPosition(null);
		// scale vector
		Transform scaleTm = new Transform();
		scaleTm.setScale(scale);
		// add translation
		scaleTm.setPosition(position);
		Transform global = scaleTm;
		// reposition in scene
		scaleTm.multiply(scaleTm, cache);
		// store
		target.setTransform(global);
		return global;
	}

	/** Scale the target in its local axes. */
	public final Transform scaleLocal(Vec3 scale) {
		Transform worldTm = getTransform();

		Transform scaleTm = new Transform();
		scaleTm.setScale(scale);
		Transform global = scaleTm;

		// The scale is applied on the right, so it acts along the model's local axes.
		scaleTm.multiply(worldTm, scaleTm);
		target.setTransform(global);
		return global;
	}

	//--------------------------------------------------------------------------
	// The names 004's manipulator component, gizmo and panels call
	//--------------------------------------------------------------------------

	/** Same as scaleLocal. */
	public final Transform applyLocalScale(Vec3 scale) {
		return scaleLocal(scale);
	}

	/** Same as scaleWorld. */
	public final Transform applyWorldScale(Vec3 scale) {
		return scaleWorld(scale);
	}

	/** Same as getBoundingBox. */
	public final Box getBounds(boolean accurate) {
		return getBoundingBox(accurate);
	}

	//--------------------------------------------------------------------------
	// Bound Methods
	//--------------------------------------------------------------------------

	/**
	 * Gets the axis aligned bounding box of the transformable.
	 *
	 * @param accurate {@code true} to request the volume with the additional option flag
	 * @return {@code null} if the model does not implement {@link IBoundable}
	 */
	public final Box getBoundingBox(boolean accurate) {
		if (target instanceof IBoundable) {
			int vol = VolumeOptions.axisAlignedVisible(VolumeType.BOX);
			if (accurate) {
				// Extra option bit that the accurate flag adds to the volume request.
				vol |= 0x10000000;
			}
			return Volumes.asBox(((IBoundable)target).getVolume(vol));
		}
		return null;
	}

	//--------------------------------------------------------------------------
	// Accessors
	//--------------------------------------------------------------------------

	public final ITransformable getTarget() {
		return target;
	}

	//--------------------------------------------------------------------------
	// Constructors
	//--------------------------------------------------------------------------

	public TransformTarget(ITransformable target) {
		this.target = target;
	}
}
