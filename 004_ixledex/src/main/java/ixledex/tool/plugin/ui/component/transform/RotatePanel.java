/*
 * Edits a rotation as three Euler angles in degrees, read and written through Quat's ZYX angle
 * methods. In local-axis mode the typed angles are the absolute rotation. In world-axis mode the
 * change since the last shown angles becomes a delta rotation, composed onto the current one. The
 * updating flag stops field rewrites done by updateFields from being taken as user edits, and
 * applyRotation notifies plain change listeners and ChangeListener2 handlers around each change.
 */
package ixledex.tool.plugin.ui.component.transform;

import app.Strings;

import ixledex.tool.plugin.ui.widget.ChangeListener2;
import ixledex.tool.plugin.ui.widget.NumericField;

import com.ixledex.io.event.ChangeListener;
import com.ixledex.io.event.FocusEvent;
import com.ixledex.io.event.FocusListener;
import com.ixledex.io.log.Log;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Vec3;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

import java.util.Objects;

/**
 * Panel with numeric fields representing object rotation
 *
 */
@WidgetXml("/ixledex/tool/plugin/ui/component/transform/rotate-panel.ui.json")
public class RotatePanel extends Panel {

    @BindToName("x")
    private NumericField xField;
    @BindToName("y")
    private NumericField yField;
    @BindToName("z")
    private NumericField zField;
    @BindToName("localAxis")
    private CheckBox localAxisCheckBox;
    @BindToName("reset")
    private Label resetLabel;
    private boolean editable;
    /**
     * False only while updateFields rewrites the fields, so the field listener ignores those
     * changes.
     */
    private volatile boolean updating = true;
    /**
     * Shared with the caller of setRotation, because applyRotation writes into this same object;
     * null disables the panel.
     */
    private Quat rotation;
    private Quat resetValue = Quat.IDENTITY;
    /**
     * Degrees last shown in the fields, used as the base for world-axis deltas.
     */
    private Vec3 lastAngles = new Vec3();
    private final Array<ChangeListener2> changeHandlers = new Array<>();

    @BindAutoInit
    public final void widgetAutoInit() {
        bindTo(this);
        // Runs on any field change and reads all three fields, not just the one that changed.
        ChangeListener listener = event -> {
            if (updating) {
                Quat newRotation = new Quat();
                Vec3 offset = new Vec3(xField.getNumeric().floatValue(), yField.getNumeric().floatValue(),
                        zField.getNumeric().floatValue());
                if (localAxisCheckBox.isSelected()) {
                    // Local axis: the fields are absolute angles; for example, fields 90, 0, 0
                    // pass 1.5708, 0, 0 to setAnglesZYX.
                    newRotation.setAnglesZYX(toRadians(offset.x), toRadians(offset.y), toRadians(offset.z));
                } else {
                    // world axis: rotate by the change of the angles on top of the current rotation
                    Vec3 deltaAngles = new Vec3().subtract(offset, lastAngles);
                    // Example: last angles (30,0,0) and fields now at (45,0,0) give a delta of
                    // (15,0,0) degrees, composed with the current rotation with the delta first.
                    newRotation.setAnglesZYX(toRadians(deltaAngles.x), toRadians(deltaAngles.y),
                            toRadians(deltaAngles.z));
                    newRotation.multiply(newRotation, rotation);
                }
                // Updated here as well, because updateFields skips any axis whose field is still
                // being adjusted.
                lastAngles.set(offset);
                applyRotation(newRotation);
            }
        };
        xField.addChangeListener(listener);
        yField.addChangeListener(listener);
        zField.addChangeListener(listener);
        FocusListener focusHandler = new FocusListener() {

            // Leaving a field rewrites all three from the actual rotation, replacing typed text
            // with normalized angles.
            @Override
            public final void focusLost(FocusEvent event) {
                updateFields();
            }
        };
        xField.addFocusListener(focusHandler);
        yField.addFocusListener(focusHandler);
        zField.addFocusListener(focusHandler);
        localAxisCheckBox.setTextObject(Strings.localAxis);
        localAxisCheckBox.addChangeListener(event -> updateFields());
        resetLabel.addActionListener(event -> applyRotation(resetValue));
        resetLabel.setTextObject(Strings.reset);

        // Initial sync with whatever rotation and reset value are set; a null rotation blanks the
        // fields and disables the panel.
        updateFields();
        setRotation(rotation);
        setResetValue(resetValue);
    }

    /**
     * World axis is stored as the inverse of the local-axis checkbox.
     */
    public void setWorldAxis(boolean value) {
        localAxisCheckBox.setSelected(!value);
    }

    public boolean isWorldAxis() {
        return !localAxisCheckBox.isSelected();
    }

