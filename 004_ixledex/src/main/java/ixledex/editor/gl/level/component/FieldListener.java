/*
 * Callback interface receiving the FieldControl whose field has been set.
 */
package ixledex.editor.gl.level.component;

interface FieldListener
{
    void onFieldSet(FieldControl fieldControl);
}
