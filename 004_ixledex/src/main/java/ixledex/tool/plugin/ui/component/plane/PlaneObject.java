package ixledex.tool.plugin.ui.component.plane;

import app.TransformAction;

import com.ixledex.math.ITransformable;
import com.ixledex.math.Plane;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;

/**
 * Objekt roviny - reprezentuje rovinu v danem Transformu.
 */
public final class PlaneObject implements ITransformable {

	private final Transform	transform	= new Transform();
	private boolean		inverseSide;
	private final Plane	plane		= new Plane();

	{
		updatePlane();
	}

	@Override
	public final Transform getTransform(Transform result) {
		result.set(transform);
		return result;
	}

	@Override
	public final void setTransform(Transform transform) {
		this.transform.set(transform);
		// Scale is stripped so the plane is defined only by rotation and position.
		this.transform.setScale(null);	//scale neni povolen
		updatePlane();
	}

	public final void setInverseSide(boolean inverseSide) {
		this.inverseSide = inverseSide;
		updatePlane();
	}

	private boolean isInverseSide() {
		return inverseSide;
	}

	/**
	 * Vyrovna rovinu podle dane osy.
	 * @param axis osa, podle ktere se rovina vyrovna
	 * @return akce zmeny transformace, nebo null, pokud se rovina nezmenila
	 */
	public final TransformAction alignToAxis(Vec3 axis) {
		final Quat rotation = new Quat();
		// The plane normal is the rotated X axis, so aligning to X needs the identity rotation;
		// the cross product with X itself would be zero.
		if (!Vec3.AXIS_X.equals(axis)) {
			final Vec3 cross = new Vec3().cross(Vec3.AXIS_X, axis);	//osa otaceni
			final float angle = Vec3.AXIS_X.angleOriented(axis, cross);	//rotacni uhel
			rotation.setAxisAngle(cross, angle);
		}
		// kontrola, zda se rotace zmenila:
		if (transform.getRotation(new Quat()).equals(rotation)) {
			return null;
		}
		// Two clones are kept so the returned action holds independent before and after states for
		// undo.
		final Transform oldTransform = transform.clone();
		final Transform newTransform = transform.clone();
		newTransform.setRotation(rotation);
		// zmena transformace:
		setTransform(newTransform);
		return new TransformAction(this, oldTransform, newTransform);
	}

	private void updatePlane() {
		final Vec3 normal = new Vec3();
		transform.getRotation(new Quat()).rotate(normal, Vec3.AXIS_X);
		final Vec3 position = new Vec3();
		transform.getPosition(position);
		plane.setFromNormal(normal, position);
		// Inversion is applied after every rebuild, since setFromNormal resets the side.
		if (inverseSide) {
			plane.inverseSide();
		}
	}

	public final Plane getPlane() {
		return plane;
	}

}
