/*
 * Builds a context menu of four items, each forwarding to one method on the editor's history
 * object, with the last item placed below a separator. The handlers read the editor field only
 * when an item fires, so setEditor must be called before any item is chosen.
 */
package ixledex.editor.ui.screen.asset;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.EditorText;

import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.MenuPopup;

public class AssetRepoPopup extends MenuPopup {
	private BonzaiEditor editor;
	
	final void setEditor(BonzaiEditor editor) {
		this.editor = editor;
	}
	
	public AssetRepoPopup() {
		var buildPlatform = new Menu();
		var buildPlatforms = new Menu();
		var cleanPlatforms = new Menu();
		var cleanUnused = new Menu();
		buildPlatform.setTextObject(EditorText.buildPlatform);
		buildPlatforms.setTextObject(EditorText.buildPlatforms);
		cleanPlatforms.setTextObject(EditorText.cleanPlatforms);
		cleanUnused.setTextObject(EditorText.cleanUnusedFiles);
		
		buildPlatform.addActionListener(event -> editor.getHistory().removeCurrentPlatform());
		buildPlatforms.addActionListener(event -> editor.getHistory().removeAllPlatforms());
		cleanPlatforms.addActionListener(event -> editor.getHistory().cleanBuildDir());
		cleanUnused.addActionListener(event -> editor.getHistory().cleanTasks());
		
		add(buildPlatform);
		add(buildPlatforms);
		add(cleanPlatforms);
		addSeparator();
		add(cleanUnused);
	}
}
