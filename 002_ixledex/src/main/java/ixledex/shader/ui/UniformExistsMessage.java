package ixledex.shader.ui;

import app.UiStrings;

import ixledex.tool.plugin.ui.PopupType;
import ixledex.tool.plugin.ui.popup.MessageBox;

final class UniformExistsMessage {

    /**
     * Popup registered under "uniformAlreayExist" that shows an Ok-only message box with the
     * uniformExists text.
     */
    private static PopupType uniformExistsDialog = new PopupType("uniformAlreayExist", true,
            (sceneContext, message) -> MessageBox.show(sceneContext, MessageBox.ButtonSet.Ok, message, null, UiStrings.uniformExists));
}
