package ixledex.tool.plugin.ui.component.transform;

import app.CameraPicking;
import app.TransformAction;

import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.KeyListener;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseListener;
import com.ixledex.io.event.MouseMotionListener;
import com.ixledex.io.log.Check;
import com.ixledex.math.Line;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Plane;
import com.ixledex.math.Point;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;

/**
 * The {@code InputHandler} handles keyboard and mouse input for the transform manipulator.
 * <ul>
 *   <li>T / R / S -> switch to translate / rotate / scale mode, or activate the mode's main handle</li>
 *   <li>X / Y / Z -> activate the handle of the given axis</li>
 *   <li>left-button drag -> apply the active handle</li>
 * </ul>
 *
 * Transformation:
 * <ul>
 *   <li>ctrl -> snap to coarse steps</li>
 *   <li>shift -> snap to fine steps</li>
 * </ul>
 */
public final class InputHandler implements KeyListener, MouseListener, MouseMotionListener {

	//--------------------------------------------------------------------------
	// Fields
	//--------------------------------------------------------------------------

	private final TransformGizmo context;

	/** Active manipulator handle. */
	private ManipulatorHandle handle;

	/** Transform of the target when the transformation started. */
	private Transform startTransform;

	/**
	 * Center the handle math works around; computed from the handle when a drag begins and cleared
	 * by reset.
	 */
	private Vec3 pivot;

	/** The start and current mouse window coordinates, possibly {@code null} if no drag is in progress. */
	private Point dragStart, dragCurrent;

	/** The start and current hit in world coordinates, possibly {@code null}. */
	private Vec3 startHit, currentHit;

	/**
	 * Modifier state of the latest drag event: snapPrecision is shift and wins over snapEnabled,
	 * which is ctrl.
	 */
	private boolean snapEnabled, snapPrecision;

	//--------------------------------------------------------------------------
	// Operations
	//--------------------------------------------------------------------------

	@Override
	public final boolean keyPressed(KeyEvent event) {
		ManipulatorComponent component = context.getComponent();
		if (!component.isRenderingAndEnabled()) {
			return false;
		}
		// shortcuts only apply without modifiers
		if (event.isControlDown() || event.isShiftDown()) {
			return false;
		}
		// Key codes are compared as raw values; the first press of T, R or S only switches the
		// mode and cancels any drag, a second press in that mode activates its main handle.
		switch (event.getKeyCode()) {
			case 84: // T
				if (component.getManipulatorMode() != ManipulatorMode.TRANSLATE) {
					cancelDrag();
					component.setManipulatorMode(ManipulatorMode.TRANSLATE);
					return true;
				}
				return activateHandle(ManipulatorHandle.TRANSLATE);
			case 82: // R
				if (component.getManipulatorMode() != ManipulatorMode.ROTATE) {
					cancelDrag();
					component.setManipulatorMode(ManipulatorMode.ROTATE);
					return true;
				}
				return activateHandle(ManipulatorHandle.ROTATE_X);
			case 83: // S
				if (component.getManipulatorMode() != ManipulatorMode.SCALE) {
					cancelDrag();
					component.setManipulatorMode(ManipulatorMode.SCALE);
					return true;
				}
				return activateHandle(ManipulatorHandle.SCALE);
			case 88: // X
				// During a drag the axis keys keep the kind of the active handle; otherwise the
				// component's mode picks it, and NONE handles nothing.
				if (isActive()) {
					if (handle.isTranslate()) {
						return activateHandle(ManipulatorHandle.TRANSLATE_X);
					} else if (handle.isRotate()) {
						return activateHandle(ManipulatorHandle.ROTATE_X);
					} else if (handle.isScale()) {
						return activateHandle(ManipulatorHandle.SCALE_X);
					}
					return false;
				}
				switch (component.getManipulatorMode()) {
					case TRANSLATE: return activateHandle(ManipulatorHandle.TRANSLATE_X);
					case ROTATE: return activateHandle(ManipulatorHandle.ROTATE_X);
					case SCALE: return activateHandle(ManipulatorHandle.SCALE_X);
				}
				return false;
			case 89: // Y
				if (isActive()) {
					if (handle.isTranslate()) {
						return activateHandle(ManipulatorHandle.TRANSLATE_Y);
					} else if (handle.isRotate()) {
						return activateHandle(ManipulatorHandle.ROTATE_Y);
					} else if (handle.isScale()) {
						return activateHandle(ManipulatorHandle.SCALE_Y);
					}
					return false;
				}
				switch (component.getManipulatorMode()) {
					case TRANSLATE: return activateHandle(ManipulatorHandle.TRANSLATE_Y);
					case ROTATE: return activateHandle(ManipulatorHandle.ROTATE_Y);
					case SCALE: return activateHandle(ManipulatorHandle.SCALE_Y);
				}
				return false;
			case 90: // Z
				if (isActive()) {
					if (handle.isTranslate()) {
						return activateHandle(ManipulatorHandle.TRANSLATE_Z);
					} else if (handle.isRotate()) {
						return activateHandle(ManipulatorHandle.ROTATE_Z);
					} else if (handle.isScale()) {
						return activateHandle(ManipulatorHandle.SCALE_Z);
					}
					return false;
				}
				switch (component.getManipulatorMode()) {
					case TRANSLATE: return activateHandle(ManipulatorHandle.TRANSLATE_Z);
					case ROTATE: return activateHandle(ManipulatorHandle.ROTATE_Z);
					case SCALE: return activateHandle(ManipulatorHandle.SCALE_Z);
				}
				return false;
			default: return false;
		}
	}


