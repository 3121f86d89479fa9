/*
 * Combines a keyframe panel for Percent values with a percent field that shows the selected key's
 * value. init clears the field and then sets up the keyframe panel for the given target. When the
 * keyframe panel changes, the field takes the current key's value, or null when there is no key,
 * and this panel fires its own change event; editing the field fires one as well. Listeners
 * register through the final add and remove overrides.
 */
package ixledex.tool.ui.animeditor;

import app.SceneContext;

import ixledex.tool.ui.widget.KeyFramePanel;
import ixledex.tool.ui.widget.PercentField;

import com.ixledex.animation.KeyData;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.math.Percent;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Slider;
import com.ixledex.ui.widget.Widget;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

/**
 * composite widget for manipulating a keyframe control that holds a percentage.
 */
@WidgetXml("/ixledex/tool/ui/animeditor/percent-keys.ui.xml")
public class PercentKeysPanel extends Panel {

    @BindToName("percentkeys-keys")
    private KeyFramePanel<Percent> keyFramePanel;

    @BindToName("percentkeys-value")
    private PercentField valueField;


    public void init(SceneContext tool, KeyFramePanel.Target<Percent> targetControl) {
        setPercent(null);
        keyFramePanel.init(tool, Percent.class, targetControl);
    }

    /**
     * The pop-ups of both child widgets are positioned relative to the same reference widget.
     */
    public final void setPopupLocationRef(Widget ref) {
        keyFramePanel.setPopupLocationRef( ref );
        valueField.getPopup().setLocationRef2( ref );
    }

    private void setPercent(Percent percent) {
        valueField.setPercent(percent);
    }

    @BindAutoInit
    public final void widgetAutoInit() {

        bindTo(this);

        final Slider slider = keyFramePanel.getSlider();

        keyFramePanel.addChangeListener((change) -> {
            KeyData<Percent> key = keyFramePanel.getKeyData();
            setPercent(key != null ? key.value : null);
            fireChange();
        });

        slider.addChangeListener((ch) -> {
        });

        valueField.addChangeListener( (ch) -> {
            fireChange();
        } );

    }

    @Override
    public final boolean addChangeListener(ChangeListener c) {
        return super.addChangeListener(c);
    }

    @Override
    public final boolean removeChangeListener(ChangeListener c) {
        return super.removeChangeListener(c);
    }
}
