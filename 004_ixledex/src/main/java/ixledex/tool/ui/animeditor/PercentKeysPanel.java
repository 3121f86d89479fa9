package ixledex.tool.ui.animeditor;

import app.AppContext;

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
 * Panel that shows a percent key-frame track and the value of the selected key; it forwards
 * changes from either control as its own change event.
 */
@WidgetXml("/ixledex/tool/ui/animeditor/percent-keys.ui.xml")
public class PercentKeysPanel extends Panel
{
    @BindToName("percentkeys-keys")
    private KeyFramePanel<Percent> keyFrames;
    @BindToName("percentkeys-value")
    private PercentField percentField;



    /**
     * Clears the displayed value before initializing the key frames, so no stale percent shows
     * until a key is selected.
     */
    public void init(AppContext tool, KeyFramePanel.KeyFrameSource<Percent> source)
    {
        setDisplayedPercent(null);
        this.keyFrames.init(tool, Percent.class, source);
    }

    public final void setPopupLocationRef(Widget ref)
    {
        keyFrames.setPopupLocationRef(ref);
        percentField.getPopup().setLocationRef2(ref);
    }

    private void setDisplayedPercent(Percent p)
    {
        percentField.setPercent(p);
    }

    @BindAutoInit
    public final void widgetAutoInit()
    {
        bindTo(this);

        Slider outerModel = keyFrames.getSlider();

        // listeners
        keyFrames.addChangeListener(e ->
        {
            KeyData keyData = keyFrames.getKeyData();
            // With no key selected the field is cleared; otherwise the key value is cast to
            // Percent, so the source must only hold Percent values.
            setDisplayedPercent(keyData!=null ? (Percent) keyData.value : null);
            fireChange();
        });
        outerModel.addChangeListener(e ->
        {
        });

        // Edits in the value field are forwarded as this panel's change event.
        percentField.addChangeListener(e -> fireChange());
    }

    @Override
    public final boolean addChangeListener(ChangeListener listener)
    {
        return super.addChangeListener(listener);
    }

    @Override
    public final boolean removeChangeListener(ChangeListener listener)
    {
        return super.removeChangeListener(listener);
    }

    /**
     * The key source of a track's percent keys, given as parallel value and time arrays: one key
     * frame holding a key per (time, value) pair, used for adds, inserts and after removals.
     */
    public static final class Callback implements KeyFramePanel.KeyFrameSource<Percent>
    {
        private final com.ixledex.animation.KeyFrame<Percent> keyFrame = new com.ixledex.animation.KeyFrame<>();

        public Callback(float[] values, float[] times)
        {
            for (int i = 0; values != null && times != null && i < values.length && i < times.length; i++)
                keyFrame.insert(times[i], new Percent(values[i]));
        }

        @Override
        public com.ixledex.animation.KeyFrame<Percent> getKeyFrameForAdd()
        {
            return keyFrame;
        }

        @Override
        public com.ixledex.animation.KeyFrame<Percent> getKeyFrameForInsert()
        {
            return keyFrame;
        }

        @Override
        public com.ixledex.animation.KeyFrame<Percent> getKeyFrameForRemove()
        {
            return keyFrame;
        }
    }
}
