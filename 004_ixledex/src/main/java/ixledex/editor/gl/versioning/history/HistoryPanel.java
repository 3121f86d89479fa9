/*
 * Shows a project's commit history in a three-column tree table (version, date, committer) and
 * keeps the current-version field and the delete options in step with the open project. Editor
 * project-state events call refresh, which rebuilds the tree at once or, while the panel is
 * minimized, empties it and sets pendingRefresh so that onMinimizeChanged rebuilds it on restore.
 * rebuildTree picks one of four builders from the sort combo, and each builder returns rows under
 * an unlabelled root. widgetAutoInit binds the widgets, and init must follow it, because init
 * passes the editor to the popup fetched there.
 */
package ixledex.editor.gl.versioning.history;

import app.Commit;
import app.GitVersionManager;
import app.Release;
import app.Translatable;
import app.Tag;
import app.Timestamp;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.EditorEventDispatcher;
import ixledex.editor.EditorText;
import ixledex.editor.Project;
import ixledex.tool.plugin.ui.widget.PanelListener;

import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.ChangeEvent;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.TreeTable;
import com.ixledex.ui.widget.TreeTableModel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;
import com.ixledex.util.Tree;
import com.ixledex.util.Trees;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import org.eclipse.jgit.lib.PersonIdent;

@WidgetXml("/ixledex/editor/gl/versioning/history/history-panel.ui.xml")
public class HistoryPanel extends Panel implements EditorEventDispatcher.ProjectStateListener, PanelListener {
	
	/**
	 * Choices offered by the sort combo; toString returns the translated label text.
	 */
	enum SortMode {
		sortInTree(EditorText.sortInTree),
		sortByVersion(EditorText.sortByVersion),
		sortByDate(EditorText.sortByDate),
		sortByTag(EditorText.sortByTag);
		
		private final Translatable label;
		
		@Override
		public final String toString() { return label.toString(); }
		
		private SortMode(final Translatable label) {
			this.label = label;
		}
	}
	
	/**
	 * Row payload of the tree table. Group headers carry only a label and a null commit, commit
	 * rows carry their commit, and tag rows also keep the tag message in tag, which serves as the
	 * tooltip for the first two columns.
	 */
	final class Node {
		
		private String label;
		final Commit commit;
		String tag;
		
		Node(final String label) {
			this.label = label;
			this.commit = null;
		}
	
		/**
		 * Labels the row with the commit's formatted version.
		 */
		Node(final Commit commit) {
			this.label = commit.getVersion().format();
			this.commit = commit;
		}
		
		Node(final String label, final Commit commit) {
			this.label = label;
			this.commit = commit;
		}
		
		/**
		 * True only when the active project's release matches this row's commit; group rows and a
		 * project with no release give false.
		 */
		private boolean isCurrent() {
			final Release release = editor.getActiveWorld().getReleaseState().getRelease();
			return commit == null || release == null ? false : release.matches(commit);
		}
		
		/**
		 * A null label falls back to Object's default string.
		 */
		public final String toString() {
			return label == null ? super.toString() : label;
		}
	}
	
	private BonzaiEditor editor;
	/**
	 * minimized mirrors the last onMinimizeChanged call; pendingRefresh records that a rebuild was
	 * put off while minimized.
	 */
	private boolean minimized;
	private boolean pendingRefresh;
	@BindToName("history-curVersionLabel") private Label curVersionLabel;
	@BindToName("history-curVersion") private TextField curVersion;
	/**
	 * Package-private so HistoryPopup can read the selected row.
	 */
	@BindToName("history-tree") TreeTable<Node> tree;
	@BindToName("history-sort") private ComboBox<SortMode> sortCombo;
	@BindToName("history-deleteUnsaved") private CheckBox deleteUnsavedCheck;
	@BindToName("history-deleteUnsavedNow") private Label deleteUnsavedNowLabel;
	@BindToName("history-delete") private Label deleteLabel;
	
	private HistoryPopup popup;
	