	@Override
	public final boolean mouseDragged(MouseEvent event) {
		// Only button 1 moves the active handle; other buttons leave the drag untouched.
		if (!isActive() || event.getButton() != 1) {
			return false;
		}
		// update active drag/transform
		onDrag(new Point(event.getX(), event.getY()), event.isControlDown(), event.isShiftDown());
		return true;
	}

	@Override
	public final boolean mouseReleased(MouseEvent event) {
		if (!isActive() || event.getButton() != 1) {
			return false;
		}
		// update active drag/transform
		onDrag(new Point(event.getX(), event.getY()), event.isControlDown(), event.isShiftDown());
		// store transformation and reset active drag/transform
		commitTransform();
		return true;
	}

	//--------------------------------------------------------------------------
	// Drag Methods
	//--------------------------------------------------------------------------

	public final boolean isActive() {
		// A handle set only by hovering is not active until beginDrag has stored the start
		// transform.
		return handle != null && startTransform != null;
	}

	public final boolean isHandleActive(ManipulatorHandle handle) {
		return isActive() && this.handle == handle;
	}

	public final boolean hasHandle(ManipulatorHandle handle) {
		return this.handle == handle;
	}

	/** Sets the new {@code handle}. */
	public final void setHandle(ManipulatorHandle handle) {
		this.handle = handle;
	}

	/** Starts a drag operation with the given handle, or ends it if {@code handle} is {@code null}. */
	public final void beginDrag(ManipulatorHandle handle) {
		// With null this also clears the start transform and calls the gizmo's cancel, which is how
		// commit and cancel finish.
		this.handle = handle;
		if (this.handle == null) {
			reset();
			context.cancel();
			return;
		}
		// store initial transformation
		if (startTransform == null) {
			reset();
			startTransform = context.getTarget().getTransform();
		}
		// store calculation origin
		pivot = context.getHandlePosition(this.handle, true);
		context.confirm();
	}

	private void commitTransform() {
		if (!isActive()) {
			return;
		}
		// record the change as an edit of the tool
		TransformTarget target = context.getTarget();
		Transform transform = target.getTransform();
		// Unchanged transforms add no edit, so a click without movement leaves no undo entry.
		if (!startTransform.equals(transform)) {
			context.getComponent().getTool().post(new TransformAction(target.getTarget(), startTransform, transform));
		}
		// reset input handler state
		beginDrag(null);
	}