    /**
     * Convert from radians to degrees and round to two digits.
     */
    private float normalizeDegrees(float angle) {
        // A negative result gets 360 added once: -0.5 rad is about -28.648 degrees, which becomes
        // 331.352 and is rounded to 331.35.
        angle = MathFunc.toDegrees(angle);
        if (angle < 0) {
            angle += 360.0f;
        }
        return MathFunc.roundByDigits(angle, 2);
    }

    /**
     * Degrees to radians with a float pi; for example, 180 gives 3.1415927.
     */
    private float toRadians(float angle) {
        return angle * 3.1415927f / 180.0f;
    }

    /**
     * Reloads the fields from rotation with updating off, skipping any field the user is adjusting
     * so that edit is not overwritten; a null rotation empties all three.
     */
    private void updateFields() {
        updating = false;
        if (rotation != null) {
            Vec3 angles = new Vec3();
            rotation.getAnglesZYX(angles);
            if (!xField.isValueAdjusting()) {
                lastAngles.x = normalizeDegrees(angles.x);
                xField.setNumeric(lastAngles.x);
            }
            if (!yField.isValueAdjusting()) {
                lastAngles.y = normalizeDegrees(angles.y);
                yField.setNumeric(lastAngles.y);
            }
            if (!zField.isValueAdjusting()) {
                lastAngles.z = normalizeDegrees(angles.z);
                zField.setNumeric(lastAngles.z);
            }
        } else {
            xField.setNumeric(null);
            yField.setNumeric(null);
            zField.setNumeric(null);
        }
        updating = true;
    }

    /**
     * Does nothing when the new value equals the current one. Otherwise it copies the value into
     * rotation, reloads the fields, and wraps the change in beforeChange, change and afterChange
     * notifications.
     */
    private void applyRotation(Quat newRotation) {
        if (!Objects.equals(rotation, newRotation)) {
            if (updating) {
                fireBeforeChange();
            }
            rotation.set(newRotation);
            updateFields();
            if (updating) {
                fireChange();
                fireAfterChange();
            }
        }
    }

    public final void setRotation(Quat newRotation) {
        rotation = newRotation;
        updateFields();
        setEnabled(rotation != null);
    }

    public final void setResetValue(Quat value) {
        resetValue = value;
        resetLabel.setVisible(value != null);
    }

    public void setIncrement(float value) {
        xField.setIncrement(value);
        yField.setIncrement(value);
        zField.setIncrement(value);
    }

    /**
     * Flag specifies that this text field is under attribute editing are now.
     *
     */
    public final boolean isValueAdjusting() {
        return xField.isValueAdjusting() || yField.isValueAdjusting() || zField.isValueAdjusting();
    }

    /**
     * Sets flag specifies that this field can be edited by user.
     *
     * @param editable {@code true} if value can be edited by user, {@code false} if value can be edited
     * programmatically only.
     */
    public final void setEditable(boolean editable) {
        this.editable = editable;
        xField.setEditable(editable);
        yField.setEditable(editable);
        zField.setEditable(editable);
    }

    public final void setDelayEvents(boolean value) {
        xField.setDelayEvents(value);
        yField.setDelayEvents(value);
        zField.setDelayEvents(value);
    }

    /**
     * The setter keeps all three fields alike, so the x field stands for all of them.
     */
    public final boolean isDelayEvents() {
        return xField.isDelayEvents();
    }

    @Override
    public final boolean addChangeListener(ChangeListener listener) {
        return super.addChangeListener(listener);
    }

    @Override
    public boolean removeChangeListener(ChangeListener listener) {
        return super.removeChangeListener(listener);
    }

    public void addChangeEventListener(ChangeListener2 changeEventHandler) {
        changeHandlers.add(changeEventHandler);
    }

    public boolean removeChangeEventListener(ChangeListener2 changeEventHandler) {
        return changeHandlers.remove(changeEventHandler);
    }

    /**
     * Each handler runs in its own try block, so a handler that throws is logged and the rest
     * still run.
     */
    private void fireBeforeChange() {
        for (ChangeListener2 handler : changeHandlers) {
            try {
                handler.beforeChange();
            } catch (Throwable t) {
                Log.printStack(t);
            }
        }
    }

    private void fireAfterChange() {
        for (ChangeListener2 handler : changeHandlers) {
            try {
                handler.afterChange();
            } catch (Throwable t) {
                Log.printStack(t);
            }
        }
    }

    public CheckBox getLocalAxis() {
        return localAxisCheckBox;
    }

    public boolean isEditable() {
        return editable;
    }

    public Quat getRotation() {
        return rotation;
    }
}
