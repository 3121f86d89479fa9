/*
 * Context menu for the history tree, bound from XML. attach must give it the editor and the panel,
 * after which each show rebuilds the menu from the row selected in the panel's tree. Only the
 * restore entry is re-added, and only when the selected row carries a commit; restoring checks
 * that commit out through the active project's version manager.
 */
package ixledex.editor.gl.versioning.history;

import app.Commit;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.EditorText;

import com.ixledex.io.event.ActionEvent;
import com.ixledex.math.Point;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.MenuPopup;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Tree;

@WidgetXml("/ixledex/editor/gl/versioning/history/history-popup.xml")
public class HistoryPopup extends MenuPopup {
	
	private BonzaiEditor editor;
	private HistoryPanel panel;
	@BindToName("historypopup-restore") private Menu restoreMenu;
	@BindToName("historypopup-tag") private Menu tagMenu;
	@BindToName("historypopup-tagedit") private Menu tagEditMenu;
	
	final void attach(final BonzaiEditor editor, final HistoryPanel panel) {
		this.editor = editor;
		this.panel = panel;
	}
	
	@Override
	public boolean showPopup(final UI ui, final Point point) {
		final Commit commit = selectedCommit();
		removeAll();
		if (commit != null)
			add(restoreMenu);
		return super.showPopup(ui, point);
	}

	/**
	 * Returns null when nothing is selected, when the row has no data, or when the row is a group
	 * header with no commit.
	 */
	private Commit selectedCommit() {
		final Tree<HistoryPanel.Node> node;
		final HistoryPanel.Node nodeData;
		if ((node = panel.tree.getSelectedNode()) == null || (nodeData = node.get()) == null)
			return null;
		return nodeData.commit;
	}

	@BindAutoInit
	public final void widgetAutoInit() {
		bindTo(this);
		
		restoreMenu.setTextObject(EditorText.restore);
		tagMenu.setTextObject(EditorText.tagVersion);
		tagEditMenu.setTextObject(EditorText.editTag);
		
		restoreMenu.addActionListener((final ActionEvent event) -> {
			// Reads the selection again at click time instead of reusing the one that was selected
			// when the menu opened.
			final Commit commit;
			if ((commit = selectedCommit()) != null)
				editor.getActiveWorld().getVersionManager().checkoutVersion(commit);
		});
		tagMenu.addActionListener((final ActionEvent event) -> {
			selectedCommit();
		});
		tagEditMenu.addActionListener((final ActionEvent event) -> {
			selectedCommit();
		});
	}
}
