/*
 * Panel that drives a transform gizmo for the selected object. Three radio buttons pick translate,
 * rotate or scale mode, and each mode has its own panel of numeric fields. A selection event hands
 * the object to setTransformable, which wraps it in a TransformTarget that the gizmo renderer, the
 * field listeners and the move actions all use. Field edits write back to that target. A mode or
 * axis change goes through refreshManipulator, which shows the matching panel, copies the target's
 * current values into its fields and passes the resulting TransformSpace to the gizmo.
 */
package ixledex.tool.plugin.ui.component.transform;

import app.AppContext;
import app.Bound;
import app.Eager;
import app.Overlay3D;
import app.PostConstruct;
import app.SelectionEvent;
import app.Strings;
import app.Subscribe;
import app.Subscribes;
import app.ToolChangedEvent;
import app.ValueWrapper;
import app.ViewConfiguration;

import com.ixledex.math.ITransformable;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.RadioButton;
import com.ixledex.ui.widget.RadioGroup;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.IVolume;

import java.util.function.Consumer;

/**
 * Gizmo.
 */
@Eager
@WidgetXml("/ixledex/tool/plugin/ui/component/transform/manipulator-component.ui.json")
public class ManipulatorComponent extends Panel {
    @Bound
    private AppContext tool;
    @Bound
    private TransformGizmo manipulatorRenderer;
    @Bound
    private ViewConfiguration componentConfiguration;

    @BindToName("manipulator-translate")
    private RadioButton translate;
    @BindToName("manipulator-translatePanel")
    private Panel translatePanel;
    @BindToName("manipulator-translateTip")
    private Label translateTip;
    @BindToName("manipulator-translateValue")
    private TranslatePanel translateValue;
    @BindToName("manipulator-translateToCenter")
    private Label translateToCenter;
    @BindToName("manipulator-translateToGround")
    private Label translateToGround;

    @BindToName("manipulator-rotate")
    private RadioButton rotate;
    @BindToName("manipulator-rotatePanel")
    private Panel rotatePanel;
    @BindToName("manipulator-rotateTip")
    private Label rotateTip;
    @BindToName("manipulator-rotateValue")
    private RotatePanel rotateValue;

    @BindToName("manipulator-scale")
    private RadioButton scale;
    @BindToName("manipulator-scalePanel")
    private Panel scalePanel;
    @BindToName("manipulator-scaleTip")
    private Label scaleTip;
    @BindToName("manipulator-scaleValue")
    private ScalePanel scaleValue;
    /**
     * Makes translate, rotate and scale mutually exclusive; having no button selected means no
     * active mode.
     */
    private RadioGroup modeGroup = new RadioGroup();
    /**
     * Wrapper around the current selection, or null when nothing transformable is selected;
     * created by setTransformable and read by the edit listeners, sync methods and move actions.
     */
    private TransformTarget manipulatorService;
    /**
     * Defaults to a no-op and can be replaced through setEditingValueConsumer.
     */
    private Consumer<String> editingValueConsumer = value -> {
    };

    /**
     * Step size for the numeric fields of all three value panels, set in widgetAutoInit.
     */
    private static final float DEFAULT_INCREMENT = 0.5f;

