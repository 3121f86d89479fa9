/*
 * Handles the answer to the collision editor's exit prompt: the dialog's Boolean is reported
 * through the panel's notifyValid, then the panel's screen is popped from the screen stack.
 */
package ixledex.editor.ui.screen.model.collision;

import app.ValidCallback;

final class ExitConfirmCallback implements ValidCallback {
    
    private ModelCollisionStudioPanel owner;
    
    ExitConfirmCallback (ModelCollisionStudioPanel panel) { this.owner = panel; }
    
    private void notifyResult(Boolean value) {
         owner.notifyValid(value);
         owner.documentStore.popScreen(owner.editorSettings);
    }

    @Override
    public void onValid(Object data) {
        Boolean value = (Boolean) data;
        owner.notifyValid(value);
        owner.documentStore.popScreen(owner.editorSettings);
    }
}
