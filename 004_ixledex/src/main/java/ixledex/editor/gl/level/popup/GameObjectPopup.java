/*
 * Builds a context menu for one scene node. The constructor creates seven entries once and wires
 * each to a call on the editor's history. init then supplies the editor and node, and every
 * listener reads them only when clicked, so a later init call redirects the same menu to another
 * node. showPopup refuses to open without a node and hides the entries that do not apply to it.
 */
package ixledex.editor.gl.level.popup;

import app.SceneNode;
import app.Strings;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.EditorText;

import com.ixledex.io.event.ActionEvent;
import com.ixledex.math.Point;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.MenuPopup;

public final class GameObjectPopup extends MenuPopup {
	
	/**
	 * Null until init runs; every listener dereferences it, so clicking an entry before init
	 * throws a NullPointerException.
	 */
	private BonzaiEditor editor;
	private SceneNode gameObject;
	/**
	 * Kept as fields, unlike the other entries, because showPopup changes their visibility each
	 * time it opens.
	 */
	private final Menu duplicateMenu;
	private final Menu convertMenu;
	private final Menu selectModelMenu;
	
	public GameObjectPopup() {
		final Menu addMenu = new Menu();
		final Menu deleteMenu = new Menu();
		duplicateMenu = new Menu();
		convertMenu = new Menu();
		final Menu editParentMenu = new Menu();
		final Menu centerViewMenu = new Menu();
		selectModelMenu = new Menu();
		
		addMenu.setTextObject(Strings.add);
		deleteMenu.setTextObject(Strings.delete);
		duplicateMenu.setTextObject(Strings.duplicate);
		convertMenu.setTextObject(EditorText.convertToAsset);
		editParentMenu.setTextObject(EditorText.editParent);
		centerViewMenu.setTextObject(Strings.centerView);
		selectModelMenu.setTextObject(Strings.selectModel);
		
		// The add and addSeparator calls fix the on-screen order: four entries, a separator, edit
		// parent, a separator, then the two view entries.
		add(addMenu);
		add(duplicateMenu);
		add(convertMenu);
		add(deleteMenu);
		addSeparator();
		add(editParentMenu);
		addSeparator();
		add(centerViewMenu);
		add(selectModelMenu);
		
		addMenu.addActionListener((ActionEvent arg) -> {
			editor.getHistory().addGameObject(editor.getCurrentLevel(), gameObject);
		});
		deleteMenu.addActionListener((ActionEvent arg) -> {
			editor.getHistory().moveToScene(editor.getCurrentLevel().getLevel(), gameObject);
		});
		duplicateMenu.addActionListener((ActionEvent arg) -> {
			editor.getHistory().moveGameObjectTo(editor.getCurrentLevel(), gameObject);
		});
		convertMenu.addActionListener((ActionEvent arg) -> {
			editor.getHistory().replaceGameObject(editor.getCurrentLevel(), gameObject);
		});
		editParentMenu.addActionListener((ActionEvent arg) -> {
			editor.getHistory().editGameObjectIn(editor.getCurrentLevel(), gameObject);
		});
		centerViewMenu.addActionListener((ActionEvent arg) -> {
			editor.getHistory().focusGameObject(gameObject);
		});
		selectModelMenu.addActionListener((ActionEvent arg) -> {
			// Reads the model path again at click time; a node without one makes this entry do
			// nothing.
			final String modelPath;
			if ((modelPath = gameObject.getModelResourcePath()) != null) {
				editor.getHistory().selectModelByName(modelPath);
			}
		});
	}
	
	public final void init(final BonzaiEditor editor, final SceneNode gameObject) {
		this.editor = editor;
		this.gameObject = gameObject;
	}

	@Override
	public final boolean showPopup(final UI ui, final Point point) {
		if (gameObject == null) {
			return false;
		} else {
			// Recomputed on every show because init may have pointed the popup at a different
			// node; linked nodes lose the duplicate and convert entries.
			selectModelMenu.setVisible(gameObject.getModelResourcePath() != null);
			duplicateMenu.setVisible(!gameObject.isLinked());
			convertMenu.setVisible(!gameObject.isLinked());
			return super.showPopup(ui, point);
		}
	}
}