	/** Ends the input process and discards any changes done to the transformable by the active drag operation. */
	public final void cancelDrag() {
		if (isActive()) {
			TransformTarget target = context.getTarget();
			// restore
			if (target != null) {
				// Restored before beginDrag(null), which clears startTransform.
				target.setTransform(startTransform);
			}
		}
		beginDrag(null);
	}

	/** Clears the drag state. */
	private void reset() {
		startTransform = null;
		pivot = null;
		dragStart = null;
		dragCurrent = null;
		startHit = null;
		currentHit = null;
		showEditingValue((String)null);
	}

	private boolean activateHandle(ManipulatorHandle handle) {
		// Pressing the key of the already active handle is not consumed.
		if (this.handle == handle) {
			return false;
		}
		// reset transformation to original, in case it was not yet committed
		if (startTransform != null) {
			// Undoes the previous handle's effect so the new handle starts from the original
			// transform.
			context.getTarget().setTransform(startTransform);
		}
		// activate new handle
		beginDrag(handle);
		// update transform for current mouse position
		applyHandle();
		return true;
	}

	private void onDrag(Point mouse, boolean snap, boolean precisionSnap) {
		Check.checkState(isActive());
		// track mouse movements, while handle is active
		if (dragStart == null) {
			// The first drag position becomes the reference for the whole drag; later events only
			// move dragCurrent.
			dragStart = mouse;
		}
		dragCurrent = mouse;
		this.snapEnabled = snap;
		this.snapPrecision = precisionSnap;
		// apply any changes to the handle
		applyHandle();
	}


	private void applyHandle() {
		// Before the first drag event there is nothing to apply, which is the case when a handle
		// is activated by key.
		if (dragStart == null || dragCurrent == null) {
			return;
		}
		// compute the world points of the mouse positions
		startHit = CameraPicking.mouseToPlanePoint(dragStart, pivot, context.getView());
		currentHit = CameraPicking.mouseToPlanePoint(dragCurrent, pivot, context.getView());

		boolean localSpace = context.getMode().isLocalSpace();
		switch (handle) {
			// translation
			case TRANSLATE:
				// translate on plane along the view plane
				applyTranslateFree();
				break;
			case TRANSLATE_X:
				// translate along x-axis towards mouse
				translateAlongAxis(Vec3.AXIS_X, localSpace);
				break;
			case TRANSLATE_Y:
				// translate along y-axis towards mouse
				translateAlongAxis(Vec3.AXIS_Y, localSpace);
				break;
			case TRANSLATE_Z:
				// translate along z-axis towards mouse
				translateAlongAxis(Vec3.AXIS_Z, localSpace);
				break;
			case TRANSLATE_XY:
				// translate on x-y-plane towards mouse
				translateOnPlane(Vec3.AXIS_Z, localSpace);
				break;
			case TRANSLATE_XZ:
				// translate on x-z-plane towards mouse
				translateOnPlane(Vec3.AXIS_Y, localSpace);
				break;
			case TRANSLATE_YZ:
				// translate on y-z-plane towards mouse
				translateOnPlane(Vec3.AXIS_X, localSpace);
				break;
			// rotation
			case ROTATE_X:
				// rotate around x-axis
				rotateAroundAxis(Vec3.AXIS_X, localSpace);
				break;
			case ROTATE_Y:
				// rotate around y-axis
				rotateAroundAxis(Vec3.AXIS_Y, localSpace);
				break;
			case ROTATE_Z:
				// rotate around z-axis
				rotateAroundAxis(Vec3.AXIS_Z, localSpace);
				break;
			// scaling
			case SCALE:
				// scale uniform, line along the z-axis (local axis in local mode)
				uniformScale(localSpace);
				break;
			case SCALE_X:
				scaleAlongAxis(Vec3.AXIS_X, localSpace);
				break;
			case SCALE_Y:
				scaleAlongAxis(Vec3.AXIS_Y, localSpace);
				break;
			case SCALE_Z:
				scaleAlongAxis(Vec3.AXIS_Z, localSpace);
				break;
			case SCALE_XY:
				scaleAlongAxis(Vec3.PLANE_XY, localSpace);
				break;
			case SCALE_XZ:
				scaleAlongAxis(Vec3.PLANE_XZ, localSpace);
				break;
			case SCALE_YZ:
				scaleAlongAxis(Vec3.PLANE_YZ, localSpace);
				break;
		}
	}


