/*
 * Holds a static dialog action that shows an OK-only message box, passing the given message and
 * the uniform-exists string.
 */
package ixledex.shader.ui;

import app.Strings;

import ixledex.tool.plugin.ui.DialogAction;
import ixledex.tool.plugin.ui.popup.MessageBox;

final class UniformExistsMessage {

    private static DialogAction uniformExistsDialog = new DialogAction("uniformAlreayExist", true,
            (sceneContext, message) -> MessageBox.show(sceneContext, MessageBox.Buttons.Ok, message, null, Strings.uniformExists));
}
