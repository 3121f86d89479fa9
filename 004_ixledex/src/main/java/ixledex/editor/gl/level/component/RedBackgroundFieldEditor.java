/*
 * Field control that produces a plain widget with a red background and no binding; initialization,
 * refresh and destruction all do nothing, so it never shows or changes a value.
 */
package ixledex.editor.gl.level.component;

import com.ixledex.math.Color4;
import com.ixledex.opengl.IGLApi;
import com.ixledex.ui.widget.Widget;

public final class RedBackgroundFieldEditor implements FieldControl {
    @Override
    public final void initField() {
    }

    @Override
    public final Widget createWidget() {
        Widget widget;
        (widget = new Widget()).setBackgroundColor(Color4.RED);
        onExternalSet();
        return widget;
    }

    @Override
    public final void onExternalSet() {
    }

    @Override
    public final void destroy(IGLApi api) {
    }
}
