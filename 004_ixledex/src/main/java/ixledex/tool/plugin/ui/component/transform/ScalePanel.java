/*
 * Edits the scale of an ITransformable through two linked groups of fields: absolute sizes of its
 * bounds and per-axis percentages. Each field listener turns an edit into a factor or an absolute
 * scale. applySizeChange, applyScaleFields or applyScale writes it to the transformable, and
 * commitScale copies the result into the held scale vector, redraws the fields and notifies
 * listeners. The listening flag is cleared while refreshFields writes into the fields, so those
 * writes do not re-enter the listeners. sizeValues and scaleValues keep the last shown numbers,
 * which later edits divide by to get relative factors.
 */
package ixledex.tool.plugin.ui.component.transform;

import app.Strings;

import ixledex.tool.plugin.ui.widget.ChangeListener2;
import ixledex.tool.plugin.ui.widget.NumericField;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.io.event.FocusEvent;
import com.ixledex.io.event.FocusListener;
import com.ixledex.io.log.Log;
import com.ixledex.math.ITransformable;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;
import com.ixledex.visibility.Box;

import java.util.Objects;

@WidgetXml("/ixledex/tool/plugin/ui/component/transform/scale-panel.ui.json")
public class ScalePanel extends Panel {

    /**
     * Decimal places kept when the sizes of the bounds are shown.
     */
    private static final int ROUND_DIGITS = 3;

    /**
     * Decimal places kept for shown percentages; see toPercent.
     */
    private static final int PERCENT_DIGITS = 3;

    @BindToName("sizeLabel")
    private Label sizeLabel;

    @BindToName("scaleLabel")
    private Label scaleLabel;

    @BindToName("sizeX")
    private NumericField sizeX;
    @BindToName("sizeY")
    private NumericField sizeY;
    @BindToName("sizeZ")
    private NumericField sizeZ;

    @BindToName("scaleX")
    private NumericField scaleX;
    @BindToName("scaleY")
    private NumericField scaleY;
    @BindToName("scaleZ")
    private NumericField scaleZ;

    @BindToName("lock")
    private CheckBox lockCheck;

    @BindToName("localAxis")
    private CheckBox localAxisCheck;

    @BindToName("reset")
    private Label resetLabel;

    private boolean editable;

    /**
     * False only while refreshFields runs; field listeners and commitScale's notifications check
     * it so field writes made by the panel itself are not treated as user edits.
     */
    private volatile boolean listening = true;
    /**
     * Held by reference: commitScale writes new values into this same vector, so a caller that
     * passed it to setScale sees updates in place.
     */
    private Vec3 scale;
    private ITransformable transformable;
    /**
     * Scale applied by the reset label; null hides that label.
     */
    private Vec3 resetValue = Vec3.ONE;
    /**
     * Last shown bound sizes, rounded to ROUND_DIGITS; all zero when there are no bounds, which
     * makes the size listeners ignore edits.
     */
    private Vec3 sizeValues = new Vec3();
    /**
     * Last shown percentages, e.g. 150 for a factor of 1.5.
     */
    private Vec3 scaleValues = new Vec3();

    /**
     * Receive beforeChange and afterChange around each commit made while listening.
     */
    private final Array<ChangeListener2> changeEventListeners = new Array<ChangeListener2>();

