/*
 * Edits a caller-owned Quat through a row of four text fields whose meaning follows the Mode, plus
 * a popup of Euler angles in degrees that a plus label opens. Edits in either place are parsed
 * into a new Quat and passed to applyQuat. applyQuat copies the new Quat into the held quaternion
 * in place, redraws the inline fields, and calls fireChange and the ChangeListener2 before and
 * after hooks around the change. The listening flag is cleared while refreshFields writes text, so
 * a redraw neither loops back into parsing nor sends notifications. A null quaternion blanks and
 * disables the inline fields.
 */
package ixledex.tool.ui.widget;

import app.Strings;

import ixledex.tool.plugin.ui.widget.ChangeListener2;

import com.ixledex.font.Anchor;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.io.log.Log;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Vec3;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.layout.LinearLayout;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Orientation;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.util.Array;

public class QuatField extends Panel {
    /**
     * NOTE: Fields is to show fields inline. Clicking the plus button sets popup to be shown.
     */

    private final TextField fieldX;
    /**
     * Holds w in Quaternion mode and the rotation angle in the axis-angle modes; it is hidden and
     * blank in the Euler modes.
     */
    private final TextField fieldY;
    private final TextField fieldZ;
    private final TextField fieldW;
    /**
     * A label styled as a button; clicking it opens the popup.
     */
    private final Label plusButton;

    /**
     * Holds the Euler angle fields and the reset button; its top-left corner is anchored to this
     * field's bottom-left, and it stays hidden until opened.
     */
    private final Panel popup;
    private final Label xLabel;
    private final Label yLabel;
    private final Label zLabel;
    /**
     * Always degrees around X, Y and Z, whatever the current mode.
     */
    private final TextField xAngleField;
    private final TextField yAngleField;
    private final TextField zAngleField;
    private final Label resetButton;

    /**
     * Copied into the quaternion by the reset button; null hides that button.
     */
    private Quat resetValue;
    private boolean editable;
    /**
     * False only while refreshFields rewrites the inline fields; applyQuat skips its notifications
     * while it is false.
     */
    private volatile boolean listening = true;

    /**
     * Called with beforeChange and afterChange around each change that applyQuat makes.
     */
    private final Array<ChangeListener2> changeEventListeners = new Array<>();

    private Mode mode = Mode.Quaternion;
    /**
     * Not copied: applyQuat writes into this same object. null means there is no value to show.
     */
    private Quat quaternion;

