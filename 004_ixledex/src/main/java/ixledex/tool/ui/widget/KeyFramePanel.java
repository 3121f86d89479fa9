package ixledex.tool.ui.widget;

import app.AppContext;
import app.Service;
import app.Strings;

import ixledex.tool.plugin.ui.widget.ChangeListener2;

import com.ixledex.animation.KeyData;
import com.ixledex.animation.KeyFrame;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.List;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Slider2;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.Widget;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;
import com.ixledex.util.IData;

/**
 * Panel for editing the keys of a KeyFrame with a slider selection and a list of actions.
 */
@WidgetXml("/ixledex/tool/ui/widget/keyframe-panel.ui.xml")
public class KeyFramePanel<T extends IData<T>> extends Panel
{
private AppContext uiContext;
private KeyFrame<T> keyFrame;
private KeyFrameSource<T> source;
private Class<T> elementClass;
private final Array<ChangeListener2> keyFrameListeners = new Array<>();

@BindToName("keyframe-key") private Slider2 slider;
@BindToName("keyframe-keyLabel") private Label keyLabel;
@BindToName("keyframe-keyTime") private TextField timeField;
@BindToName("keyframe-keyTimeLabel") private Label timeLabel;
@BindToName("keyframe-actions")
private List<KeyFrameAction> actionList;
@BindToName("keyframe-actionOk") private Label actionOkLabel;

/**
Initializes this panel with the specified parameters.
@param app the app context
@param elementClass the class of the key frame values; new values are instantiated from it
@param keyFrameSource provides key frames when none is set. Can be null
*/
public final void init(AppContext app, Class<T> elementClass,
	KeyFrameSource<T> keyFrameSource)
{
this.uiContext = app;
this.elementClass = elementClass;
this.source = keyFrameSource;
// Clears any previous key frame first, so the null check below always sees null and asks the
// source when one is set.
setValues(null);
if(keyFrame == null && source != null) setValues(source.getKeyFrameForAdd());
refreshSelection(-1);
}
/**
Executes the specified action
*/
public final void doAction(KeyFrameAction action)
{
switch(action)
{
case add: addKeyFrame(); break;
case duplicate:
{
// if the key frame is empty then create a new key frame
if(keyFrame == null || !keyFrame.isEmpty()) duplicateKeyFrame();
else addKeyFrame();
break;
}
case insertAfter: insertAfterSelected(); break;
case insertBefore: insertBeforeSelected(); break;
case removeSelected:
{
removeSelectedKeyFrame();
break;
}
case removeAllExcept:
{
removeAllExceptSelected();
break;
}
case removeAll:
{
removeAllKeyFrames();
break;
}
}
}
/**
Sets the widget the action popup is positioned relative to
*/
public final void setPopupLocationRef(Widget popupLocationRef)
{
actionOkLabel.getPopup().setLocationRef2(popupLocationRef);
}
/**
Binds the child widgets and sets up their texts and listeners
*/
@BindAutoInit
public final void widgetAutoInit()
{
bindTo(this);
keyLabel.setTextObject(Strings.keys);
timeLabel.setTextObject(Strings.time);
actionList.setElements(KeyFrameAction.values());
actionList.setSelectedElement(KeyFrameAction.duplicate);
setPopupLocationRef(actionOkLabel);
slider.addChangeListener(event -> updateFields());
timeField.addChangeListener(event ->
{
// Only user edits are applied; programmatic setText from updateFields would otherwise re-enter
// applyTimeEdit.
if(!timeField.isValueAdjusting()) return;
applyTimeEdit();
});
actionOkLabel.addActionListener(event ->
{
// force the popup to have the same width as this panel's viewport
int width = getViewportInternal().width;
Widget p = actionOkLabel.getPopup();
p.forceSize(width, 0);
p.setVisible(true);
});
actionList.addActionListener(event ->
{
// Ignores selections made in code, such as the default selection of duplicate above.
if(!actionList.isValueAdjusting()) return;
actionOkLabel.getPopup().setVisible(false);
doAction(actionList.getSelectedElement());
});
}
/**
Returns the slider, which contains the key index selection of this {@code KeyFramePanel}
*/
public final Slider2 getSlider(){return slider;}
/**
Appends a new key with a newly created value
*/
private void addKeyFrame()
{
// Without a key frame and a source there is nothing to add to.
if(keyFrame == null && source == null) return;
fireBeforeChange();
getKeyFrameForInsert().insert(getNewKeyTime(), createKeyFrameElement());
fireAfterChange();
refreshSelection(keyFrame.size() - 1);
}
/**
Appends a copy of the selected key's value
*/
private void duplicateKeyFrame()
{
KeyData<T> kd = getKeyData();
if(kd == null)
{
uiContext.getNotifier().showMessage(Strings.noTransformSelected);
return;
}
fireBeforeChange();
getKeyFrameForInsert().insert(getNewKeyTime(), kd.value.copy());
fireAfterChange();
refreshSelection(keyFrame.size() - 1);
}
/**
Inserts a new key after the selected one
*/
private void insertAfterSelected()
{
// When nothing is selected the index is 0 and timeBetween(-1, 0) places the key before the first
// one.
if(keyFrame == null && source == null) return;
final int index = getSelectedIndex() + 1;
fireBeforeChange();
// Between selected key s and s+1 the time is their average, e.g. 2 and 4 give 3; after the last
// key it is the last time plus 1.
getKeyFrameForInsert().insert(timeBetween(index - 1, index), createKeyFrameElement());
fireAfterChange();
refreshSelection(index);
}
/**
Inserts a new key before the selected one
*/
private void insertBeforeSelected()
{
if(keyFrame == null && source == null) return;
final int index = getSelectedIndex();
fireBeforeChange();
// With an empty key frame neither index is in range, and timeBetween then returns 0.
getKeyFrameForInsert().insert(timeBetween(index - 1, index), createKeyFrameElement());
fireAfterChange();
refreshSelection(index);
}
/**
Removes the selected key
*/
private void removeSelectedKeyFrame()
{
if(keyFrame == null) return;
if(keyFrame.isEmpty())
{
uiContext.getNotifier().showMessage(Strings.noTransformToRemove);
return;
}
fireBeforeChange();
// After the removal the source may swap in a replacement key frame once this one is empty.
keyFrame.removeIndex(getSelectedIndex());
getKeyFrameForRemove();
fireAfterChange();
// The slider range is clamped first, so removing the last key moves the selection to the new last
// key.
refreshSelection(getSelectedIndex());
}
/**
Removes all keys except the selected one
*/
private void removeAllExceptSelected()
{
if(keyFrame == null) return;
KeyData<T> kd = getKeyData();
if(kd == null) return;
fireBeforeChange();
keyFrame.clear();
// kd is the selected key.
keyFrame.insert(kd);
fireAfterChange();
refreshSelection(getSelectedIndex());
}
/**
Removes all keys
*/
private void removeAllKeyFrames()
{
if(keyFrame == null || keyFrame.isEmpty()) return;
fireBeforeChange();
keyFrame.clear();
getKeyFrameForRemove();
fireAfterChange();
refreshSelection(-1);
}
/**
Sets or resets specified {@code KeyFrame}.
@param keyFrame can be null
*/
public final void setValues(KeyFrame<T> keyFrame)
{
if(this.keyFrame == keyFrame) return;
this.keyFrame = keyFrame;
updateSliderRange();
updateFields();
}
/**
Updates the slider range
*/
private void updateSliderRange()
{
int index = keyFrame != null?
keyFrame.size() - 1: 0;
slider.setMaxValue(index);
// Re-applies the current value so the slider can clamp it to the new maximum.
setSelectedIndex((int) slider.getValue());
}
/**
Returns the selected {@code KeyData} object or null if there is no {@code KeyFrame} or no valid selection
*/
public final KeyData<T> getKeyData()
{
final int index = getSelectedIndex();
if(keyFrame != null && index >= 0 && index < keyFrame.size())
{
return keyFrame.getIndex(index);
}
return null;
}
/**
Returns a time measurement between the specified indices.
The indices can be out of bounds
@param i0 the first index
@param i1 the second index
*/
private float timeBetween(int i0, int i1)
{
int max = keyFrame.size();
if(max == 0) return 0;
boolean is0InRange = i0 >= 0 && i0 < max;
if(is0InRange && i1 >= 0 && i1 < max)
{
// Midpoint of the two key times.
return (keyFrame.getTimeAt(i0) + keyFrame.getTimeAt(i1)) / 2;
}
else if(is0InRange)
{
return keyFrame.getTimeAt(i0) + 1;
}
else // make a time just before the second index
{
return keyFrame.getTimeAt(i1) - 1;
}
}
/**
Returns a key time that is suitable for appending a new key
*/
private float getNewKeyTime()
{
KeyData<T> kd = getKeyData();
float newTime = kd != null? kd.time: 0;
if(keyFrame != null && keyFrame.size() > 0)
{
float endTime = keyFrame.getEndTime();
// Keeps the selected key's time only when it lies past the end, otherwise appends one unit after
// the end, e.g. end 5 gives 6.
if(newTime > endTime) return newTime;
else return endTime + 1;
}
else return newTime;
}
/**
Creates a new instance of the element class
@throws RuntimeException if it can't create a new instance
*/
private T createKeyFrameElement()
{
try
{
// Needs an accessible no-argument constructor; failures are reported to the user and then
// rethrown.
return elementClass.newInstance();
}
catch(Throwable ex)
{
uiContext.getNotifier().showError(ex);
throw new RuntimeException(ex);
}
}
/**
Returns the key frame, requesting one for add operations from the source if none is set
*/
private KeyFrame<T> getKeyFrameForAdd()
{
if(keyFrame == null && source != null)
{
setValues(source.getKeyFrameForAdd());
}
return keyFrame;
}
/**
Returns the key frame, requesting one for insertion from the source if none is set
*/
private KeyFrame<T> getKeyFrameForInsert()
{
if(keyFrame == null && source != null)
{
setValues(source.getKeyFrameForInsert());
}
return keyFrame;
}
/**
Returns the key frame, asking the source for a replacement once it has become empty */
private KeyFrame<T> getKeyFrameForRemove()
{
if(keyFrame != null && keyFrame.isEmpty() && source != null)
{
setValues(source.getKeyFrameForRemove());
}
return keyFrame;
}
/**
Returns the index selected on the slider
*/
public final int getSelectedIndex()
{
return (int) slider.getValue();
}
/**
Sets the selected index on the slider
*/
public final void setSelectedIndex(int index)
{
slider.setValue(index);
}
/**
Sets the slider selection as a percentage
*/
public final void setSelectedPercent(float percent)
{
slider.setPercent(percent);
}
/**
Refreshes the key frame selection which includes updating the slider ranges, setting the selected index and updating the fields
@param index the selected index
*/
private void refreshSelection(int index)
{
updateSliderRange();
setSelectedIndex(index);
updateFields();
}
/** Updates the fields to represent this {@code KeyFramePanel}'s state */
private void updateFields()
{
KeyData<T> keyData = getKeyData();
boolean isActive = keyFrame != null && keyData != null;
String timeValue = isActive? Float.toString(keyData.time): "";
timeField.setText(timeValue);
timeField.setEnabled(isActive);
slider.setEnabled(isActive);
fireChange();
}
/**
Applies the edit in the time field
*/
private void applyTimeEdit()
{
KeyData<T> keyData = getKeyData();
boolean isActive = keyFrame != null && keyData != null;
if(!isActive) return;
float newTime;
if(timeField != null && (newTime = timeField.getTextAsFloatOrSet(keyData.time)) != keyData.time)
{
fireBeforeChange();
Array<Float[]> list = new Array<>();
int startIndex = getSelectedIndex();
float time = newTime;
// push following keys that are not after the new time further back
for(int i = startIndex + 1; i < keyFrame.size() && keyFrame.getTimeAt(i) <= time; i++)
{
time += 1;
// Entries are added at the front, so the last shifted key is written first.
list.add(0, new Float[]{Float.valueOf(i), Float.valueOf(time)});
}
for(Float[] entry: list)
{
int index = (int) entry[0].floatValue();
float timeValue = entry[1];
IData value = keyFrame.getValueAt(index);
keyFrame.setIndex(index, new KeyData(timeValue, value));
}
// The edited key keeps its value and position and only gets the new time.
keyFrame.setIndex(startIndex, new KeyData(newTime, keyData.value));
fireChange();
fireAfterChange();
}
}
/**
Listener management: adds the {@code ChangeListener} that is fired on value changes
*/
@Override
public final boolean addChangeListener(ChangeListener element)
{
return super.addChangeListener(element);
}
/**
Listener management: removes the {@code ChangeListener} that is fired on value changes
*/
@Override
public final boolean removeChangeListener(ChangeListener element)
{
return super.removeChangeListener(element);
}
public synchronized void addKeyFrameListener(ChangeListener2 listener){keyFrameListeners.add(listener);}
public synchronized void removeKeyFrameListener(ChangeListener2 listener){keyFrameListeners.remove(listener);}
/**
 * Before and after notifications bracket every structural change, so listeners can snapshot state,
 * e.g. for undo.
 */
private void fireBeforeChange(){for(ChangeListener2 cl: keyFrameListeners) cl.beforeChange();}
private void fireAfterChange(){for(ChangeListener2 cl: keyFrameListeners) cl.afterChange();}
/**
Defines key frame actions
*/
public enum KeyFrameAction
{
add(Strings.add),
duplicate(Strings.duplicate),
insertAfter(Strings.insertAfter),
insertBefore(Strings.insertBefore),
removeSelected(Strings.removeSelected),
removeAllExcept(Strings.removeAllExcept),
removeAll(Strings.removeAll);
private final Strings label;
@Override
public final String toString(){return label.toString();}
private KeyFrameAction(Strings label){this.label = label;}
}

/**
 * Supplies key frames on demand when the panel has none, or a replacement once a removal has
 * emptied the current one.
 */
public static interface KeyFrameSource<T extends IData<T>>
{
/**
Returns a {@code KeyFrame} instance for add operations
*/
public KeyFrame<T> getKeyFrameForAdd();
/**
Returns a {@code KeyFrame} instance for insertion
*/
public KeyFrame<T> getKeyFrameForInsert();
/**
Returns a {@code KeyFrame} instance to use once the current one has become empty by a remove operation
*/
public KeyFrame<T> getKeyFrameForRemove();
}
}
