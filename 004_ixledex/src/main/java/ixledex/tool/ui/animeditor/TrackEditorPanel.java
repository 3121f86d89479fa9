/*
 * Shows a timeline's duration and current time together with one track panel per animation node,
 * and lets the user edit the duration and time. init stores the timeline and nodes, fills the
 * tracks panel with a panel from AnimNodeTrackPanel.findPanelFor for each node, then has each one
 * refresh its timeline. updateTime pushes the timeline's time into the slider, the text field and
 * every track panel. The listeners from widgetAutoInit work the other way and write user edits
 * back into the timeline. Both refresh loops cast every child of tracksPanel to
 * AnimNodeTrackPanel, so nothing else may be added there.
 */
package ixledex.tool.ui.animeditor;

import app.AppContext;
import app.Strings;

import com.ixledex.animation.Timeline;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Slider;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

@WidgetXml("/ixledex/tool/ui/animeditor/track-editor.ui.xml")
public class TrackEditorPanel extends Panel
{
    private AppContext tool;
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


    public void init(AppContext tool, Timeline timeline, AnimNode[] nodes)
    {
        this.tool = tool;
        this.timeline = timeline;
        this.nodes = nodes;

        boolean hasData;

        // display timeline duration
        if (hasData = (timeline != null && nodes != null))
            durationField.setText(Double.toString(timeline.getDuration()));

        else
            durationField.setText(null);

        // enable timeline
        timeSlider.setEnabled(hasData);

        // make tracks
        tracksPanel.removeAll();

        TrackEditorPanel that = this;
        that.tracksPanel.removeAll();
        // With null nodes the tracks panel stays empty and no track refresh runs.
        if(that.nodes != null)
        {
            for(AnimNode n : that.nodes)
            {
                AnimNodeTrackPanel panel = AnimNodeTrackPanel.findPanelFor(that, n);
                that.tracksPanel.add(panel);
            }
            that.updateTracks();
        }
    }

    /**
     * Replaces the track panels with one per node, in node order, then refreshes their timelines.
     * With null nodes it only clears the panel.
     */
    private void rebuildTracks()
    {
        tracksPanel.removeAll();
        if(this.nodes != null)
        {
            for(AnimNode n : nodes)
            {
                AnimNodeTrackPanel panel = AnimNodeTrackPanel.findPanelFor(this, n);
                tracksPanel.add(panel);
            }
            updateTracks();
        }
    }

    private void updateTracks()
    {
        int numTracks = tracksPanel.getNumWidgets();
        for(int i=0; i<numTracks; i++)
        {
            AnimNodeTrackPanel track = (AnimNodeTrackPanel) tracksPanel.getWidget(i);
            track.updateTimeline();
        }
    }

    public final void updateTime()
    {
        // With no timeline nothing is changed, so the widgets keep what they showed before.
        if(timeline == null) return;

        float max, current;
        if(timeline.getDuration() >= 0)
        {
            max = (float) timeline.getDuration();
            current = timeline.getTimeAsFloat();
        }
        else
        {
            // negative duration, show the start
            max = 0;
            current = 0;
        }

        // A zero or negative duration disables the slider, and through isEnabled it also makes the
        // time field read-only.
        timeSlider.setEnabled(max>0);
        // The slider counts in thousandths of a time unit. For example, a duration of 2.5 gives a
        // max of 2500, and a time of 0.75 gives a value of 750.
        timeSlider.setMaxValue((int) (1000.0f*max));
        timeSlider.setValue((int) (1000.0f*current));

        timeValueField.setEditable(timeSlider.isEnabled());
        // The shown time is cut, not rounded, to two decimals: 1.239 is shown as 1.23.
        timeValueField.setText(Float.toString((float) ((int) (current*100.0f)) / 100.0f));

        int numTracks = tracksPanel.getNumWidgets();
        for(int i=0; i<numTracks; i++)
        {
            AnimNodeTrackPanel track = (AnimNodeTrackPanel) tracksPanel.getWidget(i);
            // Track panels get the timeline's own getTime value, not the float used for the
            // slider.
            track.updateTime(timeline.getTime());
        }
    }

    final double getDuration()
    {
        return timeline.getDuration();
    }

    @BindAutoInit
    public final void widgetAutoInit()
    {
        bindTo(this);

        // Initialize labels texts
        timelineLabel.setTextObject(Strings.timeline);

        // listeners
        timeValueField.addChangeListener(e ->
        {
            if(timeValueField.isValueAdjusting())
            {
                // Only edits made by the user are written back. The timeline's current time is
                // passed as the default for the field's text.
                float time = timeValueField.getTextAsFloatOrSet(timeline.getTimeAsFloat());
                timeline.setTime( time );
            }
        });
        timeSlider.addChangeListener(e ->
        {
            // The slider's percent of its range is passed as the progression, so the slider's
            // thousandths scale does not matter here.
            if(timeSlider.isValueAdjusting()) timeline.setProgression( timeSlider.getPercent() );
        });
        durationField.addChangeListener(e ->
        {
            if(durationField.isValueAdjusting())
            {
                timeline.setDuration( durationField.getTextAsDoubleOrSet(timeline.getDuration()) );
                // After a duration edit the track panels redraw their timelines for the new
                // length. The time widgets are left until the next updateTime.
                updateTracks();
            }
        });
    }

    public final AppContext getTool()
    {
        return this.tool;
    }
}