    public QuatField() {
        // Shared by the four inline fields. It reads all four, taking text that is not a number as
        // 0, and builds the Quat the mode describes. Example: in AxisAnglesDegree, fields 0, 0, 1
        // and 90 give axis (0, 0, 1) and angle toRadians(90), about 1.5708.
        ChangeListener changeListener = event -> {
            // read the final fields through an alias, they are assigned later in the constructor
            QuatField field = this;
            // listening is false while refreshFields sets text, so text written during a redraw is
            // not parsed back in halfway through.
            if (listening && quaternion != null) {
                float x = field.fieldX.getTextAsFloatOrSet(0.0f);
                float y = field.fieldY.getTextAsFloatOrSet(0.0f);
                float z = field.fieldZ.getTextAsFloatOrSet(0.0f);
                float w = field.fieldW.getTextAsFloatOrSet(0.0f);
                Quat quat = new Quat();
                switch (mode) {
                    case EulerAnglesDegree:
                        quat.setAnglesXYZ(MathFunc.toRadians(x), MathFunc.toRadians(y), MathFunc.toRadians(z));
                        break;
                    case EulerAnglesRadians:
                        quat.setAnglesXYZ(x, y, z);
                        break;
                    case AxisAnglesDegree:
                        quat.setAxisAngle(new Vec3(x, y, z), MathFunc.toRadians(w));
                        break;
                    case AxisAnglesRadians:
                        quat.setAxisAngle(new Vec3(x, y, z), w);
                        break;
                    case Quaternion:
                        quat.set(x, y, z, w);
                        break;
                }
                applyQuat(quat);
            }
        };

        fieldX = new TextField();
        fieldX.addChangeListener(changeListener);
        fieldX.getConstraint().fillWidth = true;
        fieldX.getConstraint().fillHeight = true;
        fieldX.getConstraint().weightX = 1f;
        fieldX.setInsets(0, 0, 0, 0);

        fieldY = new TextField();
        fieldY.addChangeListener(changeListener);
        fieldY.getConstraint().fillWidth = true;
        fieldY.getConstraint().fillHeight = true;
        fieldY.getConstraint().weightX = 1f;
        fieldY.setInsets(0, 0, 0, 0);

        fieldZ = new TextField();
        fieldZ.addChangeListener(changeListener);
        fieldZ.getConstraint().fillWidth = true;
        fieldZ.getConstraint().fillHeight = true;
        fieldZ.getConstraint().weightX = 1f;
        fieldZ.setInsets(0, 0, 0, 0);

        fieldW = new TextField();
        fieldW.addChangeListener(changeListener);
        fieldW.getConstraint().fillWidth = true;
        fieldW.getConstraint().fillHeight = true;
        fieldW.getConstraint().weightX = 1f;
        fieldW.setInsets(0, 0, 0, 0);

        plusButton = new Label();
        plusButton.setText("+");
        plusButton.setStyle("labelWithButton-default");
        plusButton.setSize(UI.scale(12), -1);
        plusButton.getConstraint().fillWidth = true;
        plusButton.getConstraint().fillHeight = true;
        plusButton.setInsets(0, 2, 0, 0);
        // Passes this field's viewport width to the popup, fills the angle fields from the current
        // quaternion, then shows the popup. refreshFields disables this label while quaternion is
        // null, and updateAnglesFields here needs it non-null.
        plusButton.addActionListener(event -> {
            QuatField field = this;
            int width = getViewportInternal().width;
            updateAnglesFields();
            field.popup.forceSize(width, 0);
            field.popup.setVisible(true);
        });

        add(fieldX);
        add(fieldY);
        add(fieldZ);
        add(fieldW);
        add(plusButton);
        // Children sit in one horizontal line in the order added: X, Y, Z, W, then the plus label.
        setLayout(new LinearLayout(Orientation.horizontal));

        // popup
        popup = new Panel();

        xLabel = new Label();
        yLabel = new Label();
        zLabel = new Label();
        xAngleField = new TextField();
        yAngleField = new TextField();
        zAngleField = new TextField();
        resetButton = new Label();

        // Popup grid: labels in column 0 and fields in column 1, on rows at gridY 0, -1 and -2,
        // with the reset button at -3 spanning both columns.
        xLabel.setText("X");
        xLabel.getConstraint().gridX = 0;
        xLabel.getConstraint().gridY = 0;
        xLabel.getConstraint().anchor = Anchor.Center;
        xAngleField.getConstraint().gridX = 1;
        xAngleField.getConstraint().gridY = 0;
        xAngleField.getConstraint().fillWidth = true;
        xAngleField.getConstraint().weightX = 1f;

        yLabel.setText("Y");
        yLabel.getConstraint().gridX = 0;
        yLabel.getConstraint().gridY = -1;
        yLabel.getConstraint().anchor = Anchor.Center;
        yAngleField.getConstraint().gridX = 1;
        yAngleField.getConstraint().gridY = -1;
        yAngleField.getConstraint().fillWidth = true;
        yAngleField.getConstraint().weightX = 1f;

        zLabel.setText("Z");
        zLabel.getConstraint().gridX = 0;
        zLabel.getConstraint().gridY = -2;
        zLabel.getConstraint().anchor = Anchor.Center;
        zAngleField.getConstraint().gridX = 1;
        zAngleField.getConstraint().gridY = -2;
        zAngleField.getConstraint().fillWidth = true;
        zAngleField.getConstraint().weightX = 1f;

        resetButton.setStyle("labelWithButton-default");
        // resetValue is still null here, so the reset button starts hidden until setResetValue
        // gets a value.
        setResetValue(resetValue);
        resetButton.setTextObject(Strings.reset);
        resetButton.getConstraint().gridX = 0;
        resetButton.getConstraint().gridY = -3;
        resetButton.getConstraint().gridWidth = 2;
        resetButton.getConstraint().anchor = Anchor.Center;

        // Angle fields are read as degrees and turned into radians, so 90, 0, 0 becomes a rotation
        // of about 1.5708 around X. It acts only while one of the seven fields reports adjusting.
        changeListener = event -> {
            if (isAdjusting()) {
                float xAngle = MathFunc.toRadians(xAngleField.getTextAsFloatOrSet(0f));
                float yAngle = MathFunc.toRadians(yAngleField.getTextAsFloatOrSet(0f));
                float zAngle = MathFunc.toRadians(zAngleField.getTextAsFloatOrSet(0f));
                Quat quat = new Quat();
                quat.setAnglesXYZ(xAngle, yAngle, zAngle);
                applyQuat(quat);
            }
        };
        xAngleField.addChangeListener(changeListener);
        yAngleField.addChangeListener(changeListener);
        zAngleField.addChangeListener(changeListener);

        // applyQuat redraws only the inline fields, so the angle fields are rewritten from the
        // reset value afterwards.
        resetButton.addActionListener(event -> {
            applyQuat(resetValue);
            updateAnglesFields();
        });

        popup.setStyle("panelWithBorder-default");
        popup.setInsets(0, 0, 0, 0);
        popup.setLocationAnchor(Anchor.TopLeft);
        popup.setLocationRef2(this);
        popup.setLocationRefAnchor(Anchor.BotLeft);
        popup.setLayout(new GridLayout());
        popup.add(xLabel);
        popup.add(xAngleField);
        popup.add(yLabel);
        popup.add(yAngleField);
        popup.add(zLabel);
        popup.add(zAngleField);
        popup.add(resetButton);
        popup.setVisible(false);

        setPopup(popup);

        // quaternion is still null, so this blanks and disables the inline fields and the plus
        // label.
        refreshFields();
    }

