/*
 * Lets the user edit a caller-supplied Vec4 in place, through four text fields and a popup of four
 * numeric fields with an optional reset button. widgetAutoInit binds the child widgets from the
 * layout and registers one shared listener on each group. Any edit reaches applyVector, which
 * compares the new value, copies it into the shared vector, rewrites the texts, then fires change
 * events. External code changes the edited instance with setVector, or calls onExternalSet after
 * changing its components itself. A volatile eventsEnabled flag keeps programmatic text rewrites
 * from being read back as edits.
 */
package ixledex.tool.plugin.ui.widget.math;

import app.Strings;

import ixledex.tool.plugin.ui.widget.NumericField;
import ixledex.tool.plugin.ui.widget.ChangeListener2;

import com.ixledex.io.event.ChangeListener;
import com.ixledex.io.log.Log;
import com.ixledex.math.Vec4;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

/**
 * Text fields with a dropdown popup panel to edit a Vec4.
 */
@WidgetXml("/ixledex/tool/plugin/ui/widget/math/vec4-field.ui.json")
public class Vec4Field extends Panel {

    private @BindToName("x") TextField xField;

    private @BindToName("y") TextField yField;

    private @BindToName("z") TextField zField;

    private @BindToName("w") TextField wField;

    private @BindToName("button") Label popupButton;

    private @BindToName("popupPanel") Panel popupPanel;

    private @BindToName("_x") NumericField xNumeric;

    private @BindToName("_y") NumericField yNumeric;

    private @BindToName("_z") NumericField zNumeric;

    private @BindToName("_w") NumericField wNumeric;

    private @BindToName("_reset") Label resetButton;

    private Vec4 resetValue;

    private boolean editable;

    /**
     * Cleared only for the duration of updateTexts; the text listener and applyVector's
     * notifications check it.
     */
    private volatile boolean eventsEnabled = true;

    /**
     * Receives beforeChange and afterChange around every applied edit, in addition to the Panel
     * listeners reached by fireChange.
     */
    private final Array<ChangeListener2> changeEventListeners = new Array();

    /**
     * Shared with the caller and edited in place through set. When null, the texts are cleared,
     * the fields and popup button are disabled, and an open popup is hidden.
     */
    private Vec4 vector;

    @BindAutoInit
    public final void widgetAutoInit() {
        // Must precede everything else here, because the bound widget fields stay unset until it
        // runs.
        bindTo(this);
        com.ixledex.io.event.ChangeListener textListener = event -> {
            if (eventsEnabled) {
                if (vector != null) {
                    float x = xField.getTextAsFloatOrSet(vector.x);
                    float y = yField.getTextAsFloatOrSet(vector.y);
                    float z = zField.getTextAsFloatOrSet(vector.z);
                    // The current vector's component is passed as the fallback for each field's
                    // text.
                    float w = wField.getTextAsFloatOrSet(vector.w);
                    applyVector(new Vec4(x, y, z, w));
                }
            }
        };
        xField.addChangeListener(textListener);
        yField.addChangeListener(textListener);
        zField.addChangeListener(textListener);
        wField.addChangeListener(textListener);
        popupButton.setSize(UI.scale(12), -1);
        popupButton.addActionListener(event -> {
            // Sizes the popup to this widget's viewport width after loading the numerics with the
            // current vector.
            int width = getViewportInternal().width;
            updateNumerics();
            popupPanel.forceSize(width, 0);
            popupPanel.setVisible(true);
        });
        popupPanel.setLocationRef2(this);
        resetButton.setTextObject(Strings.reset);
        // Applies the reset value already stored, so the reset button's visibility matches it from
        // the start.
        setResetValue(resetValue);
        com.ixledex.io.event.ChangeListener numericListener = event -> {
            // Acts only while some field reports it is adjusting, so a change that isn't flagged
            // that way never reaches applyVector.
            if (isValueAdjusting()) {
                float x = xNumeric.getNumeric();
                float y = yNumeric.getNumeric();
                float z = zNumeric.getNumeric();
                float w = wNumeric.getNumeric();
                applyVector(new Vec4(x, y, z, w));
            }
        };
        xNumeric.addChangeListener(numericListener);
        yNumeric.addChangeListener(numericListener);
        zNumeric.addChangeListener(numericListener);
        wNumeric.addChangeListener(numericListener);
        resetButton.addActionListener(event -> {
            // Copies the reset value into the vector and then the numerics, which applyVector
            // leaves untouched.
            applyVector(resetValue);
            updateNumerics();
        });
        // Initial sync, so the fields show the vector's components, or show empty and disabled
        // when there is none.
        updateTexts();

    }

    private void initListeners() {
        resetButton.setTextObject(Strings.reset);
        setResetValue(resetValue);
        com.ixledex.io.event.ChangeListener listener = event -> {
            if (isValueAdjusting()) {
                float x = xNumeric.getNumeric();
                float y = yNumeric.getNumeric();
                float z = zNumeric.getNumeric();
                float w = wNumeric.getNumeric();
                applyVector(new Vec4(x, y, z, w));
            }
        };
        xNumeric.addChangeListener(listener);
        yNumeric.addChangeListener(listener);
        zNumeric.addChangeListener(listener);
        wNumeric.addChangeListener(listener);
        resetButton.addActionListener(event -> {
            applyVector(resetValue);
            updateNumerics();
        });
    }

