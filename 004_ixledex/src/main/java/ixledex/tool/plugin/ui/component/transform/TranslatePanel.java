/*
 * Edits a position vector through three numeric fields. Any field change reads all three values
 * and passes them to commitPosition. commitPosition copies them into the held vector, redraws the
 * fields with listening off, and notifies ChangeListener2 listeners before and after the change as
 * well as the panel's own change listeners. The reset label commits resetValue, zero by default,
 * the same way. Passing null to setPosition blanks the fields and disables the panel.
 */
package ixledex.tool.plugin.ui.component.transform;

import app.Strings;

import ixledex.tool.plugin.ui.widget.ChangeListener2;
import ixledex.tool.plugin.ui.widget.NumericField;

import com.ixledex.io.event.ChangeListener;
import com.ixledex.io.log.Log;
import com.ixledex.math.Vec3;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

@WidgetXml("/ixledex/tool/plugin/ui/component/transform/translate-panel.ui.json")
public class TranslatePanel extends Panel {

    @BindToName("x")
    private NumericField positionX;
    @BindToName("y")
    private NumericField positionY;
    @BindToName("z")
    private NumericField positionZ;

    @BindToName("reset")
    private Label resetLabel;

    private boolean editable;

    /**
     * False only while refreshFields writes into the fields, so those writes do not re-enter the
     * field handler or trigger notifications.
     */
    private volatile boolean listening = true;
    /**
     * Held by reference and updated in place by commitPosition, so a caller that passed it to
     * setPosition sees the edits.
     */
    private Vec3 position;
    /**
     * Position committed by the reset label; null hides that label.
     */
    private Vec3 resetValue = Vec3.ZERO;

    private final Array<ChangeListener2> changeEventListeners = new Array<ChangeListener2>();

    @BindAutoInit
    public final void widgetAutoInit() {
        bindTo(this);

        // One handler serves all three fields, since each change commits the full vector.
        ChangeListener handler = e -> {
            if (listening) {
                applyFieldValues();
            }
        };

        positionX.addChangeListener(handler);
        positionY.addChangeListener(handler);
        positionZ.addChangeListener(handler);

        resetLabel.addActionListener(e -> {
            commitPosition(resetValue);
        });
        resetLabel.setTextObject(Strings.reset);

        // Runs after the listeners are attached and reapplies any position and reset value set
        // before initialisation.
        refreshFields();
        setPosition(position);
        setResetValue(resetValue);
    }

    private void refreshFields() {
        listening = false;

        if (position != null) {
            positionX.setNumeric(position.x);
            positionY.setNumeric(position.y);
            positionZ.setNumeric(position.z);
        } else {
            positionX.setNumeric((Float) null);
            positionY.setNumeric((Float) null);
            positionZ.setNumeric((Float) null);
        }
        listening = true;
    }

    /**
     * All three fields are read on every change, so an edit of one axis keeps the other two as
     * shown.
     */
    private void applyFieldValues() {
        final float px = positionX.getNumeric();
        final float py = positionY.getNumeric();
        final float pz = positionZ.getNumeric();

        commitPosition(new Vec3(px, py, pz));
    }

    /**
     * Requires a non-null position from setPosition, since it is compared and then written in
     * place; equal values are skipped so no events fire. Notifications go out only while
     * listening.
     */
    private void commitPosition(Vec3 position) {
        if (!this.position.equals(position)) {
            if (listening) {
                notifyBeforeChange();
            }

            this.position.set(position);

            refreshFields();

            if (listening) {
                fireChange();
                notifyAfterChange();
            }
        }
    }

    public final void setPosition(Vec3 position) {
        this.position = position;
        refreshFields();
        setEnabled(position != null);
    }

    public final void setResetValue(Vec3 resetValue) {
        this.resetValue = resetValue;
        resetLabel.setVisible(resetValue != null);
    }

    public void setIncrement(float increment) {
        positionX.setIncrement(increment);
        positionY.setIncrement(increment);
        positionZ.setIncrement(increment);
    }

    /**
     * True while any of the three fields is being adjusted.
     */
    public final boolean isValueAdjusting() {
        return positionX.isValueAdjusting()
                || positionY.isValueAdjusting()
                || positionZ.isValueAdjusting();
    }

    public final void setEditable(boolean editable) {
        this.editable = editable;
        positionX.setEditable(editable);
        positionY.setEditable(editable);
        positionZ.setEditable(editable);
    }

    /**
     * Applied to all three fields, so isDelayEvents reads only positionX.
     */
    public final void setDelayEvents(boolean delayEvents) {
        positionX.setDelayEvents(delayEvents);
        positionY.setDelayEvents(delayEvents);
        positionZ.setDelayEvents(delayEvents);
    }

    public final boolean isDelayEvents() {
        final boolean delayEvents = positionX.isDelayEvents();
        return delayEvents;
    }

    @Override
    public final boolean addChangeListener(ChangeListener la) {
        final boolean result = super.addChangeListener(la);
        return result;
    }

    @Override
    public boolean removeChangeListener(ChangeListener la) {
        boolean result = super.removeChangeListener(la);
        return result;
    }

    public void addChangeEventListener(ChangeListener2 la) {
        changeEventListeners.add(la);
    }

    public boolean removeChangeEventListener(ChangeListener2 la) {
        boolean result = changeEventListeners.remove(la);
        return result;
    }

    /**
     * Each listener's failure is logged so the remaining listeners are still called.
     */
    private void notifyBeforeChange() {
        for (ChangeListener2 la : changeEventListeners) {
            try {
                la.beforeChange();
            } catch (Throwable th) {
                Log.printStack(th);
            }
        }
    }

    private void notifyAfterChange() {
        for (ChangeListener2 la : changeEventListeners) {
            try {
                la.afterChange();
            } catch (Throwable th) {
                Log.printStack(th);
            }
        }
    }

    public boolean isEditable() {
        return editable;
    }

    public Vec3 getPosition() {
        return position;
    }

}
