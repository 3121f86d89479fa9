/*
 * Drives an animation picker, a time slider and a frame label for a model's animation context.
 * Slider steps are key indexes, not time. setup fills the combo, wires the listeners and runs
 * syncAnimation before setting ready; refresh does nothing until then. syncAnimation caches the
 * sorted, distinct key times of the current animation and sizes the slider so each key gets one
 * step. timeToPercent and percentToTime convert between time and slider percent by straight-line
 * interpolation between neighbouring keys. When the key table cannot be used, they fall back to a
 * plain start-to-end mapping. User changes are written to the animation context.
 */
package ixledex.tool.ui.animslide;

import app.Strings;

import com.ixledex.animation.Animation;
import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.math.MathFunc;
import com.ixledex.model.Model;
import com.ixledex.model.util.Utils;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Slider;

import java.util.Arrays;
import java.util.TreeSet;

final class AnimationSlideControls
{
    private final AnimationSlides slides;
    private final Model model;

    /**
     * Holds off refresh until setup has wired the controls.
     */
    private boolean ready = false;

    final ComboBox<Animation> animationCombo;
    final Slider timeSlider;
    final Label  frameLabel;
    final Label  resetLabel;

    // Update state
    private Animation animation;
    private float startTime;
    private float endTime;
    /**
     * Sorted distinct key times of the cached animation. Slider value i stands for keyTimes[i].
     */
    private float[] keyTimes;


    public AnimationSlideControls(AnimationSlides slides, Model model)
    {
        this.slides = slides;
        this.model = model;

        this.animationCombo = new ComboBox<Animation>();
        this.timeSlider = new Slider();
        this.frameLabel = new Label();

        this.frameLabel.setInsets(2, 6, 2, 2);
        this.resetLabel = new Label();
        this.resetLabel.setStyle("labelWithButton-default");
        this.resetLabel.setAutoPackWidth(true);

        // init labels
        this.frameLabel.setTextObject(Strings.frame);
        this.resetLabel.setTextObject(Strings.reset);
    }

    public final void refresh()
    {
        if(!this.ready) return;

        syncAnimation();

        AnimGraph animGraph = this.model.getAnimationContext().getAnimGraph();
        // With no graph, key time 0 is used.
        float keyTime = animGraph == null ? 0 : animGraph.getKeyFrameTime();
        float percent = timeToPercent(keyTime);

        this.timeSlider.setPercent(percent);
        this.updateFrameText(percent);
    }

    private void syncAnimation()
    {
        Animation anim = this.model.getAnimationContext().getAnimation();
        if(anim == null)
        {
            this.animation = null;
            this.setAnimationSelected(null);
            return;
        }

        // Key times are rebuilt when the animation object changes or its start or end differs from
        // the cached values; otherwise the cached table is reused.
        boolean updateKeyTimes = anim!= this.animation ||
                this.startTime != this.animation.start    ||
                this.endTime   != this.animation.end;

        if(updateKeyTimes)
        {
            this.animation = anim;
            this.startTime = this.animation.start;
            this.endTime   = this.animation.end;

            // NOTE: using a TreeSet removes duplicate keys (per using compareTo)
            TreeSet<Float> keyTimeSet = new TreeSet<Float>();
            this.model.getAnimationKeys(keyTimeSet, this.animation);
            this.keyTimes = MathFunc.timeSetToArray(keyTimeSet);

            // The slider max is the key count minus one, one step per gap between keys. Zero or
            // one key gives 0, which setSliderMax raises to 1.
            int sliderMax = MathFunc.max(0, this.keyTimes.length-1);
            this.setSliderMax(sliderMax);
            this.setAnimationSelected(this.animation);
        }
    }

    /**
     * Does the same as refresh after its sync step, without re-syncing the animation.
     */
    private void updateFromGraph()
    {
        AnimGraph animGraph = this.model.getAnimationContext().getAnimGraph();
        float keyTime = animGraph == null ? 0 : animGraph.getKeyFrameTime();
        float percent = timeToPercent(keyTime);

        this.timeSlider.setPercent(percent);
        this.updateFrameText(percent);
    }

    private void seekToPercent(float p)
    {
        float time = percentToTime(p);
        this.model.getAnimationContext().setAnimationTime(time);
        this.updateFrameText(p);
    }


    private void updateFrameText(float percent)
    {
        // The percent is shown with two decimals: 0.5 is shown as "50.00 %".
        String format = String.format("%2.2f %%", 100.f * percent);
        this.setFrameText(format);
    }