	//--------------------------------------------------------------------------
	// Handle Methods
	//--------------------------------------------------------------------------

	/** {@link ManipulatorHandle#TRANSLATE}. */
	private void applyTranslateFree() {
		// translate on plane along the view plane
		// compute new position vector
		Vec3 translation = new Vec3();
		translation.subtract(currentHit, startHit);
		// apply translation vector
		applyTranslation(translation);
		// store hitpoints
		context.setPivot(pivot);
		context.setStartPoint(startHit);
		context.setEndPoint(currentHit);
	}


	/**
	 * Translates the model along an axis through the pivot.
	 * {@link ManipulatorHandle#TRANSLATE_X}.
	 * {@link ManipulatorHandle#TRANSLATE_Y}.
	 * {@link ManipulatorHandle#TRANSLATE_Z}.
	 */
	private void translateAlongAxis(Vec3 axis, boolean localSpace) {
		// convert axis to the start orientation in local mode
		if (localSpace) {
			// Uses the start rotation, not the current one, so the axis does not turn while the
			// model turns.
			Vec3 worldAxis = new Vec3();
			startTransform.getRotation(new Quat()).rotate(worldAxis, axis);
			axis = worldAxis;
		}
		// compute axis through pivot
		Line xAxis = new Line();
		xAxis.setDirection(pivot, axis);
		// compute the start and current positions by projecting the hit points on the axis
		Vec3 startPoint = CameraPicking.closestPointOnLine(xAxis, startHit, context);
		Vec3 currentPoint = CameraPicking.closestPointOnLine(xAxis, currentHit, context);
		// compute translation vector from start to current coordinates
		Vec3 translation = new Vec3();
		translation.subtract(currentPoint, startPoint);
		// apply translation vector
		applyTranslation(translation);
		// store hitpoints
		context.setPivot(pivot);
		context.setStartPoint(startPoint);
		context.setEndPoint(currentPoint);
	}

	/**
	 * Translates the model on a plane through the pivot.
	 * {@link ManipulatorHandle#TRANSLATE_XY}.
	 * {@link ManipulatorHandle#TRANSLATE_XZ}.
	 * {@link ManipulatorHandle#TRANSLATE_YZ}.
	 */
	private void translateOnPlane(Vec3 planeNormal, boolean localSpace) {
		// convert normal to the start orientation in local mode
		if (localSpace) {
			Vec3 worldNormal = new Vec3();
			startTransform.getRotation(new Quat()).rotate(worldNormal, planeNormal);
			planeNormal = worldNormal;
		}
		// compute plane through pivot
		Plane plane = new Plane();
		plane.setFromNormal(planeNormal, pivot);
		// compute intersection with plane
		Vec3 startPoint = CameraPicking.intersectPlaneFromView(plane, startHit, context);
		Vec3 currentPoint = CameraPicking.intersectPlaneFromView(plane, currentHit, context);
		// compute translation vector from start to current coordinates
		Vec3 translation = new Vec3();
		translation.subtract(currentPoint, startPoint);
		// apply translation vector
		applyTranslation(translation);
		// store hitpoints
		context.setPivot(pivot);
		context.setStartPoint(startPoint);
		context.setEndPoint(currentPoint);
	}