	public final void init(final BonzaiEditor editor) {
		this.editor = editor;
		popup.attach(editor, this);
		editor.getManipulators().addProjectListener(this);
	}
	
	@Override
	public void onProjectStateChanged(final EditorEventDispatcher.ProjectState type) {
		
		// Graph changes always refresh, tag changes matter only to the tag view, and
		// current-version changes touch only the text field and the delete label.
		switch (type) {
		case HistoryGraph:
			refresh();
                        break;
		
		case HistoryTags:
			if (sortCombo.getSelectedElement() == SortMode.sortByTag)
				refresh();
                        break;
		
		// With a project, the field shows its release and the delete label is enabled only once
		// that release is sealed; without one, the field is emptied and the label disabled.
		case HistoryCurrentVersion: {
			final String txt;
			final Project project;
			if ((project = editor.getActiveWorld()) != null) {
				final Release release;
				txt = (release = project.getReleaseState().getRelease()).toString();
				final boolean saved = release.isSealed();
				deleteLabel.setEnabled(saved);
				deleteLabel.setTextObject(saved ? EditorText.deleteHistory : EditorText.deleteHistoryMustSave);
			} else {
				txt = "";
				deleteLabel.setEnabled(false);
				deleteLabel.setTextObject(EditorText.deleteHistory);
			}
			curVersion.setText(txt);
                    }
                    break;
		}
	}

	@Override
	public void onMinimizeChanged(final boolean minimized) {
		// Restoring the panel runs any deferred rebuild; minimizing only records the state.
		this.minimized = minimized;
		if (!minimized && pendingRefresh)
			rebuildTree();
	}
	
	private void updateCurrentVersion() {
		final String txt;
		final Project project;
		if ((project = editor.getActiveWorld()) != null) {
			final Release release;
			txt = (release = project.getReleaseState().getRelease()).toString();
			final boolean saved = release.isSealed();
			deleteLabel.setEnabled(saved);
			deleteLabel.setTextObject(saved ? EditorText.deleteHistory : EditorText.deleteHistoryMustSave);
		} else {
			txt = "";
			deleteLabel.setEnabled(false);
			deleteLabel.setTextObject(EditorText.deleteHistory);
		}
		curVersion.setText(txt);
	}
	
	private void refresh() {
		// While minimized, the tree is emptied rather than rebuilt so old history is not left on
		// screen, and the real rebuild waits for the restore.
		if (minimized) {
			pendingRefresh = true;
			tree.set(null, null);
			// The option's box shows the open project's setting before the rebuild too.
			final Project project = editor.getActiveWorld();
			if (project != null) deleteUnsavedCheck.setSelected(project.getSaveSettings().isDeleteUnsaved());
		} else {
			rebuildTree();
		}
	}
	