    /**
     * Repeats the popup setup from the constructor on the same widgets; each call adds one more
     * change listener to every angle field and one more action listener to the reset button.
     */
    private void buildPopup() {
        xLabel.setText("X");
        xLabel.getConstraint().gridX = 0;
        xLabel.getConstraint().gridY = 0;
        xLabel.getConstraint().anchor = Anchor.Center;
        xAngleField.getConstraint().gridX = 1;
        xAngleField.getConstraint().gridY = 0;
        xAngleField.getConstraint().fillWidth = true;
        xAngleField.getConstraint().weightX = 1f;

        yLabel.setText("Y");
        yLabel.getConstraint().gridX = 0;
        yLabel.getConstraint().gridY = -1;
        yLabel.getConstraint().anchor = Anchor.Center;
        yAngleField.getConstraint().gridX = 1;
        yAngleField.getConstraint().gridY = -1;
        yAngleField.getConstraint().fillWidth = true;
        yAngleField.getConstraint().weightX = 1f;

        zLabel.setText("Z");
        zLabel.getConstraint().gridX = 0;
        zLabel.getConstraint().gridY = -2;
        zLabel.getConstraint().anchor = Anchor.Center;
        zAngleField.getConstraint().gridX = 1;
        zAngleField.getConstraint().gridY = -2;
        zAngleField.getConstraint().fillWidth = true;
        zAngleField.getConstraint().weightX = 1f;

        resetButton.setStyle("labelWithButton-default");
        setResetValue(resetValue);
        resetButton.setTextObject(Strings.reset);
        resetButton.getConstraint().gridX = 0;
        resetButton.getConstraint().gridY = -3;
        resetButton.getConstraint().gridWidth = 2;
        resetButton.getConstraint().anchor = Anchor.Center;

        ChangeListener changeListener = event -> {
            if (isAdjusting()) {
                float xAngle = MathFunc.toRadians(xAngleField.getTextAsFloatOrSet(0f));
                float yAngle = MathFunc.toRadians(yAngleField.getTextAsFloatOrSet(0f));
                float zAngle = MathFunc.toRadians(zAngleField.getTextAsFloatOrSet(0f));
                Quat quat = new Quat();
                quat.setAnglesXYZ(xAngle, yAngle, zAngle);
                applyQuat(quat);
            }
        };
        xAngleField.addChangeListener(changeListener);
        yAngleField.addChangeListener(changeListener);
        zAngleField.addChangeListener(changeListener);

        resetButton.addActionListener(event -> {
            applyQuat(resetValue);
            updateAnglesFields();
        });

        popup.setStyle("panelWithBorder-default");
        popup.setInsets(0, 0, 0, 0);
        popup.setLocationAnchor(Anchor.TopLeft);
        popup.setLocationRef2(this);
        popup.setLocationRefAnchor(Anchor.BotLeft);
        popup.setLayout(new GridLayout());
        popup.add(xLabel);
        popup.add(xAngleField);
        popup.add(yLabel);
        popup.add(yAngleField);
        popup.add(zLabel);
        popup.add(zAngleField);
        popup.add(resetButton);
        popup.setVisible(false);

        setPopup(popup);
    }

