/*
 * Edits one animation node's track settings and shows its live playback state in a panel loaded
 * from a UI layout. bindNodeToPanel loads the panel and binds a node; refreshFields then copies
 * the track's offset, loop pause, weight and loop flag into the inputs, connects the speed and
 * weight keyframe editors straight to the track, and redraws the timeline. widgetAutoInit wires
 * user edits back into the track, each followed by updateTimeline so the drawing follows the
 * change. updateTime is the per-frame path that refreshes the slider, weight, speed and timeline
 * cursor from the node's current state.
 */
package ixledex.tool.ui.animeditor;

import app.App;
import app.UiStrings;

import ixledex.tool.plugin.ui.WidgetLoader;
import ixledex.tool.ui.widget.KeyFramePanel;

import com.ixledex.animation.Animation;
import com.ixledex.animation.AnimationTrack;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.font.Anchor;
import com.ixledex.math.Percent;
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

@WidgetXml("/ixledex/tool/ui/animeditor/animnode-track.ui.xml")
public class AnimNodeTrackPanel extends Panel {
    private App tool;
    private TrackEditorPanel editor;
    private AnimNode node;
    @BindToName("animtrack-nodename")
    private Label nodeNameLabel;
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
    private TextField speedField;
    @BindToName("animtrack-speedtoogle")
    private Label speedToggle;
    @BindToName("animtrack-speed")
    private PercentKeysPanel speedKeys;
    @BindToName("animtrack-weightLabel")
    private Label weightLabel;
    @BindToName("animtrack-curweight")
    private TextField weightField;
    @BindToName("animtrack-weighttoogle")
    private Label weightToggle;
    @BindToName("animtrack-weight")
    private PercentKeysPanel weightKeys;


    static AnimNodeTrackPanel bindNodeToPanel(TrackEditorPanel editor, AnimNode node) {
        // When loading yields null, no node is bound and null is returned to the caller.
        AnimNodeTrackPanel out = WidgetLoader.loadWidget(editor.getTool(), AnimNodeTrackPanel.class, false);
        if (out != null) {
            out.bindNode(editor, node);

        }
        return out;
    }

    private void bindNode(TrackEditorPanel editor, AnimNode node) {
        this.tool = editor.getTool();
        this.editor = editor;
        this.node = node;

        // Without a node the name is cleared, as refreshFields clears the other fields.
        nodeNameLabel.setTextObject(node != null ? node.getAnimationName() : null);

        this.refreshFields();
    }

    private void refreshFields() {
        boolean hasNode = (this.node != null);
        if (hasNode) {
            // The track is read without a null check, so a node bound here must have a track.
            final AnimationTrack track = this.node.getTrack();
            this.offsetField.setText(Float.toString(track.getTimeOffset()));
            this.pauseField.setText(Float.toString(track.getLoopPause()));
            this.weightField.setText(Float.toString(this.node.getCurrentWeight()));
            this.loopCheck.setSelected(track.isLoop());

            // update keyframes
            this.speedKeys.init(this.tool, new KeyFramePanel.KeyFrameProvider<Percent>() {

                @Override
                public final KeyFrame<Percent> getKeyFrame() {
                    return track.getSpeed();
                }

                @Override
                public final KeyFrame<Percent> getOrCreateKeyFrame() {
                    // Creates the speed keyframes on the track only when the editor first needs
                    // them, so a track with no speed keys keeps null until then.
                    if (track.getSpeed() == null) {
                        track.setSpeed(new KeyFrame<Percent>());
                    }
                    return track.getSpeed();
                }

                @Override
                public final KeyFrame<Percent> clearKeyFrame() {
                    // Clearing removes the keyframes from the track and returns whatever the track
                    // now reports.
                    track.setSpeed(null);
                    return track.getSpeed();
                }
            });

            // Same provider pattern as speed, bound to the track's weight keyframes.
            this.weightKeys.init(this.tool, new KeyFramePanel.KeyFrameProvider<Percent>() {
                @Override
                public final KeyFrame<Percent> getKeyFrame() {
                    return track.getWeight();
                }

                @Override
                public final KeyFrame<Percent> getOrCreateKeyFrame() {
                    if (track.getWeight() == null) {
                        track.setWeight(new KeyFrame<Percent>());
                    }
                    return track.getWeight();
                }

                @Override
                public final KeyFrame<Percent> clearKeyFrame() {
                    track.setWeight(null);
                    return track.getWeight();
                }
            });

            // update timeline
            this.updateTimeline();
        }
        else {
            // Without a node every input is emptied and both keyframe editors get a null provider.
            this.offsetField.setText(null);
            this.pauseField.setText(null);
            this.speedField.setText(null);
            this.weightField.setText(null);
            this.loopCheck.setSelected(false);

            this.speedKeys.init(this.tool, null);
            this.weightKeys.init(this.tool, null);
        }
        // The change listeners in widgetAutoInit dereference node, so they rely on these inputs
        // being disabled while no node is bound.
        this.offsetField.setEnabled(hasNode);
        this.pauseField.setEnabled(hasNode);
        this.loopCheck.setEnabled(hasNode);
        this.speedKeys.setEnabled(hasNode);
        this.weightKeys.setEnabled(hasNode);
    }

