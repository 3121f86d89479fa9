/*
 * Shows and edits the track of one animation graph node: its name, start offset, loop pause, loop
 * flag, speed and weight key frames, plus live readouts of current time, weight and speed.
 * findPanelFor loads the widget from its XML layout and then calls setData, which stores the
 * editor, context and node and fills every field from the node's track. widgetAutoInit wires
 * listeners that write user edits back into the node's track and then call updateTimeline to
 * redraw the timeline from the editor's duration. Those listeners read node, tool and trackEditor,
 * which only setData assigns. updateTime is called with a playback time to move the slider and the
 * timeline cursor.
 */
package ixledex.tool.ui.animeditor;

import app.AppContext;
import app.Strings;

import ixledex.tool.plugin.ui.WidgetLoader;

import com.ixledex.animation.Animation;
import com.ixledex.animation.AnimationTrack;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.font.Anchor;
import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.ChangeEvent;
import com.ixledex.ui.layout.Insets;
import com.ixledex.ui.widget.CheckButton;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Slider;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.Widget;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

/**
 * A panel for showing the features of one node, and containing an AnimNodeTimelinePanel
 */
@WidgetXml("/ixledex/tool/ui/animeditor/animnode-track.ui.xml")
public class AnimNodeTrackPanel extends Panel {

    /**
     * Application context taken from the editor in setData; it is passed to the key panels and
     * gives the popup layout.
     */
    private AppContext tool;
    /**
     * Owning editor; its getDuration value sets the timeline's length in updateTimeline.
     */
    private TrackEditorPanel trackEditor;
    /**
     * May be null, in which case the fields are emptied and the editing widgets disabled.
     */
    private AnimNode node;
    @BindToName("animtrack-nodename")
    private Label nameLabel;
    @BindToName("animtrack-timeline")
    private AnimNodeTimelinePanel timeline;
    @BindToName("animtrack-slider")
    private Slider slider;
    @BindToName("animtrack-button")
    private Label popupButton;
    @BindToName("animtrack-offsetLabel")
    private Label offsetLabel;
    @BindToName("animtrack-offset")
    private TextField offsetField;
    @BindToName("animtrack-pauseLabel")
    private Label pauseLabel;
    @BindToName("animtrack-pause")
    private TextField pauseField;
    @BindToName("animtrack-speedLabel")
    private Label speedLabel;
    @BindToName("animtrack-loopLabel")
    private Label loopLabel;
    @BindToName("animtrack-loop")
    private CheckButton loopCheck;
    @BindToName("animtrack-curspeed")
    private TextField curSpeedField;
    @BindToName("animtrack-speedtoogle")
    private Label speedToggle;
    @BindToName("animtrack-speed")
    private PercentKeysPanel speedKeys;
    @BindToName("animtrack-weightLabel")
    private Label weightLabel;
    @BindToName("animtrack-curweight")
    private TextField curWeightField;
    @BindToName("animtrack-weighttoogle")
    private Label weightToggle;
    @BindToName("animtrack-weight")
    private PercentKeysPanel weightKeys;

    /**
     * Load an AnimNodeTrackPanel and fill it with data
     * @see #setData(ixledex.tool.ui.animeditor.TrackEditorPanel, com.ixledex.animation.graph.AnimNode)
     */
    static AnimNodeTrackPanel findPanelFor(TrackEditorPanel panel, AnimNode node) {
        AnimNodeTrackPanel result = WidgetLoader.loadWidgetByClass(panel.getTool(), AnimNodeTrackPanel.class, false);
        // A null result from the loader is returned as is, with no data set.
        if (result != null)
            result.setData(panel, node);

        return result;
    }

    /**
     * Fill an existing AnimNodeTrackPanel with data
     * @see #findPanelFor(ixledex.tool.ui.animeditor.TrackEditorPanel, com.ixledex.animation.graph.AnimNode)
     */
    private void setData(TrackEditorPanel editor, AnimNode node) {
        tool = editor.getTool();
        trackEditor = editor;
        this.node = node;
        // The name label is read from the node before the branch below, and is cleared when there
        // is no node.
        nameLabel.setTextObject(node != null ? node.getAnimationName() : null);
        AnimationTrack track = null;
        boolean hasAnimation = this.node != null;
        if (hasAnimation) {
            track = this.node.getTrack();
            // Values are shown with Float.toString, so an offset of 0.5 appears as "0.5". The
            // current speed field is not filled here; updateTime fills it.
            offsetField.setText(Float.toString(track.getTimeOffset()));
            pauseField.setText(Float.toString(track.getLoopPause()));
            curWeightField.setText(Float.toString(this.node.getCurrentWeight()));
            loopCheck.setSelected(track.isLoop());
            // The key panels read and set the track's own speed and weight key frames.
            speedKeys.init(tool, new PercentKeysPanel.Callback(track::getSpeed, track::setSpeed));
            weightKeys.init(tool, new PercentKeysPanel.Callback(track::getWeight, track::setWeight));
            // Runs after trackEditor has been assigned above, since updateTimeline reads its
            // duration.
            updateTimeline();
        } else {
            offsetField.setText(null);
            pauseField.setText(null);
            curSpeedField.setText(null);
            curWeightField.setText(null);
            loopCheck.setSelected(false);
            speedKeys.init(tool, null);
            weightKeys.init(tool, null);
        }
        // The enabled state follows hasAnimation whichever branch ran; the slider's enabled state
        // is set separately in updateTime.
        offsetField.setEnabled(hasAnimation);
        pauseField.setEnabled(hasAnimation);
        loopCheck.setEnabled(hasAnimation);
        speedKeys.setEnabled(hasAnimation);
        weightKeys.setEnabled(hasAnimation);
    }



