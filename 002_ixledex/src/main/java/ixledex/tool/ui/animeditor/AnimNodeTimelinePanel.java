/*
 * Draws one animation node's track as a normalized curve and vertical bars over a fixed-length
 * timeline. setNode must be called first: it stores the timeline length, clears the previous
 * drawing, then derives bars from the track's start, play and loop-pause boundaries and a curve
 * from its weight keyframes. makePoint maps each time/weight pair to x as a fraction of
 * timelineLength and y as a fraction of the largest weight, and setCurrentTime reuses the stored
 * length for the cursor.
 */
package ixledex.tool.ui.animeditor;

import ixledex.tool.ui.widget.CurveArea;

import com.ixledex.animation.Animation;
import com.ixledex.animation.AnimationTrack;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.math.Color4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Percent;
import com.ixledex.math.Vec2;
import com.ixledex.util.Array;

import java.util.Arrays;
import java.util.TreeSet;

/**
 * Visualizes the animation timeline.
 */
public class AnimNodeTimelinePanel extends CurveArea {

    /**
     * Timeline duration in seconds; makePoint and setCurrentTime divide by it to map times into the
     * 0..1 range of the curve area.
     */
    private float timelineLength;

    /**
     * Creates a new timeline panel.
     */
    public AnimNodeTimelinePanel() {
        setCurveColor(com.ixledex.math.Color4.RED);
        setCursorColor(Color4.YELLOW);
        setInsets(0, 0, 0, 0);
    }

    /**
     * Update layers according to the data given by the animation node.
     * @param node an AnimNode
     * @param timelineLength length of the timeline to apply
     */
    final void setNode(AnimNode node, float timelineLength) {
        this.timelineLength = timelineLength;

        // Clearing before any early return means a null node, a negative length or a missing track
        // or animation leaves an empty timeline, not the previous node's drawing.
        setCursorPosition(-1);
        setCurve(null);
        setBars(null);
        setCurveColor(new Color4(1,0,0,1));
        setCurveFillColor(new Color4(0.5f,0,0,1));


        if (node == null) {
            return;
        }

        if (timelineLength < 0) {
            return;
        }
        AnimationTrack track = node.getTrack();
        Animation animation = node.getCurrentAnimation();
        if (track == null || animation == null) {
            return;
        }

        float timeOffset = track.getStartTime(animation);
        // Divisor for the y axis: starts at 1 and grows to the largest weight key, so keys 0.5 and
        // 2 give a divisor of 2 and 0.5 is drawn at 0.25.
        float weight = 1;
        if (track.getWeight() != null) {
            for (int i=0; i<track.getWeight().size(); i++) {
                weight = MathFunc.max(weight, track.getWeight().getValueAt(i).get());
            }
        }

        // build the bars
        float aniLengthInPlayback = animation.getLength();
        // End of the first play, converted by the track from playback time to timeline time; with
        // timeOffset it gives the first two bars.
        float animEnd = (float)track.toTimelineTime(animation, aniLengthInPlayback);

        Array<Vec2> bars = new Array<Vec2>();
        // start bar
        bars.add(makePoint(timeOffset, track.getWeightAt(timeOffset), weight));
        bars.add(makePoint(animEnd, track.getWeightAt(animEnd), weight));

        float aniLengthInLoop = animation.getLengthInLoop();
        float aniLoopDuration = animation.loopDuration;
        float aniLoopPause = track.getLoopPause();
        if (track.isLoop()) {
            // looping
            if (aniLengthInLoop > 0) {
                // Passes alternate: a play pass adds the loop duration, then the loop pause, each
                // only when positive; the next pass adds the loop length. This repeats until
                // animEnd reaches timelineLength, and stops early if a loop-length step does not
                // move animEnd, since the loop would otherwise never end.
                boolean playHead = true;
                while(animEnd < timelineLength) {
                    // alternate between PLAY and LOOPPAUSE:
                    if (playHead) {
                        if (aniLoopDuration > 0) {
                            aniLengthInPlayback += aniLoopDuration;
                            animEnd = (float)track.toTimelineTime(animation, aniLengthInPlayback);
                            bars.add(makePoint(animEnd, track.getWeightAt(animEnd), weight));
                        }
                        if (aniLoopPause > 0) {
                            aniLengthInPlayback += aniLoopPause;
                            animEnd = (float)track.toTimelineTime(animation, aniLengthInPlayback);
                            bars.add(makePoint(animEnd, track.getWeightAt(animEnd), weight));
                        }
                    } else {
                        aniLengthInPlayback += aniLengthInLoop;
                        float newEnd = (float)track.toTimelineTime(animation, aniLengthInPlayback);
                        if (animEnd == newEnd) {
                            break;
                        }
                        animEnd = newEnd;
                        bars.add(makePoint(animEnd, track.getWeightAt(animEnd), weight));
                    }
                    playHead = !playHead;
                }
            } else {
                // covers the whole timeline
                animEnd = timelineLength;
            }
        }

        // collect all keyframe times
        TreeSet<Float> timeSet = new TreeSet<Float>();
        // The TreeSet sorts the times and drops duplicates, so a key exactly on the start or end
        // appears once.
        timeSet.add(timeOffset);
        timeSet.add(animEnd);
        if (track.getWeight() != null) {
            track.getWeight().listKeyTimes(timeSet);
        }
        if (track.getSpeed() != null) {
            track.getSpeed().listKeyTimes(timeSet);
        }
        float[] times = MathFunc.timeSetToArray(timeSet);
        // timeOffset is in the set, so its index is found; the curve loop starts after it, so keys
        // before the start are not drawn.
        int offsetIndex = Arrays.binarySearch(times, timeOffset);

        Array<Vec2> curves = new Array<Vec2>();

        // start curve at 0
        if (timeOffset > 0) {
            // A track that starts late is drawn flat at zero up to its start, then jumps to its
            // start weight.
            curves.add(makePoint(0,0, weight));
            curves.add(makePoint(timeOffset,0, weight));
        }
        curves.add(makePoint(timeOffset, track.getWeightAt(timeOffset), weight));
        if (timeOffset == animEnd) {
            curves.add(makePoint(animEnd, 0, weight));
        }
        for (int i=offsetIndex+1; i<times.length; i++) {
            float time = times[i];
            curves.add(makePoint(time, track.getWeightAt(time), weight));
            // Points follow the weight keys up to animEnd, where the curve falls to zero and later
            // keys are skipped.
            if (time == animEnd) {
                // track ends here
                curves.add(makePoint(animEnd, 0, weight));
                break;
            }
        }

        // go to 0 at the end of the timeline
        curves.add(makePoint(this.timelineLength, 0, weight));

        // update Layers / Display
        Vec2[] curveArr = new Vec2[curves.size()];
        curves.toArray(curveArr);
        setCurve(curveArr);

        // update bars
        Vec2[] barsArr = new Vec2[bars.size()];
        bars.toArray(barsArr);
        setBars(barsArr);
    }

    private Vec2 makePoint(float time, float weight, float maxWeight) {
        // Times past the end clamp to x = 1: on a 10 s timeline 2.5 s gives 0.25 and 12 s gives
        // 1.0.
        float t = MathFunc.min(time, timelineLength);
        return new Vec2(t / this.timelineLength, weight/maxWeight);
    }

    /**
     * update the cursor
     * @param seconds cursor time
     */
    final void setCurrentTime(float seconds) {
        // Uses the length from the last setNode call; 2.5 s on a 10 s timeline puts the cursor at
        // 0.25.
        setCursorPosition(seconds / this.timelineLength);
    }
}
