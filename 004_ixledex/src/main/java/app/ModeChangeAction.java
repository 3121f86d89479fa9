/*
 * Switches the current level of a BonzaiEditor to the mode fixed at construction, passing along
 * the GL API handle that perform receives; any other source fails the cast.
 */
package app;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.gl.level.LevelModeController.Mode;

import com.ixledex.opengl.IGLApi;

public final class ModeChangeAction extends GlAction {
    private final Mode levelAction;

    private void applyLevel(IGLApi g, BonzaiEditor edt) {
        edt.getCurrentLevel().setMode(g, levelAction);
	}

	public ModeChangeAction(Mode levelAction) {
		this.levelAction = levelAction;
	}

	@Override
	protected final void perform(IGLApi g, ContextAware source) {
        BonzaiEditor edt = (BonzaiEditor) source;
        edt.getCurrentLevel().setMode(g, levelAction);
	}
}