    @BindAutoInit
    public final void widgetAutoInit() {
        // Must run first so the bound widget fields are set before listeners are attached to them.
        bindTo(this);

        sizeX.addChangeListener(e -> {
            if (listening && sizeValues.x != 0) {
                final float newSize = sizeX.getNumeric();
                // Factor is relative to the previously shown size; a zero size (no bounds) has no
                // factor, so the edit is ignored.
                final float scale = newSize / sizeValues.x;

                // Stored before applying so the next edit of this field is relative to the new
                // size; refreshFields later replaces it with the rounded bound size.
                sizeValues.x = newSize;

                // Example: shown size 2 and typed size 3 give a factor of 1.5; locked applies
                // (1.5, 1.5, 1.5), unlocked only (1.5, 1, 1).
                if (lockCheck.isSelected()) {
                    applySizeChange(new Vec3(scale, scale, scale));
                } else {
                    applySizeChange(new Vec3(scale, 1, 1));
                }
            }
        });

        sizeY.addChangeListener(e -> {
            if (listening && sizeValues.y != 0) {
                final float newSize = sizeY.getNumeric();
                final float scale = newSize / sizeValues.y;

                sizeValues.y = newSize;

                if (lockCheck.isSelected()) {
                    applySizeChange(new Vec3(scale, scale, scale));
                } else {
                    applySizeChange(new Vec3(1, scale, 1));
                }
            }
        });

        sizeZ.addChangeListener(e -> {
            if (listening && sizeValues.z != 0) {
                final float newSize = sizeZ.getNumeric();
                final float scale = newSize / sizeValues.z;

                sizeValues.z = newSize;

                if (lockCheck.isSelected()) {
                    applySizeChange(new Vec3(scale, scale, scale));
                } else {
                    applySizeChange(new Vec3(1, 1, scale));
                }
            }
        });

        scaleX.addChangeListener(e -> {
            if (listening) {
                // When locked, the edited percent becomes a uniform absolute scale, e.g. 200 gives
                // (2, 2, 2); when unlocked, all three fields are read together.
                if (lockCheck.isSelected()) {
                    final float scale = toFraction(scaleX.getNumeric());
                    applyScale(new Vec3(scale, scale, scale));
                } else {
                    applyScaleFields();
                }
            }
        });

        scaleY.addChangeListener(e -> {
            if (listening) {
                if (lockCheck.isSelected()) {
                    final float scale = toFraction(scaleY.getNumeric());
                    applyScale(new Vec3(scale, scale, scale));
                } else {
                    applyScaleFields();
                }
            }
        });

        scaleZ.addChangeListener(e -> {
            if (listening) {
                if (lockCheck.isSelected()) {
                    final float scale = toFraction(scaleZ.getNumeric());
                    applyScale(new Vec3(scale, scale, scale));
                } else {
                    applyScaleFields();
                }
            }
        });

        // On leaving any field, the fields are redrawn from the current scale and bounds,
        // replacing partial or unrounded input.
        FocusListener fl = new FocusListener() {

            @Override
            public void focusLost(FocusEvent event) {
                refreshFields();
            }
        };
        sizeX.addFocusListener(fl);
        sizeY.addFocusListener(fl);
        sizeZ.addFocusListener(fl);

        scaleX.addFocusListener(fl);
        scaleY.addFocusListener(fl);
        scaleZ.addFocusListener(fl);

        sizeLabel.setText("(unit)");
        scaleLabel.setText("(%)");

        lockCheck.setTextObject(Strings.lock);
        lockCheck.addChangeListener(e -> updateEnabledState());

        localAxisCheck.setTextObject(Strings.localAxis);

        localAxisCheck.addChangeListener(e -> {
            refreshFields();
        });

        resetLabel.addActionListener(e -> {
            applyScale(resetValue);
        });
        resetLabel.setTextObject(Strings.reset);

        // Runs after the listeners are attached and reapplies any scale and reset value set before
        // initialisation, updating the fields, the enabled state and the reset label.
        refreshFields();
        setScale(scale);
        setResetValue(resetValue);
    }

    public void setWorldAxis(boolean worldAxis) {
        localAxisCheck.setSelected(!worldAxis);
    }

    public boolean isWorldAxis() {
        final boolean worldAxis = localAxisCheck.isSelected() == false;
        return worldAxis;
    }

    /**
     * Size edits are accepted only when locked, on world axes, or when the transformable has
     * neither rotation nor scale-rotation.
     */
    private boolean isScaleAllowed() {
        final boolean result = lockCheck.isSelected()
                || isWorldAxis()
                || hasIdentityRotation();
        return result;
    }

    /**
     * With no transformable, both quaternions stay as newly constructed.
     */
    private boolean hasIdentityRotation() {
        final Transform transform = new Transform();

        final Quat rotation = new Quat();
        final Quat scaleRotate = new Quat();

        if (transformable != null) {
            transformable.getTransform(transform);

            transform.getRotation(rotation);
            transform.getScaleRotate(scaleRotate);
        }

        final boolean result = rotation.isIdentity() && scaleRotate.isIdentity();
        return result;
    }

    private float toFraction(float scale) {
        return scale / 100f;
    }

    /**
     * Float.toString gives the shortest decimal for the float, so parsing that to double avoids
     * the extra digits that widening adds; e.g. 1.25 becomes 125, then is rounded to
     * PERCENT_DIGITS.
     */
    private float toPercent(final float scale) {
        final double scaleInPercent = ParserUtils.parseDouble(Float.toString(scale)) * 100d;
        return MathFunc.roundByDigits((float) scaleInPercent, PERCENT_DIGITS);
    }

