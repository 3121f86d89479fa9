/*
 * Keeps the view and rotation option widgets in step with the editor's settings model, in both
 * directions. widgetAutoInit fills the bound widget fields from the layout, sets their texts,
 * groups the five rotation buttons and attaches listeners that write each change back to the world
 * model, or to the history for bounding volumes. init stores the editor and subscribes to project
 * and settings events. Those events call the sync methods, which read the model back into the
 * widgets. The listeners dereference the editor field, so init must run before the user can change
 * any widget.
 */
package ixledex.editor.ui.screen.editor.options.misc;

import app.Strings;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.EditorEventDispatcher;
import ixledex.editor.EditorSettings;
import ixledex.editor.EditorText;
import ixledex.tool.ui.widget.QuatField;

import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.RadioButton;
import com.ixledex.ui.widget.RadioGroup;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

/**
 * The options panel for miscellaneous view and rotation settings.
 */
@WidgetXml("/ixledex/editor/ui/screen/editor/options/misc/misc-panel.ui.xml")
public class MiscPanel extends Panel
        implements EditorEventDispatcher.ProjectStateListener, EditorEventDispatcher.SettingsListener {

    /**
     * Binds this panel to the editor.
     *
     * @param editor
     *         the current editor
     */
    
    public final void init(final BonzaiEditor editor) {
        // The editor is stored before the panel registers itself, because every callback and sync
        // method reads the world model through this field.
        this.editor = editor;

        // Registering for both event kinds routes project open or close to syncProjectState, and
        // rotation or spline setting changes to their own sync methods.
        this.editor.getManipulators().addProjectListener(this);
        this.editor.getManipulators().addSettingsListener(this);
    }

    @Override
    
    public void onProjectStateChanged(final EditorEventDispatcher.ProjectState state) {
        // Closed and Opened run the same sync. It disables the panel when getWorldModel returns
        // null and otherwise copies the flags from the model.
        switch (state) {
            case Closed:
            case Opened:
                syncProjectState();

                break;

            default:
                break;
        }
    }

    @Override
    
    public void onSettingsStateChanged(final EditorEventDispatcher.SettingsState state) {
        // Only the RotationMode and SplineShow settings touch this panel's widgets; every other
        // settings state is ignored here.
        switch (state) {
            case RotationMode:
                syncRotationMode();

                break;
            case SplineShow:
                syncSplineState();

                break;

            default:
                break;
        }
    }

    /**
     * Synchronizes this panel with current project state.
     */
    private void syncProjectState() {

        EditorSettings view;
        // The panel is enabled exactly when a world model exists. With no model the checkboxes are
        // not touched, so they keep their last selections while disabled.
        boolean isEnabled = (view = this.editor.getWorldModel()) != null;

        setEnabled(isEnabled);

        if (isEnabled) {

            this.grid.setSelected(view.isGridVisible());
            this.spline.setSelected(view.isSplineVisible());
            this.boundingVolume.setSelected(view.getRenderOptions().isDrawBoundingVolume());
        }
    }

    /**
     * Synchronizes to the rotation mode.
     */
    private void syncRotationMode() {
        EditorSettings view;

        // Without a world model the current radio selection is left unchanged.
        if ((view = this.editor.getWorldModel()) == null) {
            return;
        }

        // Each mode selects a single button, and the RadioGroup built in widgetAutoInit keeps only
        // one button selected. A mode with no matching case leaves the selection as it was.
        switch (view.getRotationMode()) {
            case EulerAnglesDegree:
                eulerDegree.setSelected(true);
                break;

            case EulerAnglesRadians:
                eulerRadian.setSelected(true);
                break;

            case AxisAnglesDegree:
                axisAngleDegree.setSelected(true);
                break;

            case AxisAnglesRadians:
                axisAngleRadian.setSelected(true);
                break;

            case Quaternion:
                quaternion.setSelected(true);
                break;

            default:
                break;
        }
    }

    /**
     * Synchronizes to the spline mode.
     */
    private void syncSplineState() {
        // Only the spline checkbox is refreshed; the other checkboxes are left as they are.
        EditorSettings view;

        if ((view = this.editor.getWorldModel()) == null) {
            return;
        }

        this.spline.setSelected(view.isSplineVisible());
    }

    /**
     * Initializes widget event handling.
     */
    
    @BindAutoInit
    public final void widgetAutoInit() {

        // This binding fills the @BindToName fields from the XML layout. Every statement below
        // dereferences them, so it must come first.
        bindTo(this);

        boundingVolume.setTextObject(EditorText.boundingVolume);
        grid.setTextObject(EditorText.showGrid);
        spline.setTextObject(EditorText.showSpline);
        manipZDepth.setTextObject(EditorText.manipWithDepth);
        eulerDegree.setTextObject(EditorText.eulerAngleDegree);
        eulerRadian.setTextObject(EditorText.eulerAngleRadian);
        axisAngleDegree.setTextObject(EditorText.axisAngleDegree);
        axisAngleRadian.setTextObject(EditorText.axisAngleRadian);
        quaternion.setTextObject(EditorText.quaternion);

        renderLabel.setTextObject(EditorText.rendering);
        manipLabel.setTextObject(Strings.manipulatorCamera);
        rotLabel.setTextObject(Strings.rotation);

        // Grouping the five rotation buttons lets only one be selected at a time, which is what
        // syncRotationMode relies on.
        final RadioGroup radioGroup = new RadioGroup();

        radioGroup.add(this.eulerDegree);
        radioGroup.add(this.eulerRadian);
        radioGroup.add(this.axisAngleDegree);
        radioGroup.add(this.axisAngleRadian);
        radioGroup.add(this.quaternion);

        // Bounding volumes:
        this.boundingVolume.addChangeListener(event -> {
            // Bounding-volume visibility is written through the editor history, while the other
            // checkboxes write straight to the world model.
            editor.getHistory().setBoundingVolumesVisible(boundingVolume.isSelected());
        });

        // Grid:
        this.grid.addChangeListener(event -> {
            editor.getWorldModel().setGridVisible(this.grid.isSelected());
        });

        // Spline:
        this.spline.addChangeListener(event -> {
            editor.getWorldModel().setSplineVisible(this.spline.isSelected());
        });

        // Z-Depth:
        this.manipZDepth.addChangeListener(event -> {
            // The depth checkbox drives the world model's clip flag.
            editor.getWorldModel().setClipEnabled(this.manipZDepth.isSelected());
        });

        bindRotationButton(this.eulerDegree, QuatField.Mode.EulerAnglesDegree);
        bindRotationButton(this.eulerRadian, QuatField.Mode.EulerAnglesRadians);
        bindRotationButton(this.axisAngleDegree, QuatField.Mode.AxisAnglesDegree);
        bindRotationButton(this.axisAngleRadian, QuatField.Mode.AxisAnglesRadians);
        bindRotationButton(this.quaternion, QuatField.Mode.Quaternion);
    }

    /**
     * Attaches a listener that stores mode m in the world model when this button becomes selected.
     */
    private void bindRotationButton(RadioButton radioButton, QuatField.Mode m) {
        radioButton.addChangeListener(event -> {
            // Deselection events are ignored, so when the group switches buttons only the newly
            // selected button's mode is written.
            if (!radioButton.isSelected()) {
                return;
            }

            editor.getWorldModel().setRotationMode(m);
        });
    }

    public final void addSeparator() {

    }

    
    @BindToName("misc-renderlabel")
    private Label renderLabel;
    
    @BindToName("misc-maniplabel")
    private Label manipLabel;
    
    @BindToName("misc-rotlabel")
    private Label rotLabel;

    
    @BindToName("misc-bv")
    private CheckBox boundingVolume;
    
    @BindToName("misc-grid")
    private CheckBox grid;
    
    @BindToName("misc-spline")
    private CheckBox spline;
    
    @BindToName("misc-manipzdepth")
    private CheckBox manipZDepth;

    
    /**
     * Assigned only by init and null before it runs.
     */
    private BonzaiEditor editor;

    
    @BindToName("misc-eulerdeg")
    private RadioButton eulerDegree;
    
    @BindToName("misc-eulerrad")
    private RadioButton eulerRadian;
    
    @BindToName("misc-aadeg")
    private RadioButton axisAngleDegree;
    
    @BindToName("misc-aarad")
    private RadioButton axisAngleRadian;
    
    @BindToName("misc-quat")
    private RadioButton quaternion;
}
