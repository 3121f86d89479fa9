/*
 * Shows one row per joint of the source (mesh) skeleton and keeps those rows in step with a
 * RetargetMapping. Each row shows the joint name, the target (motion) joint it maps to and a
 * keep-bind-pose check box. init must get both models before any row exists, and it reads the
 * current connections through fillJointMap and fillKeepBindPoseSet. Edits made in a row write
 * straight into the mapping. Changes announced by the mapping's listener come back through
 * syncConnection and syncKeepBindPose, which find the row by source joint name.
 */
package ixledex.editor.ui.screen.motion.retargermapper;

import com.ixledex.font.Anchor;
import com.ixledex.io.event.FocusEvent;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Model;
import com.ixledex.model.Skeleton;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.layout.LinearLayout;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Orientation;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;

import java.util.HashMap;
import java.util.HashSet;

public class JointToJointList extends Panel {

	/**
	 * Shared sentinel that is the first combo choice, meaning no connection; onMouseClicked
	 * compares the name field against it to report null.
	 */
	private static final Object emptyLabel = "";

	private Model targetModel, sourceModel;
	/**
	 * Built by init and shared by every row's combo; rows read it in their constructor, so it must
	 * be filled before any row is created, as init does.
	 */
	private Object[] choices;
	private RetargetMapping mapping;

	public JointToJointList () {
		setLayout(new LinearLayout(Orientation.verticalDown));
	}

	/**
	 * Stays false until init has received both models; the panel's update polls this to retry init
	 * while models are still loading.
	 */
	public final boolean isInit () {
		return sourceModel != null && targetModel != null;
	}

	/**
	 * removeAll runs first, so calling init again rebuilds the rows instead of adding a second
	 * set. If either model is null the list is left empty and uninitialised. Example: a target
	 * bind pose of 20 joints gives choices of length 21, with the sentinel at 0 and the joints at
	 * 1..20.
	 */
	public final void init (RetargetMapping mapping, Model sourceModel, Model targetModel) {
		this.mapping = mapping;
		removeAll();
		if (sourceModel == null || targetModel == null) {
			this.sourceModel = null;
			this.targetModel = null;
			choices = null;
		} else {
			this.sourceModel = sourceModel;
			this.targetModel = targetModel;
			Joint[] joints = targetModel.skeleton.getBindPose().joints;
			// first entry stands for "no connection"
			choices = new Object[joints.length + 1];
			choices[0] = emptyLabel;
			System.arraycopy(joints, 0, choices, 1, joints.length);
			HashMap<String, String> jointMapping = new HashMap<>();
			HashSet<String> keepBindPose = new HashSet<>();
			mapping.fillJointMap(jointMapping);
			mapping.fillKeepBindPoseSet(keepBindPose);
			// A source joint with no entry in the map gets a null target name, which
			// selectJointByName turns into an empty selection.
			for (Joint joint : sourceModel.skeleton.getBindPose().joints) {
				String sourceName = joint.getName();
				String targetName = jointMapping.get(sourceName);
				boolean keep = keepBindPose.contains(sourceName);
				add(new JointToJoint(sourceName, targetName, keep));
			}
		}
	}

	/**
	 * Connects each source joint to the target joint of the same name; names with no match end up
	 * disconnected through syncConnection.
	 */
	public final void autoDetect (Model from, Model to) {
		Skeleton skeletonFrom = from.skeleton;
		Skeleton skeletonTo = to.skeleton;

		JointMotion poseFrom = skeletonFrom.getBindPose();

		for (int i = 0; i < poseFrom.joints.length; i++) {
			Joint jointFrom = poseFrom.joints[i];
			syncConnection(jointFrom.getName(), jointFrom.getName());
		}
	}

	/**
	 * The mapping gets the target name only if the row found it among the choices, otherwise null,
	 * which removes the connection. setConnection calls back into this method through the listener
	 * only when the value changed, so the second pass sees no change and the round trip ends.
	 */
	public void syncConnection (String sourceName, String targetName) {
		JointToJoint jtoj = getJointToJoint(sourceName);
		boolean assigned = false;
		if (jtoj != null)
			assigned = jtoj.selectJointByName(targetName);
		mapping.setConnection(sourceName, assigned ? targetName : null);
	}

	/**
	 * Same round trip as syncConnection: setKeepBindPose notifies only when the set really
	 * changes, so the echo through the listener stops after one pass.
	 */
	public void syncKeepBindPose (String sourceName, boolean keepBindPose) {
		JointToJoint jtoj = getJointToJoint(sourceName);
		if (jtoj != null)
			jtoj.setKeepBindPose(keepBindPose);
		mapping.setKeepBindPose(sourceName, keepBindPose);
	}

	/**
	 * Linear search that casts every child to a row, which holds because init adds nothing else;
	 * returns null before init or for an unknown name.
	 */
	public final JointToJoint getJointToJoint (String jointName) {
		for (int i = 0; i < getNumWidgets(); i++) {
			JointToJoint jointToJoint = (JointToJoint)getWidget(i);
			if (jointToJoint.jointName.equals(jointName))
				return jointToJoint;
		}
		return null;
	}