    /**
     * Sets an absolute scale and clears the scale-rotation; the held scale is committed even when
     * there is no transformable.
     */
    private void applyScale(Vec3 scale) {
        if (transformable != null) {
            final Transform transform = new Transform();
            transformable.getTransform(transform);

            transform.setScaleRotate(Quat.IDENTITY);
            transform.setScale(scale);

            transformable.setTransform(transform);
        }

        commitScale(scale);
    }

    /**
     * Reads all three percent fields. In the locked, local or unrotated case, an existing
     * scale-rotation makes the change a relative local scale; otherwise the percents become
     * factors that are set directly. In the world-axis case with rotation, the relative factor is
     * applied on world axes. In the relative branches, the scale read back from the resulting
     * transform is committed.
     */
    private void applyScaleFields() {
        final Transform transform = new Transform();

        Quat rotation = new Quat();
        Quat scaleRotate = new Quat();

        if (transformable != null) {
            transformable.getTransform(transform);
            transform.getRotation(rotation);
            transform.getScaleRotate(scaleRotate);
        }

        Vec3 scale = new Vec3();

        Vec3 newScale = new Vec3(
                scaleX.getNumeric(),
                scaleY.getNumeric(),
                scaleZ.getNumeric());

        // Same test that applySizeChange uses to choose between local and world scaling.
        if (lockCheck.isSelected() || localAxisCheck.isSelected() || hasIdentityRotation()) {
            if (scaleRotate.isIdentity() == false) {
                // A zero percent shown before has no factor, so the edit is ignored.
                if (scaleValues.x == 0 || scaleValues.y == 0 || scaleValues.z == 0) return;
                // Relative factor per axis from the new percent and the shown one, e.g. 150 over
                // 100 gives 1.5.
                scale.divide(newScale, scaleValues);
                Transform t2 = new TransformTarget(transformable).applyLocalScale(scale);

                t2.getScale(scale);
            } else {
                // Convert the percent values to scale factors.
                scale.set(newScale.x / 100f, newScale.y / 100f, newScale.z / 100f);

                if (transformable != null) {
                    transform.setScale(scale);
                    transformable.setTransform(transform);
                }
            }
        } else {
            if (scaleValues.x == 0 || scaleValues.y == 0 || scaleValues.z == 0) return;
            scale.divide(newScale, scaleValues);
            Transform t2 = new TransformTarget(transformable).applyWorldScale(scale);

            t2.getScale(scale);
        }

        // Taken as the new reference before committing, so the next edit is compared against these
        // numbers.
        scaleValues.set(newScale);

        commitScale(scale);
    }

    /**
     * Receives a relative factor, not an absolute scale; the vector is overwritten with the
     * resulting absolute scale before it is committed.
     */
    private void applySizeChange(Vec3 scale) {
        if (!isScaleAllowed()) {
            return;
        }

        final Transform t;
        if (lockCheck.isSelected() || localAxisCheck.isSelected() || hasIdentityRotation()) {
            t = new TransformTarget(transformable).applyLocalScale(scale);
        } else {
            t = new TransformTarget(transformable).applyWorldScale(scale);
        }

        t.getScale(scale);

        commitScale(scale);
    }