    /**
     * Runs once the widget tree is bound: groups the mode buttons, sets label texts and
     * increments, and wires each value panel so that user edits are written to manipulatorService.
     */
    @BindAutoInit
    public final void widgetAutoInit() {
        bindTo(this);
        modeGroup.add(translate);
        modeGroup.add(rotate);
        modeGroup.add(scale);

        // Each mode switch re-runs refreshManipulator, which swaps the visible panel and the gizmo
        // space.
        modeGroup.addChangeListener(event -> refreshManipulator());

        translateTip.setTextObject(Strings.translate);
        rotateTip.setTextObject(Strings.rotate);
        scaleTip.setTextObject(Strings.scale);
        translateToCenter.setTextObject(Strings.translate_to_center);
        translateToGround.setTextObject(Strings.translate_to_ground);
        translateValue.setIncrement(DEFAULT_INCREMENT);
        rotateValue.setIncrement(DEFAULT_INCREMENT);
        scaleValue.setIncrement(DEFAULT_INCREMENT);
        translateValue.addChangeListener(event -> {
            // Position edits go straight to the target without touching rotation or scale.
            manipulatorService.setPosition(translateValue.getPosition());
        });
        rotateValue.addChangeListener(event -> {
            // Reads the whole transform, replaces only its rotation and writes it back, so
            // position and scale are carried over unchanged.
            TransformTarget service = manipulatorService;
            Quat rotation = rotateValue.getRotation();
            Transform transform = service.getTransform();
            transform.setRotation(rotation);
            service.setTransform(transform);
        });
        scaleValue.addChangeListener(event -> {
            // Same read-modify-write as for rotation, but replacing only the scale.
            TransformTarget service = manipulatorService;
            Vec3 newScale = scaleValue.getScale();
            Transform transform = service.getTransform();
            transform.setScale(newScale);
            service.setTransform(transform);
        });
        // Toggling local or world axis changes which TransformSpace the gizmo should use, for
        // example ROTATE_LOCAL versus ROTATE_WORLD.
        rotateValue.getLocalAxis().addChangeListener(event -> refreshManipulator());
        scaleValue.getLocalAxis().addChangeListener(event -> refreshManipulator());
        // These labels run moveToCenter and moveToGround directly.
        translateToCenter.addActionListener(event -> moveToCenter());
        translateToGround.addActionListener(event -> moveToGround());
    }

    /**
     * Runs after injection: starts with no target, with the panels set for no mode and the gizmo
     * type cleared.
     */
    @PostConstruct
    private void reset() {
        setTransformable(null);
        refreshManipulator();
        setManipulatorType(TransformSpace.NONE);
    }

    public Overlay3D.OverlayElement getPluggableRenderer() {
        return manipulatorRenderer;
    }

    /**
     * Selects the radio button for the mode, with NONE clearing the group; any other value leaves
     * the selection unchanged.
     */
    public void setManipulatorMode(ManipulatorMode mode) {
        switch (mode) {
            case NONE:
                modeGroup.setSelected(null);
                return;
            case SCALE:
                modeGroup.setSelected(scale);
                return;
            case ROTATE:
                modeGroup.setSelected(rotate);
                return;
            case TRANSLATE:
                modeGroup.setSelected(translate);
                return;
            default:
        }
    }

    /**
     * Derives the mode from the selected button by identity, so NONE covers both no selection and
     * an unrecognised button.
     */
    public ManipulatorMode getManipulatorMode() {
        RadioButton selected = modeGroup.getSelected();
        if (selected == translate) {
            return ManipulatorMode.TRANSLATE;
        } else if (selected == rotate) {
            return ManipulatorMode.ROTATE;
        } else if (selected == scale) {
            return ManipulatorMode.SCALE;
        } else {
            return ManipulatorMode.NONE;
        }
    }

    /**
     * Keeps three things in line with the selected mode: only the matching value panel is visible,
     * its fields are reloaded from the target, and the gizmo gets the matching TransformSpace.
     */
    private void refreshManipulator() {
        ManipulatorMode mode = getManipulatorMode();
        translatePanel.setVisible(mode == ManipulatorMode.TRANSLATE);
        rotatePanel.setVisible(mode == ManipulatorMode.ROTATE);
        scalePanel.setVisible(mode == ManipulatorMode.SCALE);

        // Translation has only a world space, while rotate and scale take local or world from
        // their panel's axis checkbox; for example, scale with the checkbox ticked gives
        // SCALE_LOCAL.
        TransformSpace mode1;
        if (mode == ManipulatorMode.TRANSLATE) {
            mode1 = TransformSpace.TRANSLATE_WORLD;
            syncPosition();
        } else if (mode == ManipulatorMode.ROTATE) {
            if (rotateValue.isWorldAxis()) {
                mode1 = TransformSpace.ROTATE_WORLD;
            } else {
                mode1 = TransformSpace.ROTATE_LOCAL;
            }
            syncRotation();
        } else if (mode == ManipulatorMode.SCALE) {
            if (scaleValue.isWorldAxis()) {
                mode1 = TransformSpace.SCALE_WORLD;
            } else {
                mode1 = TransformSpace.SCALE_LOCAL;
            }
            syncScale();
        } else {
            mode1 = TransformSpace.NONE;
        }
        setManipulatorType(mode1);
    }

