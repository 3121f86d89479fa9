/*
 * Holds a dialog action that opens an OK-only message box showing the uniform-exists text and the
 * passed value.
 */
package ixledex.shader.ui;

import app.Strings;

import ixledex.tool.plugin.ui.DialogAction;
import ixledex.tool.plugin.ui.popup.MessageBox;

final class UniformExistsDialog
{

    private static DialogAction uniformExistsPopup = new DialogAction("uniformAlreayExist", true,
        (context, value) -> MessageBox.show(context, MessageBox.Buttons.Ok, value, null, Strings.uniformExists));
}