    public final void updateTime(double timelineTime) {
        // Values stay 0 without a node, which disables the slider; an inactive node shows position
        // 0.
        float max = 0;
        float val = 0;
        float weight = 0;
        float speed = 0;

        if (node != null) {
            Animation activeAnim = node.getCurrentAnimation();
            max = activeAnim == null ? 0 : activeAnim.getLength();
            val = node.isActive() ? (float)node.getCurrentTime() : 0;
            weight = node.getCurrentWeight();
            speed = node.getCurrentSpeed();
        }

        slider.setEnabled(max > 0);
        // The slider counts whole milliseconds: a 2.5 s animation gives a maximum of 2500, and
        // 1.2345 s of progress becomes 1234.
        slider.setMaxValue((int)(max * 1000f));
        slider.setValue((int)(val * 1000f));
        weightField.setText(Float.toString(weight));
        speedField.setText(Float.toString(speed));
        // The cursor follows the timeline time passed in, not the node's own animation time.
        timeline.setCurrentTime((float)timelineTime);
    }

    final void updateTimeline() {
        // The editor's duration becomes the timeline length; a negative duration leaves the
        // timeline empty.
        timeline.setNode(node, (float)editor.getDuration());
    }

    public AnimNode getNode() {
        return node;
    }

    @BindAutoInit
    public final void widgetAutoInit() {
        // Comes before every use of the named widgets below.
        bindTo(this);

        this.offsetLabel.setTextObject(UiStrings.startOffset);
        this.pauseLabel.setTextObject(UiStrings.loopPause);
        this.speedLabel.setTextObject(UiStrings.speed);
        this.loopLabel.setTextObject(UiStrings.loop);
        this.weightLabel.setTextObject(UiStrings.weight);

        this.speedKeys.setPopupLocationRef(this);
        this.weightKeys.setPopupLocationRef(this);

        // ----- init callbacks ------

        // track updates

        this.weightKeys.addChangeListener( evt -> this.updateTimeline());
        // Any keyframe change in either editor redraws the timeline.
        this.speedKeys.addChangeListener( evt -> this.updateTimeline());

        // Writes to the track only while the widget reports it is adjusting, then redraws; other
        // change events are ignored.
        this.loopCheck.addChangeListener(evt -> {
            if (this.loopCheck.isValueAdjusting()) {
                this.node.getTrack().setLoop(this.loopCheck.isSelected());
                this.updateTimeline();
            }
        });

        this.offsetField.addChangeListener(evt ->  {
            if (this.offsetField.isValueAdjusting()) {
                // The track's current offset is passed as the fallback for text that is not a
                // number.
                this.node.getTrack().setTimeOffset(this.offsetField.getTextAsFloatOrSet(this.node.getTrack().getTimeOffset()));
                this.updateTimeline();
            }
        });

        this.pauseField.addChangeListener(evt -> {
            if (this.pauseField.isValueAdjusting())  {
                this.node.getTrack().setLoopPause(this.pauseField.getTextAsFloatOrSet(this.node.getTrack().getLoopPause()));
                this.updateTimeline();
            }
        });

        // expand widgets

        this.speedToggle.addActionListener( evt -> {
            // Shows "-" while the keyframe editor is open and "+" while it is closed.
            boolean visible = !this.speedKeys.isVisible();
            this.speedKeys.setVisible(visible);
            this.speedToggle.setText(visible ? "-" : "+");
        });

        this.weightToggle.addActionListener(evt -> {
            boolean visible = !this.weightKeys.isVisible();
            this.weightKeys.setVisible(visible);
            this.weightToggle.setText(visible ? "-" : "+");
        });

        // keyframes config popup

        this.popupButton.addActionListener(evt -> {
            // The popup takes the panel's inner width with a forced height of 0 and is placed at
            // the screen point below the panel's left edge, anchored bottom-left, with an inset
            // equal to the panel's height.
            int w = this.getViewportInternal().width;

            Widget popup = this.getPopup();
            popup.forceSize(w, 0);
            popup.setVisible(true);

            this.tool.getUi().getPopupLayout().popAtPoint(
                    popup,
                    this.getLocationXOnScreen(),
                    this.getLocationYOnScreen() + this.getHeightOnScreen(),
                    Anchor.BotLeft,
                    new Insets(0,0, this.getHeightOnScreen(), 0));
        });
    }
}
