/*
 * Drives one animation's playback time from a row of widgets: a combo box picks the model's
 * current animation, a slider scrubs through it, one label shows the position as a percent and
 * another resets it. The slider works in key units: its maximum is the last key index, so each
 * whole slider value is a key and fractional values interpolate between neighbouring keys. bind
 * must run once to attach listeners. Until then refresh does nothing. After bind, refresh pulls
 * state from the model's animation context, while user changes on the slider and combo push back
 * into it.
 */
package ixledex.tool.ui.animslide;

import app.Strings;

import com.ixledex.animation.Animation;
import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.ChangeEvent;
import com.ixledex.math.MathFunc;
import com.ixledex.model.Model;
import com.ixledex.model.util.Utils;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Slider;

import java.util.Arrays;
import java.util.TreeSet;

final class AnimationRow {
    private final AnimationSlides owner;
    private final Model model;
    private Animation animation;
    /**
     * start and end cache the animation's range, so syncAnimation can notice an edited range even
     * when the animation object is the same.
     */
    private float start;
    private float end;
    /**
     * Sorted key times of the current animation, rebuilt by syncAnimation; null until an animation
     * has been seen.
     */
    private float[] keyTimes;
    private boolean ready = false;
    final ComboBox<Animation> combo;
    final Slider slider;
    final Label frameLabel;
    final Label resetLabel;
    
    public AnimationRow(AnimationSlides owner, Model model) {
        this.owner  = owner;
        this.model = model;
        combo = new ComboBox<>();
        slider = new Slider();
        frameLabel = new Label();
        frameLabel.setInsets(2, 6, 2, 2);
        resetLabel = new Label();
        resetLabel.setStyle("labelWithButton-default");
        resetLabel.setAutoPackWidth(true);
        frameLabel.setTextObject(Strings.frame);
        resetLabel.setTextObject(Strings.reset);
    }
    
    /**
     * Fills the combo, attaches the listeners and syncs once; ready is set last, so refresh stays
     * a no-op until the listeners exist.
     */
    public final void bind() {
        combo.setElements(Utils.getAnimations(model));
        combo.setSelectedElement(model.getAnimationContext().getAnimation());
        // Only changes the combo reports as adjusting reach the model; after a switch the row
        // resyncs and the owner notifies its change listeners.
        combo.addChangeListener((ChangeEvent event) -> {
            if (combo.isValueAdjusting()) {
                Animation anim = combo.getSelectedElement();
                model.getAnimationContext().setAnimation(anim);
                refresh();
                owner.fireStateChanged();
            }
        });
        slider.addChangeListener((ChangeEvent event) -> {
            if (slider.isValueAdjusting()) {
                seekTo(slider.getPercent());
            }
        });
        // Fraction 0 maps through toTime to the first key time, which is not necessarily the
        // animation's start.
        resetLabel.addActionListener((ActionEvent e) -> {
            slider.setValue(0.0F);
            seekTo(0);
        });
        syncAnimation();
        ready = true;
    }
    
    public final void refresh() {
        if (!ready) return;
        syncAnimation();
        syncSlider();
    }
    
    private void syncAnimation() {
        Animation anim = model.getAnimationContext().getAnimation();
        if (anim == null) {
            animation = null;
            selectAnimation(null);
            return;
        }
        // Key times are collected again only when the animation object or its range changed, so
        // repeated refreshes skip the key scan otherwise.
        if (anim != animation || start != anim.start || end != anim.end) {
            animation = anim;
            start = animation.start;
            end = animation.end;
            TreeSet<Float> timeSet = new TreeSet<>();
            model.getAnimationKeys(timeSet, animation);
            keyTimes = MathFunc.timeSetToArray(timeSet);
            // Slider max is the last key index; setSliderMax raises 0 to 1, so a single key never
            // gives toFraction a zero divisor.
            setSliderMax(MathFunc.max(0, keyTimes.length - 1));
            selectAnimation(animation);
        }
    }
    
    private void syncSlider() {
        AnimGraph graph = model.getAnimationContext().getAnimGraph();
        // Without an anim graph the slider shows time 0.
        float time = (graph == null)
                ? 0
                : graph.getKeyFrameTime();
        float percent = toFraction(time);
        slider.setPercent(percent);
        showPercent(percent);
    }
    
    private void seekTo(float percent) {
        float time = toTime(percent);
        model.getAnimationContext().setAnimationTime(time);
        showPercent(percent);
    }
    
    private void showPercent(float percent) {
        // For example, 0.75 shows as "75.00 %".
        setFrameText(String.format("%2.2f %%", 100 * percent));
    }
    
    /**
     * With keys {0, 1, 3} and max 2, time 2 is not a key, so binarySearch returns -3 and the
     * preceding index is 1. That gives frac = 1 + (2 - 1) / (3 - 1) = 1.5, and 1.5 / 2 = 0.75.
     */
    private float toFraction(float time) {
        try {
            int sliderIdx;
            if ((sliderIdx = Arrays.binarySearch(keyTimes, time)) < 0) {
                // not an exact key: take the index of the preceding key
                sliderIdx = -sliderIdx - 2;
            }
            float frac = (float) sliderIdx;
            if (sliderIdx + 1 < keyTimes.length) {
                frac += (time - keyTimes[sliderIdx]) / (keyTimes[sliderIdx + 1] - keyTimes[sliderIdx]);
            }
            frac /= slider.getMaxValue();
            // At or past the last key, the key-based value stops at 1, so the linear position over
            // start..end is taken when it is larger.
            if (sliderIdx != keyTimes.length - 1) {
                return frac;
            } else {
                return MathFunc.max(
                        (end == start)
                            ? 0
                            : (time - start) / (end - start),
                        frac);
            }
        } catch (Exception ex) {
            return (end == start)
                    ? 0
                    : (time - start) / (end - start);
        }
    }
    
    /**
     * Inverse of toFraction: with keys {0, 1, 3} and max 2, frac 0.75 gives slider value 1.5,
     * index 1, remainder 0.5, and time 1 + 0.5 * (3 - 1) = 2.
     */
    private float toTime(float frac) {
        try {
            float sliderVal = frac * slider.getMaxValue();
            int sliderIdx = (int) sliderVal;
            float time;
            // Remainders up to 0.001 snap to the key itself; at frac 1 this keeps the read from
            // going past the last key.
            if ((time = sliderVal - sliderIdx) <= 0.001) {
                time = 0;
            }
            float result = keyTimes[sliderIdx];
            if (time > 0) {
                result += time * (keyTimes[sliderIdx + 1] - keyTimes[sliderIdx]);
            }
            return result;
        } catch (Exception ex) {
            return start + frac * (end - start);
        }
    }
    
    private void setSliderMax(int max) {
        if (max == 0) max = 1;
        slider.setMaxValue(max);
    }
    
    /**
     * A null selection disables the slider and both labels, leaving only the combo usable.
     */
    private void selectAnimation(Animation animation) {
        combo.setSelectedElement(animation);
        boolean selection = (animation != null);
        slider.setEnabled(selection);
        frameLabel.setEnabled(selection);
        resetLabel.setEnabled(selection);
    }
    
    private void setFrameText(String text) {
        frameLabel.setText(text);
    }
}
