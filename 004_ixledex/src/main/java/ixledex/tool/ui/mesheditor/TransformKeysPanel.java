/*
 * Pairs a key-frame list of Transform keys with a field showing the selected key's value, and
 * re-fires the field's edits as this panel's own change events.
 */
package ixledex.tool.ui.mesheditor;

import app.AppContext;

import ixledex.tool.ui.widget.KeyFramePanel;
import ixledex.tool.ui.widget.TransformField;

import com.ixledex.animation.KeyData;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.math.Transform;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Slider;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

/**
 * Allows viewing animation keys holding {@link Transform} values.
 */
@WidgetXml("/ixledex/tool/ui/mesheditor/transform-keys.ui.xml")
public class TransformKeysPanel extends Panel
{
	@BindToName("transformkeys-keys")
	private KeyFramePanel<Transform> keyPanel;
	@BindToName("transformkeys-value")
	private TransformField transformField;

	public void init(AppContext i, KeyFramePanel.KeyFrameSource<Transform> keySource)
	{
		// Set the value to cleared until one is selected
		showTransform(null);
		keyPanel.init(i, Transform.class, keySource);
	}

	private void showTransform(Transform t)
	{
		transformField.setTransform(t);
	}

	@BindAutoInit
	public final void widgetAutoInit()
	{
		bindTo(this);
		Slider sl = keyPanel.getSlider();

		keyPanel.addChangeListener(e -> {
			KeyData<Transform> kd = keyPanel.getKeyData();
			// When no key is selected the field is cleared, matching the state set by init.
			showTransform(kd != null ? kd.value : null);
		});
		sl.addChangeListener(e -> {
		});
		transformField.addChangeListener(e -> {
			// Listeners on this panel hear about transform edits through this forward, not about
			// key selection.
			fireChange();
		});
	}

	@Override
	public final boolean addChangeListener(ChangeListener l)
	{
		// These overrides only delegate to Panel; because they are final, subclasses cannot change
		// how listeners are registered.
		return super.addChangeListener(l);
	}

	@Override
	public final boolean removeChangeListener(ChangeListener l)
	{
		return super.removeChangeListener(l);
	}
}