	private void rebuildTree() {
		// Cleared first, since this rebuild satisfies any deferred request.
		pendingRefresh = false;
		final Project project = editor.getActiveWorld();
		// With no project, the whole panel is disabled and the tree is emptied.
		setEnabled(project != null);
		if (project == null) {
			tree.set(null, null);
		} else {
			final Tree<Node> root;
			final GitVersionManager versionManager = project.getVersionManager();
			// sortInTree reaches the default branch and gets the commit tree.
			switch (sortCombo.getSelectedElement()) {
			case sortByVersion:
				root = buildVersionTree(versionManager.getVersionTree());
				break;
			case sortByDate:
				root = buildDateTree(versionManager.getVersionTree());
				break;
			case sortByTag:
				root = buildTagTree(versionManager.getTags());
				break;
			default:
				root = buildCommitTree(versionManager.getVersionTree());
				break;
			}
			deleteUnsavedCheck.setSelected(project.getSaveSettings().isDeleteUnsaved());
			// Read-only model: isElementEditable always says no, and setElement throws if it is
			// called anyway.
			tree.set(root, new TreeTableModel<Node>() {
				
				@Override
				public final void setElement(int node, int column, String value) {
					throw new IllegalStateException();
				}
				
				@Override
				public final boolean isElementEditable(int node, int column) {
					return false;
				}
				
				@Override
				public final Object getTitle(final int column) {
					switch (column) {
					case 0:
						return EditorText.version;
					case 1:
						return EditorText.date;
					case 2:
						return EditorText.committer;
					default:
						throw new IllegalArgumentException();
					}
				}
				
				@Override
				public final int getNumColumns() {
					return 3;
				}
				
				private final Object columnTooltipValue(final int column, final Node node) {
					final PersonIdent ident;
					
					switch (column) {
					case 0:
					case 1:
						if (node.tag != null)
							return node.tag;
						if (node.commit != null)
							return node.commit;
						break;
					case 2:
						if (node.commit != null && (ident = node.commit.getIdent()) != null)
							return ident.getEmailAddress();
						break;
					default:
						break;
					}
					
					return null;
				}
				
				private final Object columnTextValue(final int column, final Node node) {
					final PersonIdent ident;
					
					switch (column) {
					case 0:
						return node.toString();
					case 1:
						if (node.commit != null)
							return node.commit.getTimestamp().toString();
						break;
					case 2:
						if (node.commit != null && (ident = node.commit.getIdent()) != null)
							return ident.getName();
						break;
					default:
						break;
					}
					
					return null;
				}
				
				@Override
				public final Object getElement(final int node, final int column, final Object userObject) {
					final Node nodeData = (Node) userObject;
					final PersonIdent ident;
					
					switch (column) {
					case 0:
						return nodeData.toString();
					case 1:
						if (nodeData.commit != null)
							return nodeData.commit.getTimestamp().toString();
						break;
					case 2:
						if (nodeData.commit != null && (ident = nodeData.commit.getIdent()) != null)
							return ident.getName();
						break;
					default:
						break;
					}
					
					return null;
				}

				@Override
				public final Object getTooltip(final int node, final int column, final Object userObject) {
					final Node nodeData = (Node) userObject;
					final Object ret;
					final PersonIdent ident;
					
					ret: switch (column) {
					case 0:
					case 1:
						if (nodeData.tag != null) {
							ret = nodeData.tag;
							break ret;
						}
						if (nodeData.commit != null) {
							ret = nodeData.commit;
							break ret;
						}
						ret = null;
						break ret;
					case 2:
						if (nodeData.commit == null || (ident = nodeData.commit.getIdent()) == null)
							ret = null;
						else
							ret = ident.getEmailAddress();
						break ret;
					default:
						ret = null;
						break ret;
					}
					
					return ret;
				}
			});
		}
	}
	
	/**
	 * For each visited commit, the visitor receives a pair of (previous commit, parent row),
	 * attaches a new row under that parent and returns the pair to use for the next visits. The
	 * parent stays the same while neither the previous commit nor this one has more than one
	 * child, so linear runs stay flat. A commit with several children, or one following such a
	 * commit, instead becomes the parent for what comes next.
	 */
	private Tree<Node> buildCommitTree(final Tree<Commit> root) {
		final Tree<Node> nodeTree = new Tree<>(new Node(""));
		Trees.visit(root, Pair.<Tree<Commit>, Tree<Node>>of(null, nodeTree), (final Tree<Commit> commitNode, final Pair<Tree<Commit>, Tree<Node>> state) -> {
			final Tree<Node> parent = state.second;
			final Tree<Commit> prevCommit = state.first;
			final Tree<Node> connected = parent.connect(new Node(commitNode.get()));
			
			return Pair.of(commitNode,
				(prevCommit == null || prevCommit.getNumChilds() <= 1) && commitNode.getNumChilds() <= 1
					? parent
					: connected);
		});
		return nodeTree;
	}
	
	private Pair<Tree<Commit>, Tree<Node>> visitCommit(final Tree<Commit> commitNode, final Tree<Commit> prevCommit, final Tree<Node> nodeTree) {
		final Commit commit = commitNode.get();
		final Tree<Node> ret = nodeTree.connect(new Node(commit));
		
		return Pair.of(commitNode, (prevCommit != null && prevCommit.getNumChilds() > 1) || commitNode.getNumChilds() > 1 ? ret : nodeTree);
	}
	