    /**
     * Same steps as the plus label's action: size to this field's viewport width, refresh the
     * angles, then show.
     */
    private void showPopup() {
        int width = getViewportInternal().width;
        updateAnglesFields();
        popup.forceSize(width, 0);
        popup.setVisible(true);
    }

    /**
     * Needs a non-null quaternion; writes its Euler angles in degrees, so a quarter turn around Y
     * shows about 90 in the Y field.
     */
    private void updateAnglesFields() {
        Vec3 anglesXYZ = new Vec3();
        quaternion.getAnglesXYZ(anglesXYZ);
        xAngleField.setText(Float.toString(MathFunc.toDegrees(anglesXYZ.x)));
        yAngleField.setText(Float.toString(MathFunc.toDegrees(anglesXYZ.y)));
        zAngleField.setText(Float.toString(MathFunc.toDegrees(anglesXYZ.z)));
    }

    /**
     * Clears listening first, so the setText calls below are not parsed back into the quaternion,
     * and sets it again at the end.
     */
    private void refreshFields() {
        listening = false;
        boolean enabled = quaternion != null;
        if (enabled) {
            switch (mode) {
                case EulerAnglesDegree: {
                    Vec3 xyz = new Vec3();
                    quaternion.getAnglesXYZ(xyz);
                    fieldX.setText(Float.toString(MathFunc.toDegrees(xyz.x)));
                    fieldY.setText(Float.toString(MathFunc.toDegrees(xyz.y)));
                    fieldZ.setText(Float.toString(MathFunc.toDegrees(xyz.z)));
                    // Euler modes need only three numbers, so W is blanked and hidden.
                    fieldW.setText("");
                    fieldW.setVisible(false);
                    break;
                }
                case EulerAnglesRadians: {
                    Vec3 xyz = new Vec3();
                    quaternion.getAnglesXYZ(xyz);
                    fieldX.setText(Float.toString(xyz.x));
                    fieldY.setText(Float.toString(xyz.y));
                    fieldZ.setText(Float.toString(xyz.z));
                    fieldW.setText("");
                    fieldW.setVisible(false);
                    break;
                }
                case AxisAnglesDegree: {
                    Vec3 axis = new Vec3();
                    // getAxisAngle fills axis and returns the angle in radians, which the degree
                    // mode converts for display.
                    float angle = quaternion.getAxisAngle(axis);
                    fieldX.setText(Float.toString(axis.x));
                    fieldY.setText(Float.toString(axis.y));
                    fieldZ.setText(Float.toString(axis.z));
                    fieldW.setText(Float.toString(MathFunc.toDegrees(angle)));
                    fieldW.setVisible(true);
                    break;
                }
                case AxisAnglesRadians: {
                    Vec3 axis = new Vec3();
                    float angle = quaternion.getAxisAngle(axis);
                    fieldX.setText(Float.toString(axis.x));
                    fieldY.setText(Float.toString(axis.y));
                    fieldZ.setText(Float.toString(axis.z));
                    fieldW.setText(Float.toString(angle));
                    fieldW.setVisible(true);
                    break;
                }
                // Components are shown as stored, so the identity (0, 0, 0, 1) shows as 0.0, 0.0,
                // 0.0 and 1.0.
                case Quaternion: {
                    fieldX.setText(Float.toString(quaternion.getX()));
                    fieldY.setText(Float.toString(quaternion.getY()));
                    fieldZ.setText(Float.toString(quaternion.getZ()));
                    fieldW.setText(Float.toString(quaternion.getW()));
                    fieldW.setVisible(true);
                    break;
                }
            }
        } else {
            // With no quaternion, all four fields are blank and W is hidden; below, every field
            // and the plus label are disabled.
            fieldX.setText("");
            fieldY.setText("");
            fieldZ.setText("");
            fieldW.setText("");
            fieldW.setVisible(false);
        }
        fieldX.setEnabled(enabled);
        fieldY.setEnabled(enabled);
        fieldZ.setEnabled(enabled);
        fieldW.setEnabled(enabled);
        plusButton.setEnabled(enabled);
        listening = true;
    }

