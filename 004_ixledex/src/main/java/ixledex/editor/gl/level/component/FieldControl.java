package ixledex.editor.gl.level.component;

import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.ui.widget.Widget;

/**
 * One editor control per bound field: converts the raw value to the field value and owns the
 * widget that edits it.
 */
interface FieldControl extends IDestroyable
{
    // init field from raw value
    void initField();

    Widget createWidget();

    // external value set
    void onExternalSet();
}