	/** Apply the {@code translation} specified in world units. */
	private void applyTranslation(Vec3 translation) {
		// Snapping truncates toward zero, for example 2.37 gives 2.3 with shift and 2 with ctrl.
		float value = translation.magnitude();
		if (snapPrecision) {
			// steps of 0.1
			value = (int)(value*10)/10f;
			translation.magnitude(value);
		} else if (snapEnabled) {
			// whole number
			value = (int)value;
			translation.magnitude(value);
		}
		showEditingValue(value + " unit");
		// apply changes starting from the original transform
		TransformTarget target = context.getTarget();
		// Each step is applied to the start transform, not added to the previous step, so repeated
		// events do not compound.
		target.setTransform(startTransform);
		if (value != 0) {
			target.translate(translation);
		}
		// adjust ui fields
		context.getComponent().syncPosition();
	}

	/**
	 * Rotates the model around the handle axis through the pivot, by the angle between the start and current
	 * hit points projected onto the rotation plane.
	 */
	private void rotateAroundAxis(Vec3 dragAxis, boolean localSpace) {
		// convert axis to the start orientation in local mode
		Vec3 axis = dragAxis;
		if (localSpace) {
			axis = new Vec3();
			startTransform.getRotation(new Quat()).rotate(axis, dragAxis);
		}

		// compute plane through pivot
		Plane plane = new Plane();
		plane.setFromNormal(axis, pivot);
		// compute intersection with plane
		Vec3 startVec = CameraPicking.intersectPlaneFromView(plane, startHit, context);
		Vec3 currentVec = CameraPicking.intersectPlaneFromView(plane, currentHit, context);
		// compute vectors from rotation center to hit points
		startVec.subtract(pivot);
		currentVec.subtract(pivot);

		Vec3 fromProjVec = plane.projectVector(new Vec3(), startVec);
		Vec3 toProjVec = plane.projectVector(new Vec3(), currentVec);
		fromProjVec.normalize();
		toProjVec.normalize();
		// The angle is signed around the axis and then shifted into 0..360; the display also shows
		// the negative equivalent, for example 270 and -90.
		float rotateAngle = fromProjVec.angleOriented(toProjVec, axis);
		float angle = MathFunc.toDegrees(rotateAngle);
		if (angle < 0) {
			angle += 360f;
		}
		// apply snap to the angle first
		if (snapPrecision) {
			// whole degrees
			angle = (int)angle;
			rotateAngle = MathFunc.toRadians(angle);
		} else if (snapEnabled) {
			// slots of 5 degree
			angle = 5*(int)(angle/5);
			rotateAngle = MathFunc.toRadians(angle);
		}
		showEditingValue(angle + " \u00b0 [" + (angle-360f) + " \u00b0]");
		// apply changes starting from the original transform
		TransformTarget target = context.getTarget();
		target.setTransform(startTransform);
		if (rotateAngle != 0) {
			// the unconverted axis, as local rotations are applied in the local frame
			Quat rotation = new Quat().setAxisAngle(dragAxis, rotateAngle);
			target.rotate(rotation, !localSpace);
		}
		// adjust ui fields
		context.getComponent().syncRotation();
		// store hitpoints
		startVec.normalize();
		currentVec.normalize();
		context.setRotateStart(pivot);
		context.setRotateX(startVec);
		context.setRotateY(currentVec);
	}


	/**
	 * Computes the uniform scale from the mouse movement along the z-axis through the model position
	 * (local z-axis in local mode).
	 * {@link ManipulatorHandle#SCALE}.
	 */
	private void uniformScale(boolean localSpace) {
		// compute line direction based on the transform mode
		Vec3 scaleAxis = Vec3.AXIS_Z;
		if (localSpace) {
			scaleAxis = new Vec3();
			startTransform.getRotation(new Quat()).rotate(scaleAxis, Vec3.AXIS_Z);
		}
		// compute axis through the model position
		Vec3 position = startTransform.getPosition(new Vec3());
		Line scaleLine = new Line();
		scaleLine.setDirection(position, scaleAxis);

		// compute the start and current positions by projecting the hit points on the axis
		Vec3 startPoint = CameraPicking.closestPointOnLine(scaleLine, startHit, context);
		Vec3 currentPoint = CameraPicking.closestPointOnLine(scaleLine, currentHit, context);
		context.setScaleEnd(currentPoint);
		// compute vector from start to current coordinates
		Vec3 scaleVec = new Vec3().subtract(currentPoint, startPoint);
		// Linear in drag distance: 10 world units along +z gives 0.5, shown as 150 %.
		float dragDir = MathFunc.sign(scaleAxis.dot(scaleVec))*scaleVec.magnitude()*0.05f;
		applyScale(Vec3.ONE, dragDir, true);
	}

