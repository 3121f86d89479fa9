/*
 * Turns key presses and left-button drags into translate, rotate and scale edits on the gizmo's
 * target. beginDrag snapshots the target transform and the handle's pivot; each drag event then
 * passes through drag and applyHandle, which cast the start and current mouse points into world
 * positions and dispatch on the handle. Every edit path first restores the snapshot and then
 * applies the whole offset measured from the drag start, so repeated events never accumulate.
 * Release posts an undo action through the tool, cancel restores the snapshot, and both finish
 * with beginDrag(null), which clears the state.
 */
package ixledex.tool.plugin.ui.component.transform;

import app.TransformAction;
import app.ViewRays;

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

public final class TransformInputHandler implements KeyListener, MouseListener, MouseMotionListener {

	/**
	 * Gizmo that supplies the target, view, component and display points.
	 */
	private final TransformGizmo context;
	/**
	 * Holds the hovered handle (set by setHovered) as well as the dragged one; it counts as a drag
	 * only while startTransform is also non-null.
	 */
	private ManipulatorHandle handle;
	/**
	 * Target transform at drag start; each update restores it before applying the new offset, and
	 * cancel and switchHandle return to it.
	 */
	private Transform startTransform;
	private Vec3 pivot;
	/**
	 * startPoint is taken from the first drag event after a reset, and currentPoint from every
	 * event.
	 */
	private Point startPoint, currentPoint;
	private Vec3 startRay, currentRay;
	/**
	 * Modifier state of the latest drag event; in each apply method shift wins over control and
	 * gives the finer snap.
	 */
	private boolean controlDown, shiftDown;
	
	/**
	 * Returns true when the key was consumed. Keys are ignored while the component is hidden or
	 * disabled, or while control or shift is held. A mode key first switches mode; pressed again
	 * in that mode, it starts a mouse-free drag on that mode's handle. An axis key picks the axis
	 * handle of the active handle's kind, or of the current mode when idle.
	 */
	@Override
	public boolean keyPressed(KeyEvent event) {
		ManipulatorComponent component = context.getComponent();
		if (!component.isRenderingAndEnabled()) {
			return false;
		}
		if (event.isControlDown() || event.isShiftDown()) {
			return false;
		}
		switch (event.getKeyCode()) {
			case 84: { // T
				if (component.getManipulatorMode() != ManipulatorMode.TRANSLATE) {
					// Cancelling first keeps a half-done edit from staying applied under the new
					// mode.
					cancel();
					component.setManipulatorMode(ManipulatorMode.TRANSLATE);
					return true;
				} else {
					return switchHandle(ManipulatorHandle.TRANSLATE);
				}
			}
			case 82: { // R
				if (component.getManipulatorMode() != ManipulatorMode.ROTATE) {
					cancel();
					component.setManipulatorMode(ManipulatorMode.ROTATE);
					return true;
				} else {
					return switchHandle(ManipulatorHandle.ROTATE_X);
				}
			}
			case 83: { // S
				if (component.getManipulatorMode() != ManipulatorMode.SCALE) {
					cancel();
					component.setManipulatorMode(ManipulatorMode.SCALE);
					return true;
				} else {
					return switchHandle(ManipulatorHandle.SCALE);
				}
			}
			case 88: { // X
				if (isActive()) {
					if (handle.isTranslation()) {
						return switchHandle(ManipulatorHandle.TRANSLATE_X);
					} else if (handle.isRotation()) {
						return switchHandle(ManipulatorHandle.ROTATE_X);
					} else if (handle.isScale()) {
						return switchHandle(ManipulatorHandle.SCALE_X);
					}
				} else {
					switch (component.getManipulatorMode()) {
						case TRANSLATE: {
							return switchHandle(ManipulatorHandle.TRANSLATE_X);
						}
						case ROTATE: {
							return switchHandle(ManipulatorHandle.ROTATE_X);
						}
						case SCALE: {
							return switchHandle(ManipulatorHandle.SCALE_X);
						}
					}
				}
				// Reached when neither the handle kind nor the mode matched, so the key is not
				// consumed.
				break;
			}
			case 89: { // Y
				if (isActive()) {
					if (handle.isTranslation()) {
						return switchHandle(ManipulatorHandle.TRANSLATE_Y);
					} else if (handle.isRotation()) {
						return switchHandle(ManipulatorHandle.ROTATE_Y);
					} else if (handle.isScale()) {
						return switchHandle(ManipulatorHandle.SCALE_Y);
					}
				} else {
					switch (component.getManipulatorMode()) {
						case TRANSLATE: {
							return switchHandle(ManipulatorHandle.TRANSLATE_Y);
						}
						case ROTATE: {
							return switchHandle(ManipulatorHandle.ROTATE_Y);
						}
						case SCALE: {
							return switchHandle(ManipulatorHandle.SCALE_Y);
						}
					}
				}
				break;
			}
			case 90: { // Z
				if (isActive()) {
					if (handle.isTranslation()) {
						return switchHandle(ManipulatorHandle.TRANSLATE_Z);
					} else if (handle.isRotation()) {
						return switchHandle(ManipulatorHandle.ROTATE_Z);
					} else if (handle.isScale()) {
						return switchHandle(ManipulatorHandle.SCALE_Z);
					}
				} else {
					switch (component.getManipulatorMode()) {
						case TRANSLATE: {
							return switchHandle(ManipulatorHandle.TRANSLATE_Z);
						}
						case ROTATE: {
							return switchHandle(ManipulatorHandle.ROTATE_Z);
						}
						case SCALE: {
							return switchHandle(ManipulatorHandle.SCALE_Z);
						}
					}
				}
				break;
			}
			default: {
				break;
			}
		}
		return false;
	}
	
