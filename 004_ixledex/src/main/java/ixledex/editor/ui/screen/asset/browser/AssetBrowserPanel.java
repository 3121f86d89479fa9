/*
 * Shows an asset browser made of a folder tree, a grid of asset previews and a set of asset-type
 * checkboxes, all bound by name from the UI XML. widgetAutoInit wires the tree listeners, the
 * checkbox listeners and the grid's widget adapter. attach must then be called with the controller
 * before any tree or filter event, since those events read browser and nodes. Selecting a folder
 * sends its path to the controller as filter text, and ticking a box sends the folder plus every
 * box state to applyFilters. setFilters and clearFilters push state back into the widgets, and the
 * controller supplies the items through setAssets.
 */
package ixledex.editor.ui.screen.asset.browser;

import app.NamedPath;
import app.PathTree;
import app.Strings;

import ixledex.editor.EditorText;
import ixledex.tool.plugin.ui.gallery.BrowserItemPreview;
import ixledex.tool.plugin.ui.gallery.GalleryItemAdapter;
import ixledex.tool.plugin.ui.widget.PanelExtensible;
import ixledex.tool.plugin.ui.widget.PanelToogle;

import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TreeDataProvider;
import com.ixledex.ui.widget.TreeListener;
import com.ixledex.ui.widget.TreeTable;
import com.ixledex.ui.widget.TreeTableModel;
import com.ixledex.ui.widget.Widget;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;
import com.ixledex.util.Tree;