    /**
     * Repeats setData's field filling from the node already stored, without changing node, editor
     * or the name label.
     */
    private void refreshFields() {
        AnimationTrack track = null;
        boolean hasAnimation = node != null;
        if (hasAnimation) {
            track = node.getTrack();
            offsetField.setText(Float.toString(track.getTimeOffset()));
            pauseField.setText(Float.toString(track.getLoopPause()));
            curWeightField.setText(Float.toString(node.getCurrentWeight()));
            loopCheck.setSelected(track.isLoop());
            speedKeys.init(tool, new PercentKeysPanel.Callback(track::getSpeed, track::setSpeed));
            weightKeys.init(tool, new PercentKeysPanel.Callback(track::getWeight, track::setWeight));
            updateTimeline();
        } else {
            offsetField.setText(null);
            pauseField.setText(null);
            curSpeedField.setText(null);
            curWeightField.setText(null);
            loopCheck.setSelected(false);
            speedKeys.init(tool, null);
            weightKeys.init(tool, null);
        }
        offsetField.setEnabled(hasAnimation);
        pauseField.setEnabled(hasAnimation);
        loopCheck.setEnabled(hasAnimation);
        speedKeys.setEnabled(hasAnimation);
        weightKeys.setEnabled(hasAnimation);
    }

    /**
     * The slider works in milliseconds of the node's own animation, while totalTime only moves the
     * timeline cursor. A 2.5 s animation at 1.2345 s gives a maximum of 2500 and a value of 1234,
     * as the casts truncate. An inactive node shows time 0, and a node with no current animation
     * gives duration 0, which disables the slider.
     */
    public final void updateTime(double totalTime) {

        float duration;
        float time;
        float weight;
        float speed;

        if (node != null) {
            Animation anim = node.getCurrentAnimation();

            duration = anim == null ? 0 : anim.getLength();
            time = node.isActive() ? (float) node.getCurrentTime() : 0;
            weight = node.getCurrentWeight();
            speed = node.getCurrentSpeed();
        } else {
            duration = 0;
            time = 0;
            weight = 0;
            speed = 0;
        }

        slider.setEnabled(duration > 0);
        slider.setMaxValue((int) (duration * 1000f));
        slider.setValue((int) (time * 1000f));

        curWeightField.setText(Float.toString(weight));
        curSpeedField.setText(Float.toString(speed));

        timeline.setCurrentTime((float) totalTime);
    }

    final void updateTimeline() {
        // The editor's duration is a double and is narrowed to float for the timeline.
        timeline.setNode(node, (float) trackEditor.getDuration());
    }

    public AnimNode getNode() {
        return node;
    }

    @BindAutoInit
    public final void widgetAutoInit() {

        // Called before any of the annotated widget fields are used below.
        bindTo(this);
        offsetLabel.setTextObject(Strings.startOffset);
        pauseLabel.setTextObject(Strings.loopPause);
        speedLabel.setTextObject(Strings.speed);
        loopLabel.setTextObject(Strings.loop);
        weightLabel.setTextObject(Strings.weight);

        speedKeys.setPopupLocationRef(this);
        weightKeys.setPopupLocationRef(this);
        // Any change to either key panel redraws the timeline so it shows the edited keys.
        weightKeys.addChangeListener((ChangeEvent event) -> {
            updateTimeline();
        });
        speedKeys.addChangeListener((ChangeEvent event) -> {
            updateTimeline();
        });

        loopCheck.addChangeListener((ChangeEvent event) -> {
            // Only events raised while the check button reports value adjusting are written to the
            // track; all others are ignored.
            if (loopCheck.isValueAdjusting()) {
                node.getTrack().setLoop(loopCheck.isSelected());
                updateTimeline();
            }
        });
        offsetField.addChangeListener((ChangeEvent event) -> {
            if (offsetField.isValueAdjusting()) {
                // The track's current offset is passed as the fallback value when the text is read
                // as a float.
                node.getTrack().setTimeOffset(offsetField.getTextAsFloatOrSet(node.getTrack().getTimeOffset()));
                updateTimeline();
            }
        });
        pauseField.addChangeListener((ChangeEvent event) -> {
            if (pauseField.isValueAdjusting()) {
                // Same pattern as the offset field, with the current loop pause as the fallback.
                node.getTrack().setLoopPause(pauseField.getTextAsFloatOrSet(node.getTrack().getLoopPause()));
                updateTimeline();
            }
        });

        speedToggle.addActionListener((ActionEvent event) -> {
            // Each click flips visibility; the label reads "-" while the keys are shown and "+"
            // while hidden.
            boolean isVisible = !speedKeys.isVisible();
            speedKeys.setVisible(isVisible);
            speedToggle.setText(isVisible ? "-" : "+");
        });
        weightToggle.addActionListener((ActionEvent event) -> {
            boolean isVisible = !weightKeys.isVisible();
            weightKeys.setVisible(isVisible);
            weightToggle.setText(isVisible ? "-" : "+");
        });

        popupButton.addActionListener((ActionEvent event) -> {
            // The popup takes this panel's inner width, and 0 is passed as its height to
            // forceSize.
            int width = getViewportInternal().width;
            Widget popup = getPopup();
            popup.forceSize(width, 0);
            popup.setVisible(true);
            // Pop up below this panel
            tool.getUi().getPopupLayout().popAtPoint(popup,
                    getLocationXOnScreen(), getLocationYOnScreen() + getHeightOnScreen(),
                    Anchor.BotLeft,
                    new Insets(0, 0, getHeightOnScreen(), 0));
        });


    }
}
