/*
 * Holds the editor's mesh and motion joint selections and edits the asset's RetargetInfo, whose
 * mapped joints map mesh joint names to motion joint names and whose scaled joints set backs the
 * keep-bind-pose flags. Each write marks the mapping modified. The listener is told only when a
 * value really changes, which lets the UI echo changes back without looping. Preselection is
 * stored without notification.
 */
package ixledex.editor.ui.screen.motion.retargermapper;

import app.RetargetInfo;
import app.RetargetedMotionAsset;

import com.ixledex.util.Array;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;

public final class RetargetMapping {

	private final MotionRetargetScreen screen;
	private final RetargetedMotionAsset motionRetarget;
	private final MappingListener listener;
	private boolean modified;
	private String selectedMeshJoint, preselectedMeshJoint;
	private String selectedMotionJoint, preselectedMotionJoint;
	/**
	 * While true, the first edit also clears the editor's selection; it is then reset so this
	 * happens once.
	 */
	private boolean pendingRefresh;

	public RetargetMapping (MotionRetargetScreen screen,
		RetargetedMotionAsset motionRetarget, MappingListener listener, boolean pendingRefresh
	) {
		this.screen = screen;
		this.motionRetarget = motionRetarget;
		this.listener = listener;
		this.pendingRefresh = pendingRefresh;
		modified = false;
	}

	/**
	 * Copies into the caller's map, so callers can change or discard their copy freely.
	 */
	public final void fillJointMap (HashMap<String, String> into) {
		into.putAll(motionRetarget.getMapping().getMappedJoints());
	}

	public final void fillKeepBindPoseSet (HashSet<String> into) {
		into.addAll(motionRetarget.getMapping().getScaledJoints());
	}

	/**
	 * Marks the mapping modified even when nothing changes. Example: setting "Hips" to "hip" when
	 * it already maps to "hip" sends no notification. A null target removes the entry and notifies
	 * only if one existed.
	 */
	public final void setConnection (String selectedFrom, String selectedTo) {
		markModified();
		RetargetInfo mapping = motionRetarget.getMapping();
		if (selectedTo != null) {
			String oldValue = mapping.getMappedJoints().put(selectedFrom, selectedTo);
			if (!Objects.equals(oldValue, selectedTo)) {
				listener.onConnectionChanged(selectedFrom, selectedTo);
			}
		} else {
			String oldValue = mapping.getMappedJoints().remove(selectedFrom);
			if (oldValue != null)
				listener.onConnectionChanged(selectedFrom, selectedTo);
		}
	}

	public final void setKeepBindPose (String nodeId, boolean value) {
		markModified();
		RetargetInfo mapping = motionRetarget.getMapping();
		// add returns true only for a new member and remove only for a present one, so update is
		// true exactly when the set changed.
		boolean update = value ? mapping.getScaledJoints().add(nodeId) : mapping.getScaledJoints().remove(nodeId);
		if (update) {
			listener.onKeepBindPoseChanged(nodeId, value);
		}
	}

	/**
	 * A real change to the ignore-first-frame setting reloads the asset.
	 */
	public final void setIgnoreFirstFrame (boolean ignoreFirstFrame) {
		markModified();
		if (motionRetarget.getRetargetSettings().isIgnoreFirstFrame() != ignoreFirstFrame) {
			motionRetarget.getRetargetSettings().setIgnoreFirstFrame(ignoreFirstFrame);
			motionRetarget.reloadAssets(new Array<>());
		}
	}

	/**
	 * Unlike ignore-first-frame, a change here reloads nothing.
	 */
	public final void setReorientLastJoint (boolean reorientLastJoint) {
		markModified();
		if (motionRetarget.getMapping().isReorientLastJoint() != reorientLastJoint) {
			motionRetarget.getMapping().setReorientLastJoint(reorientLastJoint);
		}
	}

	public final String getSelectedMeshJoint () {
		return selectedMeshJoint;
	}

	/**
	 * The return value tells the preview's JointSelection whether the pick changed anything.
	 */
	public final boolean setSelectedMeshJoint (String selectedMeshJoint) {
		boolean update = !Objects.equals(this.selectedMeshJoint, selectedMeshJoint);
		if (update) {
			this.selectedMeshJoint = selectedMeshJoint;
			listener.onMeshJointSelected(this.selectedMeshJoint);
		}
		return update;
	}

	public final String getPreselectedMeshJoint () {
		return preselectedMeshJoint;
	}

	/**
	 * Preselection is never sent to the listener.
	 */
	public final boolean setPreselectedMeshJoint (String preselectedMeshJoint) {
		boolean update = !Objects.equals(this.preselectedMeshJoint, preselectedMeshJoint);
		if (update)
			this.preselectedMeshJoint = preselectedMeshJoint;
		return update;
	}

	public final String getSelectedMotionJoint () {
		return selectedMotionJoint;
	}

	public final boolean setSelectedMotionJoint (String selectedMotionJoint) {
		boolean update = !Objects.equals(this.selectedMotionJoint, selectedMotionJoint);
		if (update) {
			this.selectedMotionJoint = selectedMotionJoint;
			listener.onMotionJointSelected(this.selectedMotionJoint);
		}
		return update;
	}

	public final String getPreselectedMotionJoint () {
		return preselectedMotionJoint;
	}

	public final boolean setPreselectedMotionJoint (String preselectedMotionJoint) {
		boolean update = !Objects.equals(this.preselectedMotionJoint, preselectedMotionJoint);
		if (update)
			this.preselectedMotionJoint = preselectedMotionJoint;
		return update;
	}

	public final boolean isModified () {
		return modified;
	}

	private void reloadAssets () {
		motionRetarget.reloadAssets(new Array<>());
	}

	private void clearKeepBindPoseSet () {
	}

	private void markModified () {
		modified = true;
		// the first change triggers a one-time clear of the editor selection
		if (pendingRefresh) {
			pendingRefresh = false;
			screen.getEditor().clearSelection();
		}
	}

	interface MappingListener {
		void onMeshJointSelected (String jointName);
		void onMotionJointSelected (String jointName);
		void onConnectionChanged (String meshName, String motionName);
		void onKeepBindPoseChanged (String meshName, boolean keepBindPose);
	}
}
