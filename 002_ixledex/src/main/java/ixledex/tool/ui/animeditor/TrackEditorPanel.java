/*
 * Shows one timeline's duration, its current time and one track for each animated node, and lets
 * the user edit them. init stores the tool, the timeline and the nodes, fills the duration field
 * and builds a track panel for each node. updateTime then pushes the timeline's current time into
 * the slider, the time field and every track. User edits flow the other way: the time field and
 * the slider set the timeline's time, and the duration field sets its duration and refreshes the
 * tracks.
 */
package ixledex.tool.ui.animeditor;

import app.SceneContext;
import app.UiStrings;

import com.ixledex.animation.Timeline;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Slider;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

/**
 * Editor for all tracks in a timeline.
 *
 * Contains the timeline's duration and time controls and one track per node.
 */
@WidgetXml("/ixledex/tool/ui/animeditor/track-editor.ui.xml")
public class TrackEditorPanel extends Panel {

    private SceneContext tool;
    private Timeline timeline;
    private AnimNode[] nodes;

    @BindToName("animcontext-timelineLabel")
    private Label timelineLabel;

    @BindToName("animcontext-duration")
    private TextField durationField;

    @BindToName("animcontext-time")
    private Slider timeSlider;

    @BindToName("animcontext-timevalue")
    private TextField timeValueField;

    @BindToName("animcontext-tracks")
    private Panel tracksPanel;


    /**
     * Binds the panel to a timeline and its animated nodes
     */
    public void init(SceneContext tool, Timeline timeline, AnimNode[] nodes) {

        this.tool = tool;
        this.timeline = timeline;
        this.nodes = nodes;

        // The duration is shown and the slider enabled only when both the timeline and the nodes
        // are present; a null nodes array also means that no tracks are built.
        final boolean inputValid = timeline != null && nodes != null;
        if (inputValid) {
            durationField.setText( Double.toString(timeline.getDuration()) );
        } else {
            durationField.setText(null);
        }

        timeSlider.setEnabled(inputValid);
        tracksPanel.removeAll();

        rebuildTracks();
    }

    private void rebuildTracks() {
        tracksPanel.removeAll();
        if (nodes != null) {
            for (AnimNode node : nodes) {
                // The panel passes itself so that each track can reach getDuration and getTool.
                AnimNodeTrackPanel tp = AnimNodeTrackPanel.bindNodeToPanel(this, node);
                tracksPanel.add(tp);
            }
            updateTracks();
        }
    }

    /**
     * Updates every track panel from the timeline
     */
    private void updateTracks() {
        // Every child is cast to AnimNodeTrackPanel, which holds because rebuildTracks adds only
        // track panels.
        for (int i=0; i<tracksPanel.getNumWidgets(); i++) {
            AnimNodeTrackPanel trackPanel = (AnimNodeTrackPanel) tracksPanel.getWidget(i);
            trackPanel.updateTimeline();
        }
    }

    /**
     * Syncs the slider, time field and tracks with the timeline's current time
     */
    public final void updateTime() {

        if (timeline == null)
            return;

        final float durationSec;
        final float timeSec;

        // A negative duration is treated as zero, which disables the slider and shows time 0.
        if (timeline.getDuration() >= 0.0) {
            durationSec = (float) timeline.getDuration();
            timeSec = timeline.getTimeAsFloat();
        } else {
            durationSec = 0.0f;
            timeSec = 0.0f;
        }

        timeSlider.setEnabled( durationSec > 0.0f );
        // The slider counts milliseconds: a duration of 2.5 s gives a maximum of 2500, and a time
        // of 1.234 s a value of 1234.
        timeSlider.setMaxValue( (int)(1000f * durationSec) );
        timeSlider.setValue( (int)(1000f * timeSec) );
        timeValueField.setEditable(timeSlider.isEnabled());
        // The time is truncated to two decimals: 1.239 becomes 123 and is shown as 1.23.
        timeValueField.setText( Float.toString( (int)(100f * timeSec) / 100f ) );

        for (int i=0; i<tracksPanel.getNumWidgets(); i++) {
            AnimNodeTrackPanel track = (AnimNodeTrackPanel) tracksPanel.getWidget(i);
            track.updateTime( timeline.getTime() );
        }
    }

    final double getDuration() {
        return timeline.getDuration();
    }

    @BindAutoInit
    public final void widgetAutoInit() {

        bindTo(this);

        timelineLabel.setTextObject(UiStrings.timeline);

        timeValueField.addChangeListener((ch) -> {

            if (timeValueField.isValueAdjusting()) {
                // Text that cannot be parsed falls back to the timeline's current time.
                float sec = timeValueField.getTextAsFloatOrSet( timeline.getTimeAsFloat() );
                timeline.setTime(sec);
            }
        });

        timeSlider.addChangeListener((ch) -> {
            if (timeSlider.isValueAdjusting()) {
                timeline.setProgression( timeSlider.getPercent() );
            }
        });

        durationField.addChangeListener((ch) -> {
            if (durationField.isValueAdjusting()) {
                // A new duration changes the extent of the tracks, so all of them are refreshed
                // from the timeline.
                timeline.setDuration(durationField.getTextAsDoubleOrSet( timeline.getDuration() ));
                updateTracks();
            }
        });

    }

    public final SceneContext getTool() {
        return tool;
    }

}
