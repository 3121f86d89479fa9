/*
 * Lists a skeleton's motions and joints in two combo boxes of plain indices and edits the
 * keyframes of the chosen joint. widgetAutoInit binds the XML widgets and makes a change in either
 * combo box refresh the view. init then fills both lists from the given skeleton and shows the
 * current choice. Motion entry 0 stands for the bind pose and entry i for motion i - 1, while
 * joint entries are indices into the bind pose joints. For the chosen pair, updateSelection fills
 * the name and parent fields and points the keyframe panel at that joint's keys.
 */
package ixledex.tool.ui.modeleditor;

import app.AppContext;
import app.Strings;

import ixledex.tool.ui.mesheditor.TransformKeysPanel;
import ixledex.tool.ui.widget.KeyFramePanel;

import com.ixledex.animation.KeyFrame;
import com.ixledex.math.Transform;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Skeleton;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

@WidgetXml("/ixledex/tool/ui/modeleditor/skeleton.ui.xml")
public class SkeletonPanel extends Panel {

    private AppContext context;
    private Skeleton skeleton;

    @BindToName("skeleton-motionLabel")
    private Label motionLabel;

    @BindToName("skeleton-motion")
    private ComboBox<Integer> motionComboBox;

    @BindToName("skeleton-motionnameLabel")
    private Label motionNameLabel;

    @BindToName("skeleton-motionname")
    private TextField motionNameField;

    @BindToName("skeleton-jointLabel")
    private Label jointLabel;

    @BindToName("skeleton-joint")
    private ComboBox<Integer> jointComboBox;

    @BindToName("skeleton-jointnameLabel")
    private Label jointNameLabel;

    @BindToName("skeleton-jointname")
    private TextField jointNameField;

    @BindToName("skeleton-parentLabel")
    private Label parentLabel;

    @BindToName("skeleton-parent")
    private TextField parentField;

    @BindToName("skeleton-keyframe")
    private TransformKeysPanel keyFramePanel;

    public SkeletonPanel() {
    }

    @SuppressWarnings("unchecked")
    public void init(final AppContext context, final Skeleton skeleton) {
        this.context  = context;
        this.skeleton = skeleton;

        // A null skeleton leaves both lists empty and both boxes disabled, which updateSelection
        // turns into cleared fields.
        boolean hasSkeleton = skeleton != null;

        Array<Integer> motionItems = new Array<>();
        Array<Integer> jointItems  = new Array<>();

        if (hasSkeleton) {
            final JointMotion bindPose   = skeleton.getBindPose();
            final int         numMotions = skeleton.getNumMotions();

            // One extra entry for the bind pose: a skeleton with 2 motions yields entries 0, 1 and
            // 2, and entry 2 shows motion 1.
            for (int i = 0; i < numMotions + 1; i++) {
                motionItems.add(i);
            }

            // Joint entries come from the bind pose, so each motion needs at least as many joints
            // for motion.joints[jointIndex] below.
            final int numJoints = bindPose.joints.length;

            for (int i = 0; i < numJoints; i++) {
                jointItems.add(i);
            }
        }

        motionComboBox.setElements(motionItems);
        jointComboBox.setElements(jointItems);

        motionComboBox.setEnabled(hasSkeleton);
        jointComboBox.setEnabled(hasSkeleton);

        updateSelection();
    }

    private void updateSelection() {
        int motionIndex = this.motionComboBox.getSelectedIndex();
        int jointIndex  = this.jointComboBox.getSelectedIndex();

        // A negative index means the box has no current entry, as with empty lists.
        boolean selected = skeleton != null && motionIndex >= 0 && jointIndex >= 0;

        if (selected) {
            JointMotion motion;

            // Index 0 has no motion and falls back to the bind pose
            if ((motion = skeleton.getMotion(motionIndex - 1)) == null) {
                motion = skeleton.getBindPose();
            }

            final Joint joint = motion.joints[jointIndex];

            // All three sources return the keys of the joint captured here, so adding, inserting
            // and removing all edit that joint in place; a new source is built on every change to
            // either box.
            keyFramePanel.init(context, new KeyFramePanel.KeyFrameSource<Transform>() {
                @Override
                public final KeyFrame<Transform> getKeyFrameForAdd() {
                    return joint.keys;
                }

                @Override
                public final KeyFrame<Transform> getKeyFrameForInsert() {
                    return joint.keys;
                }

                @Override
                public final KeyFrame<Transform> getKeyFrameForRemove() {
                    return joint.keys;
                }
            });

            this.motionNameField.setText(motion.getName());
            this.jointNameField.setText(joint.getName());
            this.parentField.setText(Integer.toString(joint.getParent()));
        } else {
            // With nothing selected, the keyframe panel is given no context and no source.
            keyFramePanel.init(null, null);
            this.motionNameField.setText("");
            this.jointNameField.setText("");
            this.parentField.setText("");
        }
    }

    @BindAutoInit
    public final void widgetAutoInit() {
        // Binding must come first: the labels and listeners below, and later init, all use the
        // bound widgets.
        this.bindTo(this);

        this.motionLabel.setTextObject(Strings.motion);
        this.motionNameLabel.setTextObject(Strings.name);

        this.jointLabel.setTextObject(Strings.joint);
        this.jointNameLabel.setTextObject(Strings.name);

        this.parentLabel.setTextObject(Strings.parent);

        this.motionComboBox.addChangeListener(event -> updateSelection());
        this.jointComboBox.addChangeListener(event -> updateSelection());
    }
}