    private void showPopup() {
        int width = getViewportInternal().width;
        updateNumerics();
        popupPanel.forceSize(width, 0);
        popupPanel.setVisible(true);
    }

    private void updateNumerics() {
        xNumeric.setNumeric(vector.x);
        yNumeric.setNumeric(vector.y);
        zNumeric.setNumeric(vector.z);
        wNumeric.setNumeric(vector.w);
    }

    private void updateTexts() {
        // Prevents the setText calls below from looping back through the text listener into
        // applyVector.
        eventsEnabled = false;

        boolean hasVector;
        if (hasVector = (vector != null)) {
            xField.setText(Float.toString(vector.x));
            yField.setText(Float.toString(vector.y));
            zField.setText(Float.toString(vector.z));
            wField.setText(Float.toString(vector.w));
        } else {
            xField.setText(null);
            yField.setText(null);
            zField.setText(null);
            wField.setText(null);
        }
        // Enabled state follows whether a vector exists; the numerics are not touched here.
        xField.setEnabled(hasVector);
        yField.setEnabled(hasVector);
        zField.setEnabled(hasVector);
        wField.setEnabled(hasVector);
        popupButton.setEnabled(hasVector);

        eventsEnabled = true;
    }

    private void commitTexts() {
        if (vector != null) {
            float x = xField.getTextAsFloatOrSet(vector.x);
            float y = yField.getTextAsFloatOrSet(vector.y);
            float z = zField.getTextAsFloatOrSet(vector.z);
            float w = wField.getTextAsFloatOrSet(vector.w);
            applyVector(new Vec4(x, y, z, w));
        }
    }

    private void applyVector(Vec4 vec) {
        // Uses equals, not identity, so an edit that restores the same four values, such as (1, 2,
        // 3, 4), fires nothing.
        if (vector.equals(vec)) {
            return;
        }
        // beforeChange is sent before the vector is mutated, so listeners can still read the old
        // components.
        if (eventsEnabled) {
            notifyBeforeChange();
        }
        // Copies components into the caller's instance; anyone holding that reference sees the
        // edit at once.
        vector.set(vec);
        updateTexts();
        if (eventsEnabled) {
            fireChange();
            notifyAfterChange();
        }
    }

    public final void setVector(Vec4 vector) {
        // The same instance is ignored even if its components changed; use onExternalSet to
        // refresh in that case.
        if (this.vector == vector) {
            return;
        }
        this.vector = vector;
        onExternalSet();
    }

    public final void setResetValue(Vec4 resetValue) {
        this.resetValue = resetValue;
        // The reset button shows only when a reset value exists.
        resetButton.setVisible(resetValue != null);
    }

    /**
     * Call after changing the bound vector's components from outside. It rewrites the texts and,
     * if the popup is open, reloads the numerics or closes the popup when the vector is null.
     */
    public final void onExternalSet() {
        updateTexts();
        if (popupPanel.isVisible()) {
            if (vector != null) {
                updateNumerics();
            } else {
                popupPanel.setVisible(false);
            }
        }
    }

    public final boolean isValueAdjusting() {
        // Any one of the eight child fields adjusting counts as the whole widget adjusting.
        return xField.isValueAdjusting() || yField.isValueAdjusting() || zField.isValueAdjusting() || wField.isValueAdjusting()
                || xNumeric.isValueAdjusting() || yNumeric.isValueAdjusting() || zNumeric.isValueAdjusting() || wNumeric.isValueAdjusting();
    }

    /**
     * Stored for isEditable and passed to all eight fields; the buttons are not changed.
     */
    public final void setEditable(boolean editable) {
        this.editable = editable;
        xField.setEditable(editable);
        yField.setEditable(editable);
        zField.setEditable(editable);
        wField.setEditable(editable);
        xNumeric.setEditable(editable);
        yNumeric.setEditable(editable);
        zNumeric.setEditable(editable);
        wNumeric.setEditable(editable);
    }

    /**
     * Reaches the text fields only; the numeric fields keep their own setting.
     */
    public final void setDelayEvents(boolean delayEvents) {
        xField.setDelayEvents(delayEvents);
        yField.setDelayEvents(delayEvents);
        zField.setDelayEvents(delayEvents);
        wField.setDelayEvents(delayEvents);
    }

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

    public void addChangeEventListener(ChangeListener2 listener) {
        changeEventListeners.add(listener);
    }

    public boolean removeChangeEventListener(ChangeListener2 listener) {
        return changeEventListeners.remove(listener);
    }

    private void notifyBeforeChange() {
        // Exceptions from any listener are logged and skipped, so later listeners and the edit
        // itself carry on.
        for (ChangeListener2 listener : changeEventListeners) {
            try {
                listener.beforeChange();
            } catch (Throwable e) {
                Log.printStack(e);
            }
        }
    }

    private void notifyAfterChange() {
        // Runs after fireChange, once the vector and texts already hold the new value.
        for (ChangeListener2 listener : changeEventListeners) {
            try {
                listener.afterChange();
            } catch (Throwable e) {
                Log.printStack(e);
            }
        }
    }

    public Vec4 getResetValue() {
        return resetValue;
    }

    public boolean isEditable() {
        return editable;
    }

    public Vec4 getVector() {
        return vector;
    }
}
