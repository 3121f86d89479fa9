package ixledex.editor.ui.screen.editor.options.clip;

import app.AppContext;
import app.Bound;
import app.ModelAsset2;
import app.Service;
import app.Strings;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.gl.level.LevelModeController;
import ixledex.editor.ui.screen.editor.EditorScreen;
import ixledex.viewer.UiText;

import com.ixledex.math.Interpolator;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Slider;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

/**
 * Options panel to enable the clip plane and place it along the y axis.
 */
@Service
@WidgetXml("/ixledex/editor/ui/screen/editor/options/clip/clipplane-panel.ui.xml")
public class ClipPlaneEditor extends Panel {

    /**
     * The app context.
     */
    
    @Bound
    private AppContext appContext;

    /**
     * The editor.
     */
    
    @Bound
    private BonzaiEditor editor;

    /**
     * The screen context.
     */
    
    @Bound
    private EditorScreen screenContext;

    /**
     * The clip state.
     */
    private ModelAsset2 clipState;

    /**
     * The plane index.
     */
    private int planeIndex = 0;

    /**
     * Initializes widget event handling.
     */
    
    @BindAutoInit
    public final void widgetAutoInit() {

        // Resolves the widgets named in the layout file into the fields below, so every later line
        // in this method relies on it running first.
        bindTo(this);

        enabledLabel.setTextObject(Strings.enabled);
        heightLabel.setTextObject(UiText.height);

        // Listen to enable status:
        enabledCheck.addChangeListener(event -> {
            // The plane is recomputed before the renderer is told it is enabled, so the height is
            // current when it becomes visible.
            updatePlane();
            screenContext.gizmoRenderer.setVisible(enabledCheck.isSelected());

        });

        // Listen to height:
        heightSlider.addChangeListener(event -> updatePlane());

    }

    /**
     * Updates the clip plane while work is in progress.
     */
    public final void update() {
        // Only while a task is running is the height recomputed each call, since the level bounds
        // may change under the slider; otherwise only widget events update it.
        if (appContext.getActions().isComputing()) {
            updatePlane();
        }
    }

    /**
     * Updates the current clip plane.
     */
    private void updatePlane() {
        // The slider follows the checkbox even when no level or box exists, because this runs
        // before the early returns.
        heightSlider.setEnabled(enabledCheck.isSelected());

        LevelModeController level;
        // With no current level the renderer keeps its previous height.
        if ((level = this.editor.getCurrentLevel()) == null) {
            return;
        }

        Box box;
        // Levels whose volume is not an axis-aligned box leave the height unchanged.
        if ((box = Volumes.asBox(level.getLevel().getVolume(VolumeOptions.axisAligned(VolumeType.BOX)))) == null) {
            return;
        }

        // Maps the slider fraction linearly onto the box's y span; for a box from y 2 to y 10 at
        // 0.25, the height is 2 + 0.25 * 8 = 4.
        float vSliderPosition = Interpolator.interpolate(box.getMin().y, box.getMax().y, heightSlider.getPercent());

        screenContext.gizmoRenderer.setHeight(vSliderPosition);
    }

    /**
     * @return The flag, which contains information if the clip plane is enabled.
     */
    public final boolean isClipPlaneEnabled() {
        return enabledCheck.isSelected();
    }

    /**
     * Sets the flag, which contains information if the clip plane is enabled.
     *
     * @param enabled
     *         the clip plane state
     */
    public final void setClipPlaneEnabled(final boolean enabled) {
        // A change in selection fires the checkbox listener, which updates the plane and the
        // renderer too.
        enabledCheck.setSelected(enabled);
    }

    /**
     * @return A value in the range (0f-1f), which describes the clip plane condition.
     */
    public final float getClipPlanePercent() {
        return heightSlider.getPercent();
    }

    /**
     * Sets the clip plane height factor.
     *
     * @param percent
     *         factor between the height of the current level, that will be used for the clip plane
     */
    public final void setClipPlanePercent(final float percent) {
        // The slider listener then recomputes the plane height from this fraction.
        heightSlider.setPercent(percent);
    }

    /**
     * The enabled label.
     */
    
    @BindToName("clipplane-enabledLabel")
    private Label enabledLabel;

    /**
     * The enabled toggle checkbox.
     */
    
    @BindToName("clipplane-enabled")
    private CheckBox enabledCheck;

    /**
     * The height label.
     */
    
    @BindToName("clipplane-heightLabel")
    private Label heightLabel;

    /**
     * The boundary range slider widget.
     */
    
    @BindToName("clipplane-height")
    private Slider heightSlider;
}