    /**
     * Same parsing as the inline listener, without its listening check; does nothing while
     * quaternion is null.
     */
    private void applyFields() {
        if (quaternion != null) {
            float x = fieldX.getTextAsFloatOrSet(0.0f);
            float y = fieldY.getTextAsFloatOrSet(0.0f);
            float z = fieldZ.getTextAsFloatOrSet(0.0f);
            float w = fieldW.getTextAsFloatOrSet(0.0f);
            Quat quat = new Quat();
            switch (mode) {
                case EulerAnglesDegree: {
                    quat.setAnglesXYZ(MathFunc.toRadians(x), MathFunc.toRadians(y), MathFunc.toRadians(z));
                    break;
                }
                case EulerAnglesRadians: {
                    quat.setAnglesXYZ(x, y, z);
                    break;
                }
                case AxisAnglesDegree:
                    quat.setAxisAngle(new Vec3(x, y, z), MathFunc.toRadians(w));
                    break;
                case AxisAnglesRadians:
                    quat.setAxisAngle(new Vec3(x, y, z), w);
                    break;
                case Quaternion:
                    quat.set(x, y, z, w);
                    break;
            }
            applyQuat(quat);
        }
    }

    /**
     * Needs a non-null quaternion. Does nothing when quaternion.equals(quat), so no events go out.
     * Otherwise the order is beforeChange, copy into quaternion, redraw, fireChange, afterChange,
     * with the notifications sent only while listening.
     */
    private void applyQuat(Quat quat) {
        if (!quaternion.equals(quat)) {
            if (listening)
                notifyBeforeChange();
            quaternion.set(quat);
            refreshFields();
            if (listening) {
                fireChange();
                notifyAfterChange();
            }
        }
    }

    /**
     * Compared by reference: passing the same object again does not redraw, so after changing it
     * from outside, call onExternalSet. Listeners are not notified.
     */
    public final void setQuaternion(Quat quaternion) {
        if (this.quaternion != quaternion) {
            this.quaternion = quaternion;
            refreshFields();
        }
    }

    public final Quat getQuaternion() {
        // Returns the held object itself, the one applyQuat writes into.
        return quaternion;
    }

    /**
     * Only the display changes; the quaternion keeps its value and is redrawn in the new mode.
     */
    public final void setMode(Mode mode) {
        if (this.mode != mode) {
            this.mode = mode;
            onExternalSet();
        }
    }