	/**
	 * {@link ManipulatorHandle#SCALE_X}.
	 * {@link ManipulatorHandle#SCALE_Y}.
	 * {@link ManipulatorHandle#SCALE_Z}.
	 * {@link ManipulatorHandle#SCALE_XY}.
	 * {@link ManipulatorHandle#SCALE_XZ}.
	 * {@link ManipulatorHandle#SCALE_YZ}.
	 */
	private void scaleAlongAxis(Vec3 axis, boolean localSpace) {
		// convert axis to the start orientation in local mode
		Vec3 lineAxis = axis;
		if (localSpace) {
			lineAxis = new Vec3();
			startTransform.getRotation(new Quat()).rotate(lineAxis, axis);
		}
		// compute axis through the model position
		Vec3 position = startTransform.getPosition(new Vec3());
		Line scaleLine = new Line();
		scaleLine.setDirection(position, lineAxis);
		// compute the start and current positions by projecting the hit points on the axis
		Vec3 startPoint = CameraPicking.closestPointOnLine(scaleLine, startHit, context);
		Vec3 currentPoint = CameraPicking.closestPointOnLine(scaleLine, currentHit, context);
		context.setScaleStart(startPoint);
		context.setScaleEnd(currentPoint);
		// compute vectors from the model position to the hit points
		Vec3 startVec = new Vec3().subtract(startPoint, position);
		Vec3 endVec = new Vec3().subtract(currentPoint, position);
		float startLength = startVec.magnitude();
		float currentLength = endVec.magnitude();
		// the sign tells whether the current point passed the model position
		float dragDir = MathFunc.sign(startVec.dot(endVec))*currentLength/startLength;
		// The unconverted axis is passed, because scaleLocal already works in the local frame.
		applyScale(axis, dragDir - 1f, localSpace);
	}

	private void applyScale(Vec3 axis, float range, boolean localSpace) {
		if (snapPrecision) {
			// whole percent
			range = (int)(range*100)/100f;
		} else if (snapEnabled) {
			// steps of 5 percent
			range = 5*(int)((range*100)/5)/100f;
		}
		showEditingValue(((range+1)*100) + " %");
		TransformTarget target = context.getTarget();
		target.setTransform(startTransform);
		if (range != 0) {
			// Axes in axis get 1 + range, the others keep 1; with Vec3.ONE the scale is uniform.
			Vec3 offset = new Vec3().addScale(Vec3.ONE, axis, range);
			if (localSpace) {
				target.scaleLocal(offset);
			} else {
				target.scaleWorld(offset);
			}
		}
		context.getComponent().syncScale();
		// scaling in world axes can also change position and rotation
		if (!localSpace) {
			context.getComponent().syncPosition();
			context.getComponent().syncRotation();
		}
	}

	private void showEditingValue(String value) {
		context.getComponent().getEditingValueConsumer().accept(value);
	}

	//--------------------------------------------------------------------------
	// Accessors
	//--------------------------------------------------------------------------

	/** Gets the active handle. */
	public final ManipulatorHandle getHandle() {
		return handle;
	}

	//--------------------------------------------------------------------------
	// Constructors
	//--------------------------------------------------------------------------

	private InputHandler(TransformGizmo context) {
		this.context = context;
	}
}