@WidgetXml("/ixledex/editor/ui/screen/asset/browser/asset-browser.ui.xml")
public class AssetBrowserPanel extends Panel
		implements IDestroyable, TreeDataProvider<Object>, TreeListener<Object>, TreeTableModel<Object> {

	/**
	 * Path handed to each preview widget when it is created; it stays null until setAssets sets
	 * it.
	 */
	String relTo = null;

	private FolderTree nodes;
	AssetBrowserController browser;

	@BindToName("assetbrowser-split") private PanelExtensible split;
	@BindToName("assetbrowser-grid") BrowserItemPreview<PreviewItemPanel<NamedPath>, NamedPath> grid;
	@BindToName("assetbrowser-tree") private TreeTable<Object> tree;
	@BindToName("assetbrowser-treeTP") private PanelToogle treeTP;
	@BindToName("assetbrowser-filtersTP") private PanelToogle filtersTP;

	@BindToName("assetbrowser-modelfilter") private CheckBox modelfilter;
	@BindToName("assetbrowser-motionfilter") private CheckBox motionfilter;
	@BindToName("assetbrowser-animgraphfilter") private CheckBox animgraphfilter;
	@BindToName("assetbrowser-matgraphfilter") private CheckBox matgraphfilter;
	@BindToName("assetbrowser-texturefilter") private CheckBox texturefilter;
	@BindToName("assetbrowser-materialfilter") private CheckBox materialfilter;
	@BindToName("assetbrowser-gameobjectfilter") private CheckBox gameobjectfilter;

	/**
	 * Must run after widget binding, since it uses the bound panels and tree; the folder nodes are
	 * built from the controller before the tree widget is given their root.
	 */
	final void attach(AssetBrowserController bc) {
		browser = bc;
		nodes = new FolderTree(browser);
		split.init(bc.getEditor().getApplication());
		treeTP.init(bc.getEditor().getApplication());
		filtersTP.init(bc.getEditor().getApplication());
		tree.set(nodes.createTree(), this);
	}

	/**
	 * relTo is stored before setItems so that any preview widget created for these items reads the
	 * new value.
	 */
	public void setAssets(Array<NamedPath> items, String relTo) {
		this.relTo = relTo;
		grid.setItems(items);
	}

	/**
	 * Refreshes the grid's own copy of the asset, so a different instance with the same name still
	 * updates the shown item; assets not in the grid are ignored.
	 */
	public void refresh(NamedPath asset) {
		final NamedPath item = findItem(asset);
		if (item != null)
			grid.refreshItem(item);
	}

	private NamedPath findItem(NamedPath asset) {
		NamedPath exists = null;
		// Returns the first grid item that is the same instance or has an equal getName4; the
		// result is null when nothing matches or the grid is empty.
		for (NamedPath i : grid.getItems()) {
			if (i == asset || i.getName4().equals(asset.getName4())) {
				exists = i;
				break;
			}
		}
		return exists;
	}

	final NamedPath getSelectedAsset() {
		return grid.getSelectedItem();
	}

	final boolean isGalleryView() {
		return grid.isGalleryView();
	}

	/**
	 * Select mode hides the filter panel.
	 */
	final void setSelectMode(boolean q) {
		filtersTP.setVisible(!q);
		grid.setSelectMode(q);
	}

	/**
	 * Rebuilds the folder nodes from scratch and then gives the new root to the tree widget;
	 * syncFolders alone only reattaches the current root.
	 */
	public final void initFolders() {
		nodes.rebuildTree();
		syncFolders();
	}

	public final void syncFolders() {
		tree.set(nodes.getRoot(), this);
	}

	@SuppressWarnings("unchecked")
	public void clearFilters() {
		modelfilter.setSelected(false);
		motionfilter.setSelected(false);
		animgraphfilter.setSelected(false);
		matgraphfilter.setSelected(false);
		texturefilter.setSelected(false);
		materialfilter.setSelected(false);
		gameobjectfilter.setSelected(false);
	}

	@SuppressWarnings("unchecked")
	public void setFilters(String folderPath, boolean model, boolean motion, boolean q2d3d, boolean animgraph, boolean matgraph,
			boolean material, boolean texture, boolean gameobject) {
		// Folder paths are resolved below the "/" node, the same root that selectedFolderPath
		// measures paths from.
		Tree<Object> root = nodes.findNode("/");
		Tree<Object> existPath = PathTree.findByPath(root, folderPath);

		// fall back to the root folder when the path is unknown
		if (existPath == null)
			existPath = root;

		tree.setSelectedNode(existPath);

		this.modelfilter.setSelected(model);
		// The motion box is ticked only when both flags are set: motion true with q2d3d false
		// leaves it unchecked.
		this.motionfilter.setSelected(motion && q2d3d);
		this.animgraphfilter.setSelected(animgraph);
		this.matgraphfilter.setSelected(matgraph);
		this.texturefilter.setSelected(texture);
		this.materialfilter.setSelected(material);
		this.gameobjectfilter.setSelected(gameobject);
	}

	@Override
	public void onSelectionChanged() {

		// The folder is null when nothing is selected, and it is forwarded to the controller as it
		// is.
		String folder = selectedFolderPath();
		browser.setFilterText(folder);
	}

	/**
	 * Builds the selected node's path relative to the "/" node; it returns null before attach or
	 * when no node is selected.
	 */
	private String selectedFolderPath() {
		Tree<Object> current = tree.getSelectedNode();
		String folder = null;
		if (browser != null && current != null) {
			final Tree<Object> root = nodes.findNode("/");
			folder = PathTree.getPathString(current, root);
		}
		return folder;
	}

	private void notifyFilterChanged() {
		// While the controller is selecting, checkbox changes are not forwarded.
		if (browser.isSelecting())
			return;
		String folder = selectedFolderPath();
		// The motion box's state is passed for both the motion flag and the one after it, the two
		// flags that setFilters combines into that box.
		browser.applyFilters(folder, modelfilter.isSelected(), motionfilter.isSelected(), motionfilter.isSelected(),
				animgraphfilter.isSelected(), matgraphfilter.isSelected(), materialfilter.isSelected(), texturefilter.isSelected(),
				gameobjectfilter.isSelected());
	}

	@Override
	public String getDisplayText(Object value) {
		return value.toString();
	}

	@Override
	public String getThumbnailStyle(Tree<Object> node, boolean selected, boolean expanded) {
		// The open-folder style needs the node to be both selected and expanded; an expanded node
		// that is not selected shows the closed style.
		return (selected && expanded) ? "treeFolderOpen-default" : "treeFolderClose-default";
	}

	@Override
	public void destroy(IGLApi gl) {
		grid.destroy(gl);
	}

	@BindAutoInit
	public final void widgetAutoInit() {
		// Binds the XML-named widgets into the annotated fields; every step below needs those
		// fields to be set.
		bindTo(this);

		treeTP.setTitle(EditorText.assets);
		filtersTP.setTitle(EditorText.filters);

		modelfilter.setTextObject(Strings.model);
		motionfilter.setTextObject(Strings.motion);
		animgraphfilter.setTextObject(Strings.animGraph);
		matgraphfilter.setTextObject(Strings.materialGraph);
		texturefilter.setTextObject(Strings.texture);
		materialfilter.setTextObject(Strings.material);
		gameobjectfilter.setTextObject(EditorText.gameObject);

		tree.addTreeListener(this);
		tree.setRendererDataProvider(this);

		// Each box reacts only while it reports a value adjustment, so state changes that do not
		// raise that flag do not re-run filtering.
		modelfilter.addChangeListener(e -> {
			if (modelfilter.isValueAdjusting()) notifyFilterChanged();
		});
		motionfilter.addChangeListener(e -> {
			if (motionfilter.isValueAdjusting()) notifyFilterChanged();
		});
		animgraphfilter.addChangeListener(e -> {
			if (animgraphfilter.isValueAdjusting()) notifyFilterChanged();
		});
		matgraphfilter.addChangeListener(e -> {
			if (matgraphfilter.isValueAdjusting()) notifyFilterChanged();
		});
		texturefilter.addChangeListener(e -> {
			if (texturefilter.isValueAdjusting()) notifyFilterChanged();
		});
		materialfilter.addChangeListener(e -> {
			if (materialfilter.isValueAdjusting()) notifyFilterChanged();
		});
		gameobjectfilter.addChangeListener(e -> {
			if (gameobjectfilter.isValueAdjusting()) notifyFilterChanged();
		});

		// The adapter turns each NamedPath item into a PreviewItemPanel and maps widgets back to
		// their assets for the grid.
		grid.init(new GalleryItemAdapter() {
			@Override
			public final int getCellCount() {
				return 3;
			}

			private PreviewItemPanel<NamedPath> createPreview(NamedPath asset) {
				PreviewItemPanel<NamedPath> item = PreviewItemPanel
						.create(browser.getEditor(), asset, grid.isGalleryView(), relTo, !browser.isSelecting());

				return item;
			}

			private void destroyPreview(PreviewItemPanel<NamedPath> item, IGLApi gl) {
				if (gl != null)
					item.destroy(gl);
				else
					item.editor.destroyLater(item);
			}

			private NamedPath getAsset(PreviewItemPanel<NamedPath> item) {
				return item.getAsset();
			}

			private void setSelected(PreviewItemPanel<NamedPath> item, boolean q) {
				item.setSelected(q);
			}

			private Object getKey(NamedPath asset) {
				return asset.getName4();
			}

			@SuppressWarnings("unchecked")
			@Override
			public final UI getUi() {
				// The UI comes from the controller's editor, so this needs attach to have run
				// first.
				return browser.getEditor().getApplication().getUi();
			}

			@Override
			public final Object getLabelText(Object e) {
				// Items are labelled by getName4, the same name that findItem matches on.
				return ((NamedPath) e).getName4();
			}

			@Override
			public final void setWidgetSelected(Widget w, boolean q) {
				((PreviewItemPanel<NamedPath>) w).setSelected(q);
			}

			@Override
			public final Object getItemOf(Widget w) {
				return ((PreviewItemPanel<NamedPath>) w).getAsset();
			}

			@Override
			public final void destroyWidget(Widget w, IGLApi gl) {
				// With a GL context the panel is destroyed at once; when gl is null it is handed
				// to the editor's destroyLater instead.
				final PreviewItemPanel<NamedPath> panel = (PreviewItemPanel<NamedPath>)w;
				if (gl != null)
					panel.destroy(gl);
				else
					panel.editor.destroyLater(panel);
			}

			@Override
			public final Widget createWidget(Object e) {
				final NamedPath asset = (NamedPath) e;
				// Each widget captures the current view mode, relTo and selecting state when it is
				// created; the last argument is true only when the controller is not selecting.
				return PreviewItemPanel
						.create(browser.getEditor(), asset, grid.isGalleryView(), relTo, !browser.isSelecting());
			}
		});

	}

	@Override
	public Object getTooltip(int row, int col, Object value) {
		return null;
	}

	@Override
	public Object getElement(int row, int col, Object value) {
		// Only column 0 has content, the node's toString; any other column yields null.
		switch (col) {
		case 0:
			return value.toString();
		}
		return null;
	}

	@Override
	public int getNumColumns() {
		return 1;
	}

	@Override
	public Object getTitle(int col) {
		// Column 0 is the only valid column, matching getNumColumns, so any other index throws.
		switch (col) {
		case 0:
			return "placeholder";
		default:
			throw new IllegalArgumentException();
		}
	}

	@Override
	public boolean isElementEditable(int row, int col) {
		return false;
	}

	@Override
	public void setElement(int row, int col, String data) {
		// No element is editable, since isElementEditable returns false, so any call here throws.
		throw new IllegalStateException();
	}

	public FolderTree getNodes() {
		return nodes;
	}

	public AssetBrowserController getBrowser() {
		return browser;
	}

	public String getRelTo() {
		return relTo;
	}

	public PanelExtensible getSplit() {
		return split;
	}

	public BrowserItemPreview<PreviewItemPanel<NamedPath>, NamedPath> getGrid() {
		return grid;
	}

	public TreeTable<Object> getTree() {
		return tree;
	}

	public PanelToogle getTreeTP() {
		return treeTP;
	}

	public PanelToogle getFiltersTP() {
		return filtersTP;
	}

	public CheckBox getModelfilter() {
		return modelfilter;
	}

	public CheckBox getMotionfilter() {
		return motionfilter;
	}

	public CheckBox getAnimgraphfilter() {
		return animgraphfilter;
	}

	public CheckBox getMatgraphfilter() {
		return matgraphfilter;
	}

	public CheckBox getTexturefilter() {
		return texturefilter;
	}

	public CheckBox getMaterialfilter() {
		return materialfilter;
	}

	public CheckBox getGameobjectfilter() {
		return gameobjectfilter;
	}
}
