/*
 * Edits an Integer field as text. The raw value is an Integer that initField copies into the field
 * value when it is non-null. Typed text is parsed and goes through the same beforeChange,
 * setRawValue, initField, afterChange sequence whenever the parsed number differs from the current
 * value.
 */
package ixledex.editor.gl.level.component;

import com.ixledex.io.event.ChangeEvent;
import com.ixledex.opengl.IGLApi;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.Widget;

final class IntegerField implements FieldControl
{
    private final FieldBinding<Integer> integerField;

    @Override
    public final void initField()
    {
        Integer i = (Integer) integerField.getRawValue();
        if (i != null)
        {
            integerField.setValue(i);
        }
    }

    private void setValue(int integer)
    {
        if (integer != integerField.getValue())
        {
            integerField.beforeChange();
            integerField.setRawValue(integer);
            initField();
            integerField.afterChange();
        }
    }

    public IntegerField(FieldBinding<Integer> integerField)
    {
        this.integerField = integerField;
    }

    //
    // editor components

    private TextField textField;

    @Override
    public final Widget createWidget()
    {
        textField = new TextField();
        textField.addChangeListener((ChangeEvent event) ->
        {
            if (textField.isValueAdjusting())
            {
                // The current value is passed as the default to getTextAsIntOrSet. When that
                // default comes back, the check below skips the update.
                int newInt = textField.getTextAsIntOrSet(integerField.getValue());
                if (newInt != integerField.getValue())
                {
                    integerField.beforeChange();
                    integerField.setRawValue(newInt);
                    initField();
                    integerField.afterChange();
                }
            }
        });
        onExternalSet();
        return textField;
    }

    @Override
    public final void onExternalSet()
    {
        int integer;
        // With a value present, the raw Integer is shown and null is displayed as "0". Otherwise
        // the bound value is shown.
        if (integerField.hasValue())
        {
            Integer i = (Integer) integerField.getRawValue();
            // null means "no starting value"
            integer = i != null ? i : 0;
        }
        else
        {
            integer = integerField.getValue();
        }
        textField.setText(Integer.toString(integer));
    }

    @Override
    public final void destroy(IGLApi GL)
    {
        // do nothing
    }
}