    /**
     * Inverse of refreshManipulator's mapping: selects the mode button and sets the world-axis
     * checkbox implied by the space, then always hands the space to the gizmo renderer.
     */
    public void setManipulatorType(TransformSpace mode) {
        switch (mode) {
            case NONE:
                modeGroup.setSelected(null);
                break;
            case SCALE_LOCAL:
                modeGroup.setSelected(scale);
                scaleValue.setWorldAxis(false);
                break;
            case SCALE_WORLD:
                modeGroup.setSelected(scale);
                scaleValue.setWorldAxis(true);
                break;
            case ROTATE_LOCAL:
                modeGroup.setSelected(rotate);
                rotateValue.setWorldAxis(false);

                break;
            case ROTATE_WORLD:
                modeGroup.setSelected(rotate);
                rotateValue.setWorldAxis(true);
                break;
            case TRANSLATE_WORLD:
                modeGroup.setSelected(translate);
                break;
            default:
        }
        manipulatorRenderer.setMode(mode);
    }

    /**
     * Moves the object so the bottom-centre of its bounds lands on the origin, taking z or y as up
     * from the view configuration. For example, with y up, bounds (0,2,0)-(4,6,2) give centre
     * (2,4,1), bottom (2,2,1) and offset (-2,-2,-1). A zero offset means the object is already
     * there, so nothing is done.
     */
    public void moveToCenter() {
        final boolean zUp = componentConfiguration.isZUp();
        Box bounds = manipulatorService.getBounds(true);
        Vec3 center = bounds.getCenter(new Vec3());
        if (zUp) {
            center.z = bounds.getMin().z;
        } else {
            center.y = bounds.getMin().y;
        }
        center.multiply(-1f);
        if (center.isZeroVector()) {
            return;
        }
        manipulatorService.translate(center);
        syncPosition();
    }

    /**
     * Shifts the object vertically so the lowest point of its bounds sits at height zero, leaving
     * the other axes alone. For example, with y up, a bounds min y of 3 and a position y of 5 give
     * a new position y of 2; a min of 0 returns early.
     */
    public void moveToGround() {

        final boolean zUp = componentConfiguration.isZUp();
        Box bounds = manipulatorService.getBounds(true);
        Vec3 center = bounds.getCenter(new Vec3());
        float min = 0f;
        if (zUp) {
            min = bounds.getMin().z;
        } else {
            min = bounds.getMin().y;
        }
        if (min == 0) {
            return;
        }
        // The vector that held the bounds centre is reused here to hold the current position.
        center.set(manipulatorService.getPosition());
        if (zUp) {
            center.z -= min;
        } else {
            center.y -= min;
        }
        manipulatorService.setPosition(center);
        syncPosition();
    }

    /**
     * Any event value that is not an ITransformable, including null, clears the selection.
     */
    @Subscribes(eventType = ValueWrapper.class)
    public void onSelectEvent(Object object) {
        ITransformable value = object instanceof ITransformable ? (ITransformable) object : null;
        setTransformable(value);
    }

    /**
     * Points the gizmo and the enabled state at a new TransformTarget and clears all three panels'
     * values. It then either clears the gizmo type or reloads the active mode's fields through
     * refreshManipulator.
     */
    private void setTransformable(ITransformable transformable) {
        manipulatorService = transformable == null ? null : new TransformTarget(transformable);

        manipulatorRenderer.setTarget(manipulatorService);
        setEnabled(transformable != null);
        // The scale panel gets an adapter rather than the raw object, so its writes also refresh
        // the translate and rotate fields.
        scaleValue.setTransformable(transformable == null ? null : new TransformableAdapter(manipulatorService));
        translateValue.setPosition(null);
        rotateValue.setRotation(null);
        scaleValue.setScale(null);
        if (transformable == null) {
            setManipulatorType(TransformSpace.NONE);
        } else {
            // Move-to-centre and move-to-ground need bounds, so they are shown only for IBoundable
            // targets.
            translateToCenter.setVisible(transformable instanceof IBoundable);
            translateToGround.setVisible(transformable instanceof IBoundable);
            refreshManipulator();
        }
    }

