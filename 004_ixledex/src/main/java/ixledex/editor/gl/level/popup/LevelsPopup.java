/*
 * Two-entry menu that asks the editor's history to create a scene or to remove the one currently
 * open; init must set the editor before either entry is clicked.
 */
package ixledex.editor.gl.level.popup;

import app.SceneGraph;
import app.Strings;

import ixledex.editor.BonzaiEditor;

import com.ixledex.io.event.ActionEvent;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.MenuPopup;

public final class LevelsPopup extends MenuPopup {

	private BonzaiEditor editor;
	
	public LevelsPopup() {
		final Menu addMenu = new Menu();
		final Menu deleteMenu = new Menu();
		
		addMenu.setTextObject(Strings.add);
		deleteMenu.setTextObject(Strings.delete);
		
		add(addMenu);
		add(deleteMenu);
		
		addMenu.addActionListener((ActionEvent arg) -> {
			editor.getHistory().createScene();
		});
		deleteMenu.addActionListener((ActionEvent arg) -> {
			// Resolved at click time, so it removes whichever scene is open then.
			final SceneGraph level = editor.getLevel().getLevel();
			editor.getHistory().removeScene(level);
		});
	}
	
	public final void init(final BonzaiEditor editor) {
		this.editor = editor;
	}
}