	/**
	 * Groups commits by major version, and groupChildren then splits each major group by minor
	 * version, so version 2.3.5 ends up under 2.x.x and then 2.3.x. majorList is indexed by the
	 * major number and grown with setSize, leaving null gaps for unused majors. The reverse loop
	 * skips those gaps and puts the highest major first.
	 */
	private Tree<Node> buildVersionTree(final Tree<Commit> root) {
		final Tree<Node> nodeTree = new Tree<>(new Node(""));
		final Array<Tree<Node>> majorList = new Array<>();
		
		for (final Commit commit : Trees.listValues(root)) {
			final int major = commit.getVersion().getMajor();
			if (majorList.size() < major + 1)
				majorList.setSize(major + 1);
			if (majorList.get(major) == null)
				majorList.set(major, new Tree<>(new Node(major + ".x.x")));
			
			majorList.get(major).connect(new Node(commit));
		}
		
		for (int i = majorList.size() - 1; i >= 0; i--) {
			final Tree<Node> majorGroup;
			if ((majorGroup = majorList.get(i)) != null) {
				groupChildren(majorGroup);
				nodeTree.addChild(majorGroup);
			}
		}
		// A single major group with a single minor group loses both header rows, so its commits
		// appear directly under the root.
		collapseEmptyRoots(nodeTree);
		
		return nodeTree;
	}
	
	/**
	 * Moves every child into a temporary list first, then hangs the same subtrees under per-minor
	 * headers added from the highest minor down; commits keep their order within each minor.
	 */
	private void groupChildren(final Tree<Node> majorGroup) {
		final Array<Tree<Node>> children = new Array<>();
		
		while (majorGroup.getNumChilds() > 0)
			children.add(majorGroup.remove(0));
		
		final Array<Tree<Node>> minorList = new Array<>();
		for (final Iterator<Tree<Node>> iter = children.iterator(); iter.hasNext();) {
			final Tree<Node> child = iter.next();
			final Commit commit = child.get().commit;
			final int minor = commit.getVersion().getMinor();
			
			if (minorList.size() < minor + 1)
				minorList.setSize(minor + 1);
			if (minorList.get(minor) == null)
				minorList.set(minor, new Tree<>(new Node(commit.getVersion().getMajor() + "." + minor + ".x")));
			
			minorList.get(minor).addChild(child);
		}
		
		for (int i = minorList.size() - 1; i >= 0; i--) {
			final Tree<Node> minorGroup;
			if ((minorGroup = minorList.get(i)) != null)
				majorGroup.addChild(minorGroup);
		}
	}
	
	/**
	 * Puts each commit in one of four buckets: today, yesterday, this month or older. The tests
	 * run in that order and the first match wins, so a commit from yesterday goes only to
	 * yesterday even if it is also in this month. Empty buckets are left out, and each kept bucket
	 * is sorted.
	 */
	private Tree<Node> buildDateTree(final Tree<Commit> root) {
		final Tree<Node> today = new Tree<>(new Node(EditorText.today.getText()));
		final Tree<Node> yesterday = new Tree<>(new Node(EditorText.yesterday.getText()));
		final Tree<Node> lastMonth = new Tree<>(new Node(EditorText.thisMonth.getText()));
		final Tree<Node> olderThanLastMonth = new Tree<>(new Node(EditorText.olderThanThisMonth.getText()));
		// Taken once so that every commit is compared with the same instant.
		final Timestamp now = new Timestamp();
		
		for (final Commit commit : Trees.listValues(root)) {
			final Timestamp timestamp = commit.getTimestamp();
			final Node node = new Node(commit);
			
			if (timestamp.isSameDay(now))
				today.connect(node);
			else if (timestamp.isPreviousDay(now))
				yesterday.connect(node);
			else if (timestamp.isSameMonth(now))
				lastMonth.connect(node);
			else
				olderThanLastMonth.connect(node);
		}
		
		final Tree<Node> nodeTree = new Tree<>(new Node(""));
		if (today.getNumChilds() > 0) {
			sortNodes(today.getChilds());
			nodeTree.addChild(today);
		}
		if (yesterday.getNumChilds() > 0) {
			sortNodes(yesterday.getChilds());
			nodeTree.addChild(yesterday);
		}
		if (lastMonth.getNumChilds() > 0) {
			sortNodes(lastMonth.getChilds());
			nodeTree.addChild(lastMonth);
		}
		if (olderThanLastMonth.getNumChilds() > 0) {
			sortNodes(olderThanLastMonth.getChilds());
			nodeTree.addChild(olderThanLastMonth);
		}
		
		return nodeTree;
	}
	