    /**
     * Each sync method copies the target's current value into one panel and needs
     * manipulatorService to be non-null.
     */
    protected void syncPosition() {
        translateValue.setPosition(manipulatorService.getPosition());
    }

    protected void syncRotation() {
        rotateValue.setRotation(manipulatorService.getTransform().getRotation(new Quat()));
    }

    protected void syncScale() {
        scaleValue.setScale(manipulatorService.getTransform().getScale(new Vec3()));
    }

    /**
     * Clears in two steps: first the gizmo type, which also deselects the mode button, and
     * otherwise the mode itself. Returns true when something was turned off and false when both
     * were already NONE.
     */
    public boolean onEscape() {
        if (manipulatorRenderer.getMode() != TransformSpace.NONE) {
            setManipulatorType(TransformSpace.NONE);
            return true;
        } else if (getManipulatorMode() != ManipulatorMode.NONE) {
            setManipulatorMode(ManipulatorMode.NONE);
            return true;
        }
        return false;
    }

    public AppContext getTool() {
        return tool;
    }

    public TransformGizmo getManipulatorRenderer() {
        return manipulatorRenderer;
    }

    public ViewConfiguration getComponentConfiguration() {
        return componentConfiguration;
    }

    public RadioButton getTranslate() {
        return translate;
    }

    public Panel getTranslatePanel() {
        return translatePanel;
    }

    public Label getTranslateTip() {
        return translateTip;
    }

    public TranslatePanel getTranslateValue() {
        return translateValue;
    }

    public Label getTranslateToCenter() {
        return translateToCenter;
    }

    public Label getTranslateToGround() {
        return translateToGround;
    }

    public RadioButton getRotate() {
        return rotate;
    }

    public Panel getRotatePanel() {
        return rotatePanel;
    }

    public Label getRotateTip() {
        return rotateTip;
    }

    public RotatePanel getRotateValue() {
        return rotateValue;
    }

    public RadioButton getScale() {
        return scale;
    }

    public Panel getScalePanel() {
        return scalePanel;
    }

    public Label getScaleTip() {
        return scaleTip;
    }

    public ScalePanel getScaleValue() {
        return scaleValue;
    }

    public RadioGroup getModeGroup() {
        return modeGroup;
    }

    public TransformTarget getManipulatorService() {
        return manipulatorService;
    }

    public Consumer<String> getEditingValueConsumer() {
        return editingValueConsumer;
    }

    public void setEditingValueConsumer(Consumer<String> editingValueConsumer) {
        this.editingValueConsumer = editingValueConsumer;
    }

    /**
     * Presents the TransformTarget as an ITransformable and IBoundable for the scale panel.
     */
    private final class TransformableAdapter implements ITransformable, IBoundable {

        private final TransformTarget service;

        public TransformableAdapter(TransformTarget service) {
            this.service = service;
        }

        @Override
        public final Transform getTransform(Transform store) {
            return service.readTransform(store);
        }

        /**
         * After writing the transform, refreshes the translate and rotate fields, since one
         * transform write can change every part of it.
         */
        @Override
        public final void setTransform(Transform transform) {
            service.setTransform(transform);
            syncPosition();
            syncRotation();
        }

        /**
         * The 0x10000000 flag bit is tested and passed on as getBounds' boolean argument, and the
         * returned Box is cast to IVolume.
         */
        @Override
        public final IVolume getVolume(int flags) {
            return (IVolume) service.getBounds((flags & 0x10000000) != 0);
        }
    }
}
