/*
 * Edits a Stream field as a text path. The raw value is a path String, and initField builds a
 * Stream from it, or null when the string is null. Typed text is trimmed, and blank or null text
 * becomes a null stream. When the result differs from the current value according to
 * Objects.equals, the path is stored as the raw value inside beforeChange/afterChange and
 * initField rebuilds the Stream. onExternalSet shows the raw string when a value is present,
 * otherwise the path of the current Stream.
 */
package ixledex.editor.gl.level.component;

import com.ixledex.io.Stream;
import com.ixledex.io.event.ChangeEvent;
import com.ixledex.opengl.IGLApi;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.Widget;

import java.util.Objects;

final class StreamField implements FieldControl
{
    private final FieldBinding<Stream> streamField;

    public StreamField(FieldBinding<Stream> streamField)
    {
        this.streamField = streamField;
    }

    @Override
    public final void initField()
    {
        // The value is rebuilt only when the binding reports a value. A null raw key produces a
        // null Stream.
        if (streamField.hasValue())
        {
            String key = (String) streamField.getRawValue();
            streamField.setValue(key == null ? null : new Stream(key));
        }
    }

    private void setStream(Stream key)
    {
        if (Objects.equals(key, streamField.getValue()) == false)
        {
            streamField.beforeChange();
            streamField.setRawValue(key == null ? null : key.getPath());
            initField();
            streamField.afterChange();
        }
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
                String newKey = textField.getText();
                Stream newStream = null;
                if (newKey != null)
                {
                    // For example, "  a/b  " becomes "a/b", while "   " trims to empty and leaves
                    // newStream null, which clears the raw value.
                    newKey = newKey.trim();
                    if (newKey.length() > 0)
                    {
                        newStream = new Stream(newKey);
                    }
                }
                // Objects.equals handles null on either side, so clearing an already empty field
                // is not reported as a change.
                if (!Objects.equals(newStream, streamField.getValue()))
                {
                    streamField.beforeChange();
                    streamField.setRawValue(newStream == null ? null : newStream.getPath());
                    initField();
                    streamField.afterChange();
                }
            }
        });
        onExternalSet();
        return textField;
    }

    @Override
    public final void onExternalSet()
    {
        String key;
        // When the binding has no value, the text falls back to the current Stream's path, or
        // null.
        if (streamField.hasValue())
        {
            key = (String) streamField.getRawValue();
        }
        else
        {
            Stream stream = streamField.getValue();
            key = stream != null ? stream.getPath() : null;
        }
        textField.setText(key);
    }

    @Override
    public final void destroy(IGLApi GL)
    {
        // do nothing
    }
}
