/*
 * Edits a track's percent key frames. A key-frame strip shows the keys and a percent field shows
 * the value of the selected key; both are bound from the panel's UI XML. init blanks the field and
 * gives the strip its key source. When the strip's selection changes, the selected key's value is
 * copied into the field. Changes from either widget are re-fired as the panel's own change event.
 * Callback turns a getter and setter pair on a track into the key source the strip asks for.
 */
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

@WidgetXml("/ixledex/tool/ui/animeditor/percent-keys.ui.xml")
public class PercentKeysPanel extends Panel
{
    @BindToName("percentkeys-keys")
    private KeyFramePanel<Percent> keyFrames;
    @BindToName("percentkeys-value")
    private PercentField percentField;



    /**
     * The shown value is cleared before the strip gets its context and source, so no value from an
     * earlier key stays in the field.
     */
    public void init(AppContext tool, KeyFramePanel.KeyFrameSource<Percent> source)
    {
        setDisplayedPercent(null);
        this.keyFrames.init(tool, Percent.class, source);
    }

    public final void setPopupLocationRef(Widget ref)
    {
        keyFrames.setPopupLocationRef(ref);
        // The strip's popups and the field's popup are all placed relative to the same reference
        // widget.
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
            // With no key selected the field is cleared instead of keeping the last value. The
            // cast relies on the strip having been set up for Percent in init.
            setDisplayedPercent(keyData!=null ? (Percent) keyData.value : null);
            fireChange();
        });
        outerModel.addChangeListener(e ->
        {
        });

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
     * The key source of a track's percent keys, read and set on the track: the track's key frame
     * for adds, one made on the track for inserts, none left on it once emptied by removals.
     */
    public static final class Callback implements KeyFramePanel.KeyFrameSource<Percent>
    {
        private final java.util.function.Supplier<com.ixledex.animation.KeyFrame<Percent>> keys;
        private final java.util.function.Consumer<com.ixledex.animation.KeyFrame<Percent>> setKeys;

        public Callback(java.util.function.Supplier<com.ixledex.animation.KeyFrame<Percent>> keys, java.util.function.Consumer<com.ixledex.animation.KeyFrame<Percent>> setKeys)
        {
            this.keys = keys;
            this.setKeys = setKeys;
        }

        @Override
        public com.ixledex.animation.KeyFrame<Percent> getKeyFrameForAdd()
        {
            return keys.get();
        }

        @Override
        public com.ixledex.animation.KeyFrame<Percent> getKeyFrameForInsert()
        {
            // If the track has no key frame, an empty one is made through the setter and then read
            // back through the getter, so the returned frame is the one stored on the track.
            if (keys.get() == null) setKeys.accept(new com.ixledex.animation.KeyFrame<>());
            return keys.get();
        }

        @Override
        public com.ixledex.animation.KeyFrame<Percent> getKeyFrameForRemove()
        {
            // The track's keys are set to null through the setter, and null is always returned.
            setKeys.accept(null);
            return null;
        }
    }
}