	@Override
	public boolean mouseDragged(MouseEvent event) {
		// Only button 1 drags are handled, and only during an active drag; a merely hovered handle
		// does not move anything.
		if (isActive() && event.getButton() == 1) {
			Point point = new Point(event.getX(), event.getY());
			drag(point, event.isControlDown(), event.isShiftDown());
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public boolean mouseReleased(MouseEvent event) {
		if (isActive() && event.getButton() == 1) {
			Point point = new Point(event.getX(), event.getY());
			// Applying the release position first makes the final mouse location part of the
			// committed result.
			drag(point, event.isControlDown(), event.isShiftDown());
			commitTransform();
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isActive() {
		return handle != null && startTransform != null;
	}
	
	public boolean isHandleActive(ManipulatorHandle handle) {
		return isActive() && this.handle == handle;
	}

	/**
	 * Compares only the handle, so it is also true for the handle being dragged.
	 */
	public boolean isHovered(ManipulatorHandle handle) {
		return this.handle == handle;
	}
	
	public void setHovered(ManipulatorHandle handle) {
		this.handle = handle;
	}
	
	/**
	 * A null handle ends the drag. The snapshot is taken only when none exists, so switching
	 * handles mid-drag keeps the original transform.
	 */
	public void beginDrag(ManipulatorHandle handle) {
		this.handle = handle;
		if (this.handle != null) {
			if (startTransform == null) {
				reset();
				this.startTransform = context.getTarget().getTransform();
			}
			// Recomputed on every call because the handle may have changed.
			this.pivot = context.getHandlePosition(this.handle, true);
			context.confirm();
		} else {
			reset();
			context.cancel();
		}
	}

	/** Ends the drag and records an undo action if the transform changed */
	private void commitTransform() {
		if (isActive()) {
			TransformTarget target = context.getTarget();
			Transform endTransform = target.getTransform();
			// No action is posted when nothing changed, such as a press and release without
			// motion.
			if (!startTransform.equals(endTransform)) {
				ManipulatorComponent component = context.getComponent();
				component.getTool().post(new TransformAction(target.getTarget(), startTransform, endTransform));
			}
			beginDrag(null);
		}
	}
	
	/** Discard transformation and undo selection restore it to initial state */
	public void cancel() {
		if (isActive()) {
			TransformTarget target = context.getTarget();
			if (target != null) {
				target.setTransform(startTransform);
			}
		}
		// Runs even when idle, so it also clears the hovered handle and calls the gizmo's cancel.
		beginDrag(null);
	}
	
	private void reset() {
		this.startTransform = null;
		this.pivot = null;
		this.startPoint = null;
		this.currentPoint = null;
		this.startRay = null;
		this.currentRay = null;
		showStatus((String) null);
	}
	
	/** Switches to the given handle unless it is already the current one */
	private boolean switchHandle(ManipulatorHandle handle) {
		if (this.handle == handle) {
			return false;
		}
		// Restoring first lets the new handle start from the original transform; start and current
		// points survive beginDrag, so applyHandle reinterprets the current mouse offset along the
		// new axis.
		if (startTransform != null) {
			TransformTarget target = context.getTarget();
			target.setTransform(startTransform);
		}
		beginDrag(handle);
		applyHandle();
		return true;
	}
	
	private void drag(Point point, boolean control, boolean shift) {
		Check.checkState(isActive());
		if (startPoint == null) {
			startPoint = point;
		}
		currentPoint = point;
		controlDown = control;
		shiftDown = shift;
		applyHandle();
	}
	
	private void applyHandle() {
		// Nothing happens until drag has set both points, e.g. right after a key picks a handle
		// before the mouse moves.
		if (startPoint != null && currentPoint != null) {
			startRay = ViewRays.mouseToWorld(startPoint, pivot, context.getView());
			currentRay = ViewRays.mouseToWorld(currentPoint, pivot, context.getView());
			boolean local = context.getMode().isLocalSpace();
			switch (handle) {
				// Translate
				case TRANSLATE: {
					moveFreely();
					break;
				}
				case TRANSLATE_X: {
					translateAlongAxis(Vec3.AXIS_X, local);
					break;
				}
				case TRANSLATE_Y: {
					translateAlongAxis(Vec3.AXIS_Y, local);
					break;
				}
				case TRANSLATE_Z: {
					translateAlongAxis(Vec3.AXIS_Z, local);
					break;
				}
				// Plane handles pass the plane's normal, so XY uses the Z axis.
				case TRANSLATE_XY: {
					translateAlongPlane(Vec3.AXIS_Z, local);
					break;
				}
				case TRANSLATE_XZ: {
					translateAlongPlane(Vec3.AXIS_Y, local);
					break;
				}
				case TRANSLATE_YZ: {
					translateAlongPlane(Vec3.AXIS_X, local);
					break;
				}
				// Rotate
				case ROTATE_X: {
					rotateAroundAxis(Vec3.AXIS_X, local);
					break;
				}
				case ROTATE_Y: {
					rotateAroundAxis(Vec3.AXIS_Y, local);
					break;
				}
				case ROTATE_Z: {
					rotateAroundAxis(Vec3.AXIS_Z, local);
					break;
				}
				// Scale
				case SCALE: {
					scaleUniform(local);
					break;
				}
				case SCALE_X: {
					scaleAlongAxis(Vec3.AXIS_X, local);
					break;
				}
				case SCALE_Y: {
					scaleAlongAxis(Vec3.AXIS_Y, local);
					break;
				}
				case SCALE_Z: {
					scaleAlongAxis(Vec3.AXIS_Z, local);
					break;
				}
				// The plane vector serves both as the line direction when measuring and as the
				// axis given to applyScale.
				case SCALE_XY: {
					scaleAlongAxis(Vec3.PLANE_XY, local);
					break;
				}
				case SCALE_XZ: {
					scaleAlongAxis(Vec3.PLANE_XZ, local);
					break;
				}
				case SCALE_YZ: {
					scaleAlongAxis(Vec3.PLANE_YZ, local);
					break;
				}
				default: {
					break;
				}
			}
		}
	}

	/** Moves current selection freely in world space */
	private void moveFreely() {
		Vec3 delta = new Vec3().subtract(currentRay, startRay);
		applyTranslation(delta);
		context.setPivot(pivot);
		context.setStartPoint(startRay);
		context.setEndPoint(currentRay);
	}
	
	/** Moves current selection along given axis (local/world) */
	private void translateAlongAxis(Vec3 aAxis, boolean aLocal) {
		if (aLocal) {
			Vec3 oRotatedAxis = new Vec3();
			// In local space the axis is turned by the start rotation, not the current one, so it
			// stays fixed during the drag.
			startTransform.getRotation(new Quat()).rotate(oRotatedAxis, aAxis);
			aAxis = oRotatedAxis;
		}
		Line transformAxis = new Line();
		transformAxis.setDirection(pivot, aAxis);
		// Both world points are reduced to their closest points on the axis line through the
		// pivot, so the delta lies along that axis.
		Vec3 closestStart = ViewRays.closestPointToLine(transformAxis, startRay, context);
		Vec3 closestCurrent = ViewRays.closestPointToLine(transformAxis, currentRay, context);
		Vec3 delta = new Vec3().subtract(closestCurrent, closestStart);
		applyTranslation(delta);
		context.setPivot(pivot);
		context.setStartPoint(closestStart);
		context.setEndPoint(closestCurrent);
	}
	
	/** Moves current selection along given plane (local/world) */
	private void translateAlongPlane(Vec3 aNormal, boolean aLocal) {
		if (aLocal) {
			Vec3 oRotatedAxis = new Vec3();
			startTransform.getRotation(new Quat()).rotate(oRotatedAxis, aNormal);
			aNormal = oRotatedAxis;
		}
		Plane transformPlane = new Plane();
		transformPlane.setFromNormal(aNormal, pivot);
		// Both points are projected onto the plane through the pivot, so the delta stays in that
		// plane.
		Vec3 intersectStart = ViewRays.intersectPlane(transformPlane, startRay, context);
		Vec3 intersectCurrent = ViewRays.intersectPlane(transformPlane, currentRay, context);
		Vec3 delta = new Vec3().subtract(intersectCurrent, intersectStart);
		applyTranslation(delta);
		context.setPivot(pivot);
		context.setStartPoint(intersectStart);
		context.setEndPoint(intersectCurrent);
	}
	
	/**
	 * Snaps the length by truncating toward zero: 2.37 becomes 2.3 with shift and 2 with control.
	 * The direction is kept, and a snapped length of zero leaves the target at its start
	 * transform.
	 */
	private void applyTranslation(Vec3 aDelta) {
		float distance = aDelta.magnitude();
		if (shiftDown) {
			distance = (int) (distance * 10) / 10f;
			aDelta.magnitude(distance);
		} else if (controlDown) {
			distance = (int) distance;
			aDelta.magnitude(distance);
		}
		showStatus(distance + " unit");
		TransformTarget target = context.getTarget();
		target.setTransform(startTransform);
		if (distance != 0) {
			target.translate(aDelta);
		}
		context.getComponent().syncPosition();
	}
	
	/** Rotates current selection around given axis (local/world) */
	private void rotateAroundAxis(Vec3 aAxis, boolean aLocal) {
		Vec3 transformAxis = aAxis;
		if (aLocal) {
			Vec3 oRotatedAxis = new Vec3();
			startTransform.getRotation(new Quat()).rotate(oRotatedAxis, aAxis);
			transformAxis = oRotatedAxis;
		}
		
		Plane transformPlane = new Plane();
		transformPlane.setFromNormal(transformAxis, pivot);
		Vec3 intersectStart = ViewRays.intersectPlane(transformPlane, startRay, context);
		Vec3 intersectCurrent = ViewRays.intersectPlane(transformPlane, currentRay, context);
		
		Vec3 localIntersectStart = intersectStart.subtract(pivot);
		Vec3 localIntersectCurrent = intersectCurrent.subtract(pivot);
		Vec3 localProjectedIntersectStart = transformPlane.projectVector(new Vec3(), localIntersectStart);
		Vec3 localProjectedIntersectCurrent = transformPlane.projectVector(new Vec3(), localIntersectCurrent);
		localProjectedIntersectStart.normalize();
		localProjectedIntersectCurrent.normalize();
		
		float angle = localProjectedIntersectStart.angleOriented(localProjectedIntersectCurrent, transformAxis);
		float angleDegrees = MathFunc.toDegrees(angle);
		if (angleDegrees < 0) {
			angleDegrees += 360;
		}
		if (shiftDown) {
			angleDegrees = (int) angleDegrees;
			angle = MathFunc.toRadians(angleDegrees);
		} else if (controlDown) {
			angleDegrees = (5*((int) (angleDegrees / 5)));
			angle = MathFunc.toRadians(angleDegrees);
		}
		showStatus(angleDegrees + " ° [" + (angleDegrees - 360) + " °]");
		
		TransformTarget target = context.getTarget();
		target.setTransform(startTransform);
		if (angle != 0) {
			// The quaternion uses the unrotated axis; the second argument is true only in world
			// space.
			Quat quat = new Quat().setAxisAngle(aAxis, angle);
			target.rotate(quat, aLocal == false);
		}
		context.getComponent().syncRotation();
		
		// The unprojected pivot-relative vectors, normalized, become the gizmo's rotate start and
		// end directions.
		localIntersectStart.normalize();
		localIntersectCurrent.normalize();
		context.setRotateStart(pivot);
		context.setRotateX(localIntersectStart);
		context.setRotateY(localIntersectCurrent);
	}
	
	/** Scales current selection in local space */
	private void scaleUniform(boolean aLocal) {
		// Measures the drag along the Z axis through the start position; the sign of its dot
		// product with the axis sets the direction, and each unit gives 5%, so 4 units toward +Z
		// give diff 0.2, which is 120%.
		Vec3 transformAxis = Vec3.AXIS_Z;
		if (aLocal) {
			Vec3 oRotatedAxis = new Vec3();
			startTransform.getRotation(new Quat()).rotate(oRotatedAxis, transformAxis);
			transformAxis = oRotatedAxis;
		}
		Vec3 pos = startTransform.getPosition(new Vec3());
		
		Line transformAxisLine = new Line();
		transformAxisLine.setDirection(pos, transformAxis);
		Vec3 closestStart = ViewRays.closestPointToLine(transformAxisLine, startRay, context);
		Vec3 closestCurrent = ViewRays.closestPointToLine(transformAxisLine, currentRay, context);
		context.setScaleEnd(closestCurrent);
		
		Vec3 delta = new Vec3().subtract(closestCurrent, closestStart);
		float s = MathFunc.sign(transformAxis.dot(delta));
		float dist = s * delta.magnitude();
		float diff = 0.05f * dist;
		applyScale(Vec3.ONE, diff, true);
	}
	
	/** Scales current selection along given axis (local/world) */
	private void scaleAlongAxis(Vec3 aAxis, boolean aLocal) {
		Vec3 scaleAxis = aAxis;
		if (aLocal) {
			Vec3 oRotatedAxis = new Vec3();
			startTransform.getRotation(new Quat()).rotate(oRotatedAxis, aAxis);
			scaleAxis = oRotatedAxis;
		}
		
		Vec3 pos = startTransform.getPosition(new Vec3());
		Line scaleAxisLine = new Line();
		scaleAxisLine.setDirection(pos, scaleAxis);
		Vec3 closestStart = ViewRays.closestPointToLine(scaleAxisLine, startRay, context);
		Vec3 closestCurrent = ViewRays.closestPointToLine(scaleAxisLine, currentRay, context);
		context.setScaleStart(closestStart);
		context.setScaleEnd(closestCurrent);
		
		Vec3 deltaStart = new Vec3().subtract(closestStart, pos);
		Vec3 deltaCurrent = new Vec3().subtract(closestCurrent, pos);
		// Scales by the ratio of distances from the start position: start 2 and current 3 on the
		// same side give diff 0.5 (150%), while current 1 on the opposite side gives -2 (-100%).
		float s = MathFunc.sign(deltaStart.dot(deltaCurrent));
		float lenStart = deltaStart.magnitude();
		float lenCurrent = deltaCurrent.magnitude();
		float diff = (s * lenCurrent / lenStart) - 1;
		// The unrotated axis is passed; the local flag later selects scaleLocal or scaleWorld.
		applyScale(aAxis, diff, aLocal);
	}

	/**
	 * Snaps by truncation: diff 0.237 becomes 0.23 with shift and 0.20 with control, which snaps
	 * to 5% steps.
	 */
	private void applyScale(Vec3 aAxis, float aDiff, boolean aLocal) {
		if (shiftDown) {
			aDiff = (int) (aDiff * 100) / 100f;
		} else if (controlDown) {
			aDiff = (5*((int) (aDiff * 100 / 5))) / 100f;
		}
		showStatus(((1 + aDiff) * 100) + " %");
		
		TransformTarget target = context.getTarget();
		target.setTransform(startTransform);
		// A zero diff leaves the restored start transform untouched.
		if (aDiff != 0) {
			Vec3 scale = new Vec3().addScale(Vec3.ONE, aAxis, aDiff);
			if (aLocal) {
				target.scaleLocal(scale);
			} else {
				target.scaleWorld(scale);
			}
		}
		ManipulatorComponent component = context.getComponent();
		component.syncScale();
		// A world-space scale can also change position and rotation, so those are synced too.
		if (!aLocal) {
			component.syncPosition();
			component.syncRotation();
		}
	}
	
	/**
	 * reset passes null here.
	 */
	private void showStatus(String text) {
		context.getComponent().getEditingValueConsumer().accept(text);
	}

	@SuppressWarnings("unused")
	private TransformInputHandler(TransformGizmo context) {
		this.context = context;
	}
	
	public ManipulatorHandle getHandle() {
		return handle;
	}
	
}