    private float timeToPercent(float time)
    {
        try
        {
            // On a miss, binarySearch returns -(insertion point)-1, so -k-2 is the index of the
            // last key below time. With keys {0,1,2} and time 1.5 the search returns -3 and
            // keyIndex becomes 1. A time before the first key gives -1, and the array access then
            // falls into the catch.
            int keyIndex = Arrays.binarySearch(this.keyTimes, time);
            if(keyIndex < 0) keyIndex = -keyIndex - 2;

            float key = keyIndex;
            if(keyIndex+1 < this.keyTimes.length)
            {
                // Adds the fraction of the way to the next key. For time 1.5 the key becomes 1.5,
                // and with a slider max of 2 the percent is 0.75.
                float keyRemain = (time - this.keyTimes[keyIndex]) / (this.keyTimes[keyIndex+1] - this.keyTimes[keyIndex]);
                key += keyRemain;
            }

            float percent = key / this.timeSlider.getMaxValue();
            // At the last key or past it, the result is raised to the plain start-to-end fraction
            // when that is larger, so times after the last key still move the slider.
            if(keyIndex == this.keyTimes.length - 1)
            {
                float endPercent= this.endTime==this.startTime ? 0.f : (time - this.startTime) / (this.endTime - this.startTime);
                percent = MathFunc.max(endPercent, percent);
            }

            return percent;
        }
        catch(Exception e)
        {
            // just in case this.keyTimes is missing or has no fitting key
            return this.endTime==this.startTime ? 0.f : (time - this.startTime) / (this.endTime - this.startTime);
        }
    }

    private float percentToTime(float p)
    {
        try
        {
            // Between 'keyIndex' and 'keyIndex+1' key times.
            float keyTime = p * this.timeSlider.getMaxValue();
            int keyIndex = (int) keyTime;
            float keyRemain = keyTime - keyIndex;
            // Fractions up to 0.001 snap onto the key itself. At p 1 this lands exactly on the
            // last key without reading a key after it.
            if(keyRemain <= 0.001) keyRemain = 0; // quantize to frame key

            float time = this.keyTimes[keyIndex];
            if(keyRemain > 0) time += (this.keyTimes[keyIndex+1] - this.keyTimes[keyIndex]) * keyRemain;

            return time;
        }
        catch(Exception e)
        {
            // just in case this.keyTimes is missing or has no fitting key
            return this.startTime + (this.endTime-this.startTime) * p;
        }
    }

    public final void setup()
    {
        this.animationCombo.setElements(Utils.getAnimations(this.model));
        this.animationCombo.setSelectedElement(this.model.getAnimationContext().getAnimation());

        // Change listener.
        this.animationCombo.addChangeListener(e ->
        {
            // Only combo changes made by the user are applied. refresh then re-syncs the key times
            // for the new animation before the owner is told of the change.
            if(this.animationCombo.isValueAdjusting())
            {
                Animation anim = this.animationCombo.getSelectedElement();
                model.getAnimationContext().setAnimation(anim);
                this.refresh();
                this.slides.fireStateChanged();
            }
        });

        // Slider listener.
        this.timeSlider.addChangeListener(e ->
        {
            if(this.timeSlider.isValueAdjusting())
            {
                float p = this.timeSlider.getPercent();
                this.seekToPercent(p);
            }
        });

        // Button listener.
        this.resetLabel.addActionListener((e) ->
        {
            // Reset puts the slider at 0 and seeks to percent 0, which is the first key time, or
            // start in the fallback.
            this.timeSlider.setValue(0f);
            this.seekToPercent(0);

        });

        // Caches key times and sets the controls' enabled state before ready is set, so the first
        // refresh finds a filled table.
        this.syncAnimation();

        this.ready = true;
    }

    private void setSliderMax(int maxValue)
    {
        // A max of 0 is raised to 1 because timeToPercent divides by the slider max.
        if(maxValue == 0) maxValue = 1;
        this.timeSlider.setMaxValue(maxValue);
    }

    private void setAnimationSelected(Animation anim)
    {
        this.animationCombo.setSelectedElement(anim);

        // The slider, frame label and reset label are enabled only while an animation is selected.
        boolean selected = anim!=null;
        this.timeSlider.setEnabled(selected);
        this.frameLabel.setEnabled(selected);
        this.resetLabel.setEnabled(selected);
    }

    private void setFrameText(String text)
    {
        this.frameLabel.setText(text);
    }

}