	/**
	 * One grid row: column 0 is the source name, 1 a colon, 2 holds both the read-only name field
	 * and the combo (only one visible at a time) and 3 the check box.
	 */
	class JointToJoint extends Panel {

		/**
		 * Source joint name; every mapping call made by this row uses it as the key.
		 */
		private final String jointName;
		private final TextField nameField;
		private final ComboBox<Object> jointCombo;
		private final CheckBox keepBindPoseBox;

		/**
		 * Starts at index 1 to skip the sentinel. A null name matches nothing and clears both
		 * widgets. The result tells the caller whether the target exists.
		 */
		private boolean selectJointByName (String jointName) {
			boolean found = false;
			for (int i = 1; i < choices.length; i++) {
				Joint j = (Joint)choices[i];
				if (j.getName().equals(jointName)) {
					jointCombo.setSelectedElement(j);
					nameField.setText(jointName);
					found = true;
					break;
				}
			}
			if (!found) {
				jointCombo.setSelectedElement(null);
				nameField.setText(null);
			}
			return found;
		}

		private void setKeepBindPose (boolean keep) {
			keepBindPoseBox.setSelected(keep);
		}

		/**
		 * Convenience form with no connection and the box unticked.
		 */
		public JointToJoint (final String jointName) {
			this(jointName, null, false);
		}

		JointToJoint (final String jointName, String connected, boolean keepBindPose) {
			this.jointName = jointName;

			TextField joint = new TextField();
			joint.setEditable(false);
			joint.setText(this.jointName);
			joint.setAutoPack(true);
			Constraint c;
			c = joint.getConstraint();
			c.gridX = 0;
			c.fillHeight = true;

			final Label separator = new Label();
			separator.setText(":");
			c = separator.getConstraint();
			c.gridX = 1;
			c.anchor = Anchor.Center;

			nameField = new TextField();

			nameField.setText(emptyLabel.toString());
			nameField.setEditable(false);
			nameField.setAutoPack(true);
			c = nameField.getConstraint();
			c.gridX = 2;
			c.fillWidth = true;
			c.fillHeight = true;
			c.weightX = 1.0f;

			jointCombo = new ComboBox<>();
			// Uses the enclosing list's choices array, so the list must be initialised before rows
			// are built.
			jointCombo.setElements(choices);
			jointCombo.setMinSize(80, 0);
			// Hidden until the row gains focus, when onFocusChanged swaps it in for the name
			// field.
			jointCombo.setVisible(false);
			c = jointCombo.getConstraint();
			c.gridX = 2;
			c.fillWidth = true;
			c.weightX = 1.0f;
			c.anchor = Anchor.Left;
			// The stored connection is selected before the change listener is attached, so loading
			// a row cannot write back into the mapping through this listener.
			selectJointByName(connected);
			// Picking the sentinel yields a non-Joint, so targetName stays null and setConnection
			// removes the connection.
			jointCombo.addChangeListener(event -> {
				Object object = jointCombo.getSelectedElement();
				nameField.setText(object == null ? null : object.toString());
				String targetName = null;
				if (object instanceof Joint) {
					Joint targetJoint = (Joint)object;
					targetName = targetJoint.getName();
				}
				mapping.setConnection(this.jointName, targetName);
			});

			keepBindPoseBox = new CheckBox();
			// Set before the listener is attached, so the initial state is not written back as an
			// edit.
			setKeepBindPose(keepBindPose);
			c = keepBindPoseBox.getConstraint();
			c.gridX = 3;
			c.anchor = Anchor.Center;
			keepBindPoseBox.addChangeListener(event -> mapping.setKeepBindPose(this.jointName, keepBindPoseBox.isSelected()));

			setInsets(0, 0, 0, 0);
			setLayout(new GridLayout());
			setAccurateMouseOver(false);
			add(joint);
			add(nameField);
			add(separator);
			add(jointCombo);
			add(keepBindPoseBox);
			c = getConstraint();
			c.fillWidth = true;
			c.weightX = 1.0f;
			// The child widgets hand focus to the row, so clicking any of them focuses the row and
			// runs onFocusChanged.
			setFocusable(true);
			joint.setFocusOwner(this);
			nameField.setFocusOwner(this);
			separator.setFocusOwner(this);
			jointCombo.setFocusOwner(this);
		}

		@Override
		protected void onFocusChanged (UI ui, FocusEvent focusEvent) {
			super.onFocusChanged(ui, focusEvent);
			boolean focus = focusEvent.isFocusGained();
			nameField.setVisible(!focus);
			jointCombo.setVisible(focus);
			if (focus)
				mapping.setSelectedMeshJoint(jointName);
		}

		@Override
		protected boolean onMouseClicked (UI ui, MouseEvent mouseEvent) {
			boolean consumed = super.onMouseClicked(ui, mouseEvent);
			String selectedMotionJoint = nameField.getText();
			if (emptyLabel.equals(selectedMotionJoint))
				selectedMotionJoint = null;
			mapping.setSelectedMotionJoint(selectedMotionJoint);
			return consumed;
		}

		private void setEditMode (boolean edit) {
			nameField.setVisible(!edit);
			jointCombo.setVisible(edit);
			if (edit) {
				mapping.setSelectedMeshJoint(jointName);
			}
		}
	}
}