	/**
	 * The comparison is reversed (commit2 against commit1), so the greatest commit in Commit's
	 * natural order comes first.
	 */
	private void sortNodes(final Array<Tree<Node>> children) {
		children.sort((final Tree<Node> node1, final Tree<Node> node2) -> {
			final Commit commit1 = node1.get().commit;
			final Commit commit2 = node2.get().commit;
			return commit2.compareTo(commit1);
		});
	}
	
	/**
	 * Lifts the children of a lone header row (one with a null commit) into the root, repeating
	 * until the root has several children or its only child is a commit row; an empty root is left
	 * as it is.
	 */
	private void collapseEmptyRoots(final Tree<Node> root) {
		Tree<Node> node;
		while (root.getNumChilds() == 1 && (node = root.getChild(0)).get().commit == null) {
			root.remove(0);
			// A copy: adding a child to the root takes it out of the node's own list.
			for (Iterator<Tree<Node>> iter = new Array<>(node.getChilds()).iterator(); iter.hasNext();) {
				root.addChild(iter.next());
			}
		}
	}
	
	/**
	 * Sorts the tags in their natural order and adds them in reverse, so the greatest tag comes
	 * first. Each row is labelled "name [version]" and carries the tag message for its tooltip.
	 * Reads the active project directly, so a project must be open.
	 */
	private Tree<Node> buildTagTree(final Collection<Tag> tags) {
		final Array<Tag> tagList = new Array<>();
		tagList.addAll(tags);
		Collections.sort(tagList);
		
		final GitVersionManager versionManager = editor.getActiveWorld().getVersionManager();
		final Tree<Node> root = new Tree<>(new Node(""));
		for (int i = tagList.size() - 1; i >= 0; i--) {
			final Tag tag = tagList.get(i);
			final String label = tag.name + " [" + tag.commit.getVersion().format() + "]";
			final Node node = new Node(label, tag.commit);
			node.tag = versionManager.getTagMessage(tag.name);
			
			root.addChild(new Tree<>(node));
		}
		return root;
	}

	@BindAutoInit
	public final void widgetAutoInit() {
		bindTo(this);
		
		// The tree's popup must be a HistoryPopup, otherwise this cast throws.
		popup = (HistoryPopup) tree.getMenuPopup();
		curVersionLabel.setTextObject(EditorText.currentVersion);
		deleteUnsavedCheck.setTextObject(EditorText.deleteUncommited);
		deleteUnsavedNowLabel.setTextObject(EditorText.deleteUncommitedNow);
		deleteLabel.setTextObject(EditorText.deleteHistory);
		
		sortCombo.setElements(SortMode.values());
		sortCombo.addChangeListener((final ChangeEvent event) -> {
			refresh();
		});
		// refresh and rebuildTree also call setSelected on this box; only changes for which
		// isValueAdjusting returns true are written to the project's save settings.
		deleteUnsavedCheck.addChangeListener((final ChangeEvent event) -> {
			final Project project;
			if ((project = editor.getActiveWorld()) != null && deleteUnsavedCheck.isValueAdjusting())
				project.getSaveSettings().setDeleteUnsaved(deleteUnsavedCheck.isSelected());
		});
		deleteUnsavedNowLabel.addActionListener((final ActionEvent arg) -> {
			editor.getHistory().deleteUnsavedNow();
		});
		deleteLabel.addActionListener((final ActionEvent arg) -> {
			editor.getHistory().deleteHistory();
		});
	}
}
