/*
 * Lets the transform gizmo move and reshape one spline control point. getTransform builds the
 * gizmo pose from the point, and transform or setTransform write an edited pose back and notify
 * the spline editor. The spline editor's editWithIndex picks the mode: 0 is look-at, where
 * rotation and Z scale stand for the tangent; any other value edits the point's own rotation and
 * scale. getTransform records that mode in useLookAt and setTransform reads it, so a write follows
 * the mode of the last read.
 */
package ixledex.editor.ui.screen.asset.spline;

import app.Bound;
import app.ProjectPanels;
import app.TransformGizmo;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.ui.screen.editor.EditorScreen;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.spline.ControlPoint;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.OrientedVolume;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

/** Edit target for the transform gizmo to edit a control point of a spline */
public final class ControlPointTransform implements TransformGizmo.EditTarget {

	private final ControlPoint controlPoint;

	@Bound
	private ProjectPanels eventBus;

	@Bound
	private EditorScreen editorContext;

	private final Vec3 scratchVector = new Vec3();
	private final Quat scratchQuat = new Quat();

	private final SplineEditor splineEditor;

	private float volumeSize = 10;

	private boolean useLookAt;


	public ControlPointTransform(BonzaiEditor state, ControlPoint point) {
		// Registration happens before the @Bound eventBus field is read on the next line.
		state.getApplication().register(this);
		splineEditor = eventBus.getSplineEditor();
		controlPoint = point;
	}

	private boolean isTangentMode() {
		return splineEditor.editWithIndex == 1;
	}

	/**
	 * In look at mode, the gizmo shows only a position and a static rotation allowing to adjust position and tangent
	 * of a control point easily by setting the length of the tangent to rotation's Z
	 */
	public final boolean isLookAtMode() {
		return splineEditor.editWithIndex == 0;
	}

	@Override
	public final IVolume getVolume(int options) {
		options = VolumeOptions.withDefaultType(options, VolumeType.BOX);

		// The size is 10 times the controller's screen scale at the point, so a scale of 0.5 gives
		// 5; it keeps its last value while the active state has a hoverable.
		if(!editorContext.getActiveState().hasHoverable())
			volumeSize = 10 * editorContext.getActiveController().getScreenScale(controlPoint.getTransform().getPosition(new Vec3()));

		IVolume vol = Volumes.createVolume(VolumeOptions.getType(options), volumeSize);
		// With the oriented flag the bare volume is returned; without it the volume is wrapped
		// with the control point's transform.
		if(VolumeOptions.hasOrientedFlag(options))
			return vol;
		else {
			Transform trans = controlPoint.getTransform();
			return OrientedVolume.of(vol, trans);
		}
	}

	@Override
	public final Transform getTransform(Transform trans) {
		Transform controlPointTransform = controlPoint.getTransform();
		trans.setPosition(controlPointTransform.getPosition(new Vec3()));

		useLookAt = isLookAtMode();
		if(useLookAt) {
			Mat4x4 lookMtx = new Mat4x4();
			// Looks from the point toward point plus tangent with Y up, so the gizmo's Z axis
			// follows the tangent.
			lookMtx.lookAt(controlPointTransform.getPosition(new Vec3()), controlPointTransform.getPosition(new Vec3()).add(controlPoint.getTangent()), Vec3.AXIS_Y);
			lookMtx.getLookAtRotation(scratchQuat);
			trans.setRotation(scratchQuat);
			float dist = controlPoint.getTangent().magnitude();
			// The tangent length goes into Z scale, so tangent (0,0,3) gives scale (1,1,3); a unit
			// tangent leaves the scale as passed in.
			if(dist != 1)
				trans.setScale(scratchVector.set(1, 1, dist));
		}
		else {
			trans.setRotation(controlPointTransform.getRotation(scratchQuat));
			trans.setScale(controlPointTransform.getScale(scratchVector));
		}
		return trans;
	}

	@Override
	public final void transform(Transform trans) {
		// The gizmo delta is added onto the current pose and the sum is written back.
		Transform result = getTransform(new Transform());
		if(result == null)
			result = trans;
		else
			result.add(result, trans);
		setTransform(result);
	}

	@Override
	public final void setTransform(Transform trans) {
		Transform controlPointTransform = controlPoint.getTransform();
		controlPointTransform.setPosition(trans.getPosition(scratchVector));
		if(useLookAt) {
			// The tangent is rebuilt as the rotation's Z axis times Z scale, so axis (0,0,1) with
			// scale z 3 gives (0,0,3), reversing what getTransform did.
			Vec3 direction = trans.getRotation(scratchQuat).getAxisZ(new Vec3());
			if(trans.hasScale())
				direction.multiply(trans.getScale(scratchVector).z);

			controlPoint.setTangent(direction);
		}
		else {
			controlPointTransform.setRotation(trans.getRotation(scratchQuat));
			controlPointTransform.setScale(trans.getScale(scratchVector));
		}
		splineEditor.onExternalControlPointChange();
	}

	@Override
	public final void begin() {
	}

	@Override
	public final void end() {
	}
}
