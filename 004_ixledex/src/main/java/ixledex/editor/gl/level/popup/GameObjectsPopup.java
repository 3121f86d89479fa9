/*
 * Context menu for a selection of several nodes, with two entries that each pass the whole array
 * given to init, plus the level controller, to the editor's history. init must supply the editor,
 * controller and array before the menu opens, because the listeners read them only when clicked.
 */
package ixledex.editor.gl.level.popup;

import app.SceneNode;
import app.Strings;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.EditorText;
import ixledex.editor.gl.level.LevelModeController;

import com.ixledex.io.event.ActionEvent;
import com.ixledex.math.Point;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.MenuPopup;
import com.ixledex.util.Array;

public final class GameObjectsPopup extends MenuPopup {

	private BonzaiEditor editor;
	private LevelModeController level;
	private Array<SceneNode> gameObjects;
	
	public GameObjectsPopup() {
		final Menu deleteMenu = new Menu();
		final Menu editParentMenu = new Menu();
		
		deleteMenu.setTextObject(Strings.delete);
		editParentMenu.setTextObject(EditorText.editParent);
		
		add(deleteMenu);
		addSeparator();
		add(editParentMenu);
		
		deleteMenu.addActionListener((final ActionEvent arg) -> {
			editor.getHistory().moveAllToScene(level.getLevel(), gameObjects);
		});
		editParentMenu.addActionListener((final ActionEvent arg) -> {
			editor.getHistory().editGameObjects(level, gameObjects);
		});
	}
	
	public final void init(final BonzaiEditor editor, final LevelModeController level, final Array<SceneNode> gameObjects) {
		this.editor = editor;
		this.level = level;
		this.gameObjects = gameObjects;
	}

	@Override
	public final boolean showPopup(final UI ui, final Point point) {
		// Stays closed until init has supplied an array; an empty but non-null array still opens
		// the menu.
		if (gameObjects == null) {
			return false;
		} else {
			return super.showPopup(ui, point);
		}
	}
}