    public final Mode getMode() {
        return mode;
    }

    /**
     * null hides the reset button; any other value shows it.
     */
    public final void setResetValue(Quat resetValue) {
        this.resetValue = resetValue;
        resetButton.setVisible(this.resetValue != null);
    }

    public final Quat getResetValue() {
        return resetValue;
    }

    /**
     * Redraws after an outside change; it closes the popup when there is no quaternion, or
     * refreshes the popup's angles when it is open.
     */
    public final void onExternalSet() {
        refreshFields();
        if (quaternion == null) popup.setVisible(false);
        else if (popup.isVisible())
            updateAnglesFields();
    }

    /**
     * True when any of the seven text fields, inline or popup, reports its value as adjusting.
     */
    private boolean isAdjusting() {
        return fieldX.isValueAdjusting() || fieldY.isValueAdjusting() || fieldZ.isValueAdjusting() ||
                fieldW.isValueAdjusting() || xAngleField.isValueAdjusting() || yAngleField.isValueAdjusting() ||
                zAngleField.isValueAdjusting();
    }

    /**
     * Applies to all seven text fields; the flag only records the last call.
     */
    public final void setEditable(boolean editable) {
        this.editable = editable;
        fieldX.setEditable(editable);
        fieldY.setEditable(editable);
        fieldZ.setEditable(editable);
        fieldW.setEditable(editable);
        xAngleField.setEditable(editable);
        yAngleField.setEditable(editable);
        zAngleField.setEditable(editable);
    }

    public final boolean isEditable() {
        return editable;
    }

    /**
     * Applies to all seven text fields; isDelayEvents reads fieldX alone as the answer for all of
     * them.
     */
    public final void setDelayEvents(boolean delayEvents) {
        fieldX.setDelayEvents(delayEvents);
        fieldY.setDelayEvents(delayEvents);
        fieldZ.setDelayEvents(delayEvents);
        fieldW.setDelayEvents(delayEvents);
        xAngleField.setDelayEvents(delayEvents);
        yAngleField.setDelayEvents(delayEvents);
        zAngleField.setDelayEvents(delayEvents);
    }

    public final boolean isDelayEvents() {
        return fieldX.isDelayEvents();
    }

    /**
     * Panel-level listeners, separate from the ChangeListener2 list that notifyBeforeChange and
     * notifyAfterChange feed.
     */
    @Override
    public final boolean addChangeListener(ChangeListener changeListener) {
        return super.addChangeListener(changeListener);
    }

    @Override
    public boolean removeChangeListener(ChangeListener changeListener) {
        return super.removeChangeListener(changeListener);
    }

    public void addChangeEventListener(ChangeListener2 changeListener) {
        changeEventListeners.add(changeListener);
    }

    public boolean removeChangeEventListener(ChangeListener2 changeListener) {
        return changeEventListeners.remove(changeListener);
    }

    /**
     * Each listener runs in its own try block and anything thrown is logged, so one failing
     * listener neither stops the others nor cancels the change.
     */
    private void notifyBeforeChange() {
        for (ChangeListener2 changeEventListener : changeEventListeners) {
            try {
                changeEventListener.beforeChange();
            } catch (Throwable t) {
                Log.printStack(t);
            }
        }
    }

    /**
     * Same guard as notifyBeforeChange, run after the quaternion is updated and fireChange has
     * run.
     */
    private void notifyAfterChange() {
        for (ChangeListener2 changeEventListener : changeEventListeners) {
            try {
                changeEventListener.afterChange();
            } catch (Throwable t) {
                Log.printStack(t);
            }
        }
    }

    /**
     * Sets what the four inline fields mean: Euler X, Y, Z angles in degrees or radians, an axis
     * plus angle in degrees or radians, or the raw x, y, z, w components.
     */
    public enum Mode {
        EulerAnglesDegree, EulerAnglesRadians, AxisAnglesDegree, AxisAnglesRadians, Quaternion
    }
}