    /**
     * Redraws all fields from the held scale and the transformable's bounds, then updates which
     * size fields are enabled.
     */
    private void refreshFields() {
        listening = false;

        final boolean applyChangeEvent = scale != null;
        if (applyChangeEvent) {
            Box size = new TransformTarget(transformable).getBounds(false);
            Vec3 v1 = size == null ? null : size.getSize(new Vec3());

            // With no bounds, the sizes are blanked and zeroed so that size edits are ignored.
            if (size == null) {
                sizeValues.setZero();
                sizeX.setNumeric((Float) null);
                sizeY.setNumeric((Float) null);
                sizeZ.setNumeric((Float) null);
            } else {
                // A field the user is adjusting is left alone so its value is not overwritten
                // mid-edit.
                if (!sizeX.isValueAdjusting()) {
                    sizeValues.x = MathFunc.roundByDigits(v1.x, ROUND_DIGITS);
                    sizeX.setNumeric(sizeValues.x);
                }

                if (!sizeY.isValueAdjusting()) {
                    sizeValues.y = MathFunc.roundByDigits(v1.y, ROUND_DIGITS);
                    sizeY.setNumeric(sizeValues.y);
                }

                if (!sizeZ.isValueAdjusting()) {
                    sizeValues.z = MathFunc.roundByDigits(v1.z, ROUND_DIGITS);
                    sizeZ.setNumeric(sizeValues.z);
                }
            }

            if (!scaleX.isValueAdjusting()) {
                scaleValues.x = toPercent(scale.x);
                scaleX.setNumeric(scaleValues.x);
            }

            if (!scaleY.isValueAdjusting()) {
                scaleValues.y = toPercent(scale.y);
                scaleY.setNumeric(scaleValues.y);
            }

            if (!scaleZ.isValueAdjusting()) {
                scaleValues.z = toPercent(scale.z);
                scaleZ.setNumeric(scaleValues.z);
            }
        } else {
            // With no scale, every field is blanked.
            sizeX.setNumeric((Float) null);
            sizeY.setNumeric((Float) null);
            sizeZ.setNumeric((Float) null);

            scaleX.setNumeric((Float) null);
            scaleY.setNumeric((Float) null);
            scaleZ.setNumeric((Float) null);
        }

        updateEnabledState();

        listening = true;
    }

    /**
     * A size field is enabled only when scaling is allowed and its matching percent field is
     * enabled.
     */
    private void updateEnabledState() {
        final boolean scaleAllowed = isScaleAllowed();

        sizeX.setEnabled(scaleAllowed && scaleX.isEnabled());
        sizeY.setEnabled(scaleAllowed && scaleY.isEnabled());
        sizeZ.setEnabled(scaleAllowed && scaleZ.isEnabled());
    }

    /**
     * Does nothing when the value is unchanged. Notifications are sent only while listening;
     * refreshFields in between sets listening back to true at its end.
     */
    private void commitScale(Vec3 scale) {
        if (!Objects.equals(this.scale, scale)) {
            if (listening) {
                notifyBeforeChange();
            }

            this.scale.set(scale);

            refreshFields();

            if (listening) {
                fireChange();
                notifyAfterChange();
            }
        }
    }

    /**
     * A null scale blanks the fields and disables the whole panel.
     */
    public final void setScale(Vec3 scale) {
        this.scale = scale;
        refreshFields();
        setEnabled(scale != null);
    }

    public final void setResetValue(Vec3 resetValue) {
        this.resetValue = resetValue;
        resetLabel.setVisible(resetValue != null);
    }

    public void setIncrement(float increment) {
        sizeX.setIncrement(increment);
        sizeY.setIncrement(increment);
        sizeZ.setIncrement(increment);

        scaleX.setIncrement(increment);
        scaleY.setIncrement(increment);
        scaleZ.setIncrement(increment);
    }

    public final boolean isValueAdjusting() {
        return sizeX.isValueAdjusting()
                || sizeY.isValueAdjusting()
                || sizeZ.isValueAdjusting()
                || scaleX.isValueAdjusting()
                || scaleY.isValueAdjusting()
                || scaleZ.isValueAdjusting();
    }

    public final void setEditable(boolean editable) {
        this.editable = editable;
        sizeX.setEditable(editable);
        sizeY.setEditable(editable);
        sizeZ.setEditable(editable);
        scaleX.setEditable(editable);
        scaleY.setEditable(editable);
        scaleZ.setEditable(editable);
    }

    /**
     * Applied to all six fields, so isDelayEvents reads just one of them.
     */
    public final void setDelayEvents(boolean delayEvents) {
        sizeX.setDelayEvents(delayEvents);
        sizeY.setDelayEvents(delayEvents);
        sizeZ.setDelayEvents(delayEvents);
        scaleX.setDelayEvents(delayEvents);
        scaleY.setDelayEvents(delayEvents);
        scaleZ.setDelayEvents(delayEvents);
    }

    public final boolean isDelayEvents() {
        final boolean delayEvents = scaleX.isDelayEvents();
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
     * Each listener's failure is logged so the remaining listeners still run.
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

    public CheckBox getLocalAxis() {
        return localAxisCheck;
    }

    public boolean isEditable() {
        return editable;
    }

    public Vec3 getScale() {
        return scale;
    }

    public ITransformable getTransformable() {
        return transformable;
    }

    /**
     * Does not redraw the fields; they read the new transformable's bounds at the next refresh.
     */
    public void setTransformable(ITransformable transformable) {
        this.transformable = transformable;
    }

}
