/*
 * Shows a filtered list of items as a paged grid of widgets made by an ItemProvider, either one
 * item per page (SINGLE) or a grid sized from the panel's aspect ratio (GALLERY). setItems and
 * setItemFilter feed applyItems, which filters, resets the widget slots and re-lays out the grid.
 * A grid size change calls reselectItem, then selectIndex and setPage, which rebuilds the cells
 * through refreshCell. The fields page, selectedIndex, gridPanels (whose size sets the page size)
 * and gridWidgets (one slot per filtered item) are shared by all these steps. widgetAutoInit must
 * bind the widgets before items are applied, and init must set the provider before a non-empty
 * list is laid out.
 */
package ixledex.tool.plugin.ui.gallery;

import app.UiStrings;

import com.ixledex.font.Anchor;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.KeyListener;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseListener;
import com.ixledex.io.log.Check;
import com.ixledex.io.log.Log;
import com.ixledex.math.MathFunc;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.widget.Button;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Widget;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

@WidgetXml("/ixledex/tool/plugin/ui/gallery/browser-item-preview.xml")
public final class BrowserItemPreview<ItemWidget extends Widget, Item> extends Panel implements KeyListener, IDestroyable {
	
	// Listener and data objects. Listeners are not required to be set.
	private BrowserListener<Item> listener;
	/**
	 * allItems is the list as given; items is its filtered copy, and every index used for
	 * selection, paging and gridWidgets refers to items.
	 */
	private List<Item> allItems = new Array();
	private List<Item> items = new Array();
	private Predicate<Item> itemFilter = i -> true;
	ItemProvider<ItemWidget, Item> provider;
	
	// Pagination and page number (zero-based).
	private int page = -1;
	/**
	 * An index into items rather than into the page; setPage clamps it to the shown page.
	 */
	private int selectedIndex = 0;
	private ViewMode viewMode = ViewMode.GALLERY;
	
	// Widgets.
	@BindToName("browseritempreview-toolbar")
	private Panel toolbar;
	@BindToName("browseritempreview-prevLabel")
	private Label prevLabel;
	@BindToName("browseritempreview-prevLabelTip")
	private Label prevLabelTip;
	@BindToName("browseritempreview-nextLabel")
	private Label nextLabel;
	@BindToName("browseritempreview-nextLabelTip")
	private Label nextLabelTip;
	@BindToName("browseritempreview-standardViewB")
	private Button standardViewButton;
	@BindToName("browseritempreview-standardViewTip")
	private Label standardViewTip;
	@BindToName("browseritempreview-galleryViewB")
	private Button galleryViewButton;
	@BindToName("browseritempreview-galleryViewTip")
	private Label galleryViewTip;
	@BindToName("browseritempreview-galleryPanel")
	private Panel galleryPanel;
	
	// Panels and widgets.
	private Panel[][] gridPanels = new Panel[0][0];
	/**
	 * Widgets from the previous list, kept by resetWidgets so refreshCell can reuse them until
	 * clearOldWidgets drops them.
	 */
	private Object[] oldWidgets = {};
	/**
	 * One slot per filtered item, indexed like items; a slot is null while that item has no
	 * widget.
	 */
	private Object[] gridWidgets = {};
	
	/**
	 * viewMode starts as GALLERY, so on a first call this setViewMode changes nothing and builds
	 * no grid.
	 */
	public final void init(ItemProvider<ItemWidget, Item> dataInput) {
		this.provider = dataInput;
		
		setViewMode(ViewMode.GALLERY);
	}
	
	public final void setItems(List<Item> items) {
		setItems(items, viewMode);
	}
	
	public final void setItems(List<Item> items, ViewMode viewMode) {
		// Items are applied first so the mode switch lays out the new list.
		applyItems(items);
		setViewMode(viewMode);
	}
	
	public final void setItemFilter(Predicate<Item> itemFilter) {
		// A null filter restores the accept-all default, and the unfiltered list is filtered
		// again.
		this.itemFilter = itemFilter == null ? i -> true : itemFilter;
		applyItems(allItems);
	}
	
	private void applyItems(List<Item> items) {
		this.allItems = items;
		this.items = items.stream().filter(itemFilter).collect(Collectors.toList());
		// Must follow the filtering, because resetWidgets sizes the new slot array from the
		// filtered count.
		resetWidgets();
		// Uses the unfiltered parameter, which shadows the field, so the toolbar shows whenever
		// the source has two or more items.
		toolbar.setVisible(items.size() > 1);
		
		// The current mode is passed, so setViewMode_ returns false and the grid is measured
		// again; if its size is unchanged, reselectItem still forces a rebuild for the new list.
		if(! setViewMode_(viewMode))
			if(! updateGridLayout())
				reselectItem();
		
		// Old widgets that no cell reused are dropped here.
		clearOldWidgets();
	}
	
	@BindAutoInit
	public final void widgetAutoInit() {
		bindTo(this);
		
		prevLabel.setText("<");
		nextLabel.setText(">");
		// setPage clamps, so clicking past the first or last page leaves the page unchanged.
		prevLabel.addActionListener(e -> setPage(page - 1));
		nextLabel.addActionListener(e -> setPage(page + 1));
		standardViewTip.setTextObject(UiStrings.standardViewTip);
		galleryViewTip.setTextObject(UiStrings.galleryViewTip);
		standardViewButton.addActionListener(e -> setViewMode(ViewMode.SINGLE));
		galleryViewButton.addActionListener(e -> setViewMode(ViewMode.GALLERY));
		
		setAccurateMouseOver(false);
		
		// Enables the keyboard navigation in keyPressed.
		addKeyListener(this);
	}
	
	/** Drops the widgets of items outside the current page. */
	private void clearOffPageWidgets() {
		final int startIndex = page * getGridNumElements();
		final int endIndex = startIndex + getGridNumElements();
		// For example, on page 1 with 4 cells, indices 4 to 7 keep their widgets and every other
		// slot is nulled.
		for(int i=0; i<items.size(); i++)
			if(i >= startIndex && i < endIndex) { }
			else
				setWidgetByIndex(i, null);
	}
	
	/**
	 * Returns true only when the computed width or height differs from the current grid; in that
	 * case the grid is emptied, reallocated and rebuilt. An empty list yields a 0 by 0 grid.
	 */
	private boolean updateGridLayout() {
		final Item selectedItem = getSelectedItem();
		int gridHeight = 0;
		int gridWidth = 0;
		
		if(! items.isEmpty())
			switch (viewMode) {
			case SINGLE:
				// SINGLE requires the standard view button to be visible; setSelectMode hides it.
				Check.checkState(! isStandardViewHidden());
				gridHeight = 1;
				gridWidth = 1;
				galleryViewButton.setEnabled(true);
				standardViewButton.setEnabled(false);
				break;
				
			case GALLERY:
				float aspectRatio = 1;
				
				if(getHeightOnScreen() > 0)
					aspectRatio = (float)getWidthOnScreen() / (float)(getHeightOnScreen());
				
				// The height is the provider's column count, at least 1. The width is height times
				// aspect ratio, truncated. For example, an 800 by 400 panel with 3 columns gives
				// ratio 2, height 3, width 6 and 18 cells.
				gridHeight = MathFunc.max(1, provider.getColumnCount());
				gridWidth = MathFunc.max(1, (int) (gridHeight * aspectRatio));
				
				// Shrinks the grid while a smaller one still holds all items.
				while(gridWidth * gridHeight > items.size()) {
					final int n = gridHeight - 1;
					final int w2 = MathFunc.max(1, (int) (aspectRatio * n));
					
					if(w2 * n < items.size())
						break;
					
					else {
						gridHeight = n;
						gridWidth = w2;
					}
				}
				
				galleryViewButton.setEnabled(false);
				standardViewButton.setEnabled(true);
				break;
				
			default:
				break;
			}
		
		final boolean result;
		if((result = gridWidth != getGridWidth() || gridHeight != getGridHeight())) {
			galleryPanel.removeAll();
			// The first dimension is the width and the second is the height, which the grid
			// getters rely on.
			gridPanels = new Panel[gridWidth][gridHeight];
			reselectItem();
		}
		
		return result;
	}
	
	private void reselectItem() {
		// Setting -1 defeats setPage's early return, so the grid is always rebuilt. The selected
		// item is found again by indexOf in the new list.
		page = -1;
		selectItem(getSelectedItem());
	}
	
	private void rebuildGrid() {
		galleryPanel.removeAll();
		
		// Separates an empty source list from a list whose items the filter removed entirely.
		if(allItems.isEmpty()) {
			final Label emptyLabel = new Label();
			emptyLabel.getConstraint().setAnchor(Anchor.Center).setWeight(1f, 1f);
			emptyLabel.setTextObject(UiStrings.emptyDir);
			galleryPanel.add(emptyLabel);
			
		} else
			if(items.isEmpty()) {
				final Label noMatchLabel = new Label();
				noMatchLabel.getConstraint().setAnchor(Anchor.Center).setWeight(1f, 1f);
				noMatchLabel.setTextObject(UiStrings.noMatch);
				galleryPanel.add(noMatchLabel);
				
			} else {
				final int gridWidth = getGridWidth();
				final int gridHeight = getGridHeight();
				
				for(int y=0; y<gridHeight; y++) {
					for(int x=0; x<gridWidth; x++) {
						final Panel cellP = new Panel();
						cellP.setInsets(0, 0, 0, 0);
						cellP.setAccurateMouseOver(false);
						cellP.setLayout(new GridLayout());
						cellP.getConstraint().setGrid(x, -y);
						cellP.getConstraint().setFill(true, true);
						cellP.getConstraint().setWeight(1f, 1f);
						galleryPanel.add(cellP);
						
						gridPanels[x][y] = cellP;
						// Passing false lets the cell keep its existing widget or reuse an old
						// one.
						refreshCell(x, y, false);
					}
				}
			}
		
		// Leaves gridWidgets holding widgets only for the shown page.
		clearOffPageWidgets();
	}
	
	/**
	 * Resolves the cell to an item index through the current page. It uses the widget already in
	 * that slot, then an old widget, then a new one from the provider. refreshItem passes true to
	 * skip both reuse steps and force a fresh widget.
	 */
	private void refreshCell(final int x, final int y, final boolean disableOldWidgets) {
		final Panel cellP = gridPanels[x][y];
		cellP.removeAll();
		
		final ItemWidget widget;
		final int index = cellToIndex(x, y);
		// getItem returns null past the end of the list, so trailing cells on the last page stay
		// empty.
		final Item item = getItem(index);
		ItemWidget w = null;
		
		if(! disableOldWidgets)
			w = getWidgetByIndex(index);
		
		if(! disableOldWidgets && w == null && item != null)
			/* Reuses an old widget when the provider's current item is this cell's item. */
			for(int widgetIndex=0; widgetIndex<oldWidgets.length; widgetIndex++) {
				final ItemWidget ww;
				
				// The first non-null old widget is taken, and its slot is nulled so it is not
				// handed out twice.
				if((ww = (ItemWidget) oldWidgets[widgetIndex]) != null && provider.getCurrentItem() == item) {
					w = ww;
					oldWidgets[widgetIndex] = null;
					break;
				}
			}
		
		if(w == null && item != null)
			try {w = provider.createItemWidget();}catch(Exception ex){Log.printStack(ex);}
		
		if(w != null) {
			widget = w;
			widget.getConstraint().setFill(true, true).setWeight(1f, 1f);
			cellP.add(widget);
			
			// The overlay shares the cell with the widget and carries its click handlers.
			final Panel cellOverlay = new Panel();
			cellOverlay.setAccurateMouseOver(false);
			cellOverlay.getConstraint().setFill(true, true).setWeight(1f, 1f);
			attachClickHandler(cellOverlay, widget);
			cellP.add(cellOverlay);
		}
		
		// Stores the widget, or null, in the slot for this item's index.
		setWidgetByIndex(index, w);
	}
	
	private void attachClickHandler(final Panel cellOverlay, final ItemWidget widget) {
		cellOverlay.addMouseListener(new MouseListener() {
			@Override public boolean mousePressed(MouseEvent e) {
				// Selection follows the provider's current item, not the cell index.
				selectItem(provider.getCurrentItem());
				
				if(widget.isFocusable())
					provider.getUI().setFocus(widget);
				return false;
			}
			
			@Override
			public boolean mouseClicked(MouseEvent e) {
				// A double click with button 1 switches the view mode.
				if(e.getButton() == 1 && e.getClickCount() >= 2) {
					toggleViewMode();
					return true;
				}
				return false;
			}
		});
	}
	
	public final int getGridWidth() {return gridPanels.length;}
	/**
	 * An empty grid has no columns, so its height is reported as 0.
	 */
	public final int getGridHeight() {return gridPanels.length > 0 ? gridPanels[0].length : 0;}
	public final int getGridNumElements() {return getGridWidth() * getGridHeight();}
	
	private void setNextLabelEnabled(boolean enabled) {
		nextLabel.setEnabled(enabled);
	}
	
	private void setPrevLabelEnabled(boolean enabled) {
		prevLabel.setEnabled(enabled);
	}
	
	private synchronized void setPage(int page) {
		final int numItems = items.size();
		final int itemsPerPage = getGridNumElements();
		
		// The upper bound is the last page that holds an item. For example, 8 items with 4 per
		// page allow pages 0 to 1.
		page = MathFunc.clamp(page, 0, MathFunc.max(0, numItems - 1) / MathFunc.max(1, itemsPerPage));
		// This early return is why reselectItem resets page to -1.
		if(this.page == page)
			return;
		
		this.page = page;
		// For example, with 10 items and 4 per page, page 2 starts at 8 and the selection is
		// clamped to 8 through 9.
		final int startIndex = page * getGridNumElements();
		final int oldSelectedIndex = selectedIndex;
		
		// Keeps the selection within the new page.
		selectedIndex = MathFunc.clamp(selectedIndex, startIndex, MathFunc.min(startIndex + itemsPerPage - 1, numItems - 1));
		
		rebuildGrid();
		updateLabels(numItems, itemsPerPage, startIndex);
		
		// Listeners are notified only when the clamp moved the selection.
		if(oldSelectedIndex != selectedIndex)
			notifySelectionChanged();
	}
	
	/**
	 * Matches items by identity and rebuilds each shown cell for that item with a fresh widget.
	 */
	public final synchronized void refreshItem(Item item) {
		final int gridWidth = getGridWidth();
		final int gridHeight = getGridHeight();
		
		for(int y=0; y<gridHeight; y++)
			for(int x=0; x<gridWidth; x++)
				if(getItem(cellToIndex(x, y)) == item)
					refreshCell(x, y, true);
	}
	
	private void updateLabels(final int numItems, final int itemsPerPage, final int startIndex) {
		final boolean prevAvail = page != 0;
		// For example, page 1 of 10 items at 4 per page has a next page because 8 is less than 10.
		final boolean nextAvail = (page + 1) * itemsPerPage < numItems;
		
		prevLabel.setEnabled(prevAvail);
		nextLabel.setEnabled(nextAvail);
		
		final Object prevText;
		if(prevAvail) {
			// The previous tip names the last item of the previous page, which is index 3 in the
			// example above.
			prevText = provider.getItemLabel(items.get(startIndex - 1));
		} else
			prevText = null;
		prevLabelTip.setTextObject(prevText);
		prevLabelTip.setVisible(prevText != null);
		
		final Object nextText;
		if(nextAvail) {
			// The next tip names the first item of the next page, which is index 8 in the example
			// above.
			nextText = provider.getItemLabel(items.get(startIndex + itemsPerPage));
		} else
			nextText = null;
		nextLabelTip.setTextObject(nextText);
		nextLabelTip.setVisible(nextText != null);
	}
	
	private void releaseCells() {
		final int gridWidth = getGridWidth();
		final int gridHeight = getGridHeight();
		
		for(int y=0; y<gridHeight; y++)
			for(int x=0; x<gridWidth; x++) {
				final ItemWidget w = getWidgetByIndex(cellToIndex(x, y));
				
				if(w != null)
					cellToIndex(x, y);
			}
	}
	
	/**
	 * Returns non-null widgets in item order; after a rebuild these belong to the shown page only.
	 */
	public final List<ItemWidget> getGridWidgets() {
		final List<ItemWidget> result = new Array();
		
		for(Object w : gridWidgets)
			if(w != null)
				result.add((ItemWidget)w);
		
		return result;
	}
	
	public final ItemWidget getSelectedGridWidget() {
		final int selectedIndex = this.selectedIndex;
		// Null when the selected item has no widget, including when it lies off the shown page.
		return (ItemWidget) (selectedIndex >= 0 && selectedIndex < gridWidgets.length ? gridWidgets[selectedIndex] : null);
	}
	
	private ItemWidget getWidgetAt(int gridX, int gridY) {
		return (ItemWidget) getWidgetByIndex(cellToIndex(gridX, gridY));
	}
	
	private ItemWidget getWidgetByIndex(int i) {
		// Indices out of range read as null, and setWidgetByIndex ignores them.
		return (ItemWidget) (i >= 0 && i < gridWidgets.length ? gridWidgets[i] : null);
	}
	
	private void setWidgetByIndex(int i, ItemWidget itemWidget) {
		if(i >= 0 && i < gridWidgets.length)
			gridWidgets[i] = itemWidget;
	}
	
	private void selectItem(Item item) {
		// indexOf returns -1 for a missing item, and selectIndex clamps that to 0.
		selectIndex(items.indexOf(item));
	}
	
	private void selectIndex(int index) {
		final int oldSelectedIndex = selectedIndex;
		index = MathFunc.clamp(index, 0, items.size() - 1);
		
		this.selectedIndex = index;
		// Moves to the page holding the index; for example, with 4 cells, index 6 gives page 1.
		setPage(index / MathFunc.max(1, getGridNumElements()));
		
		if(oldSelectedIndex != this.selectedIndex)
			notifySelectionChanged();
	}

	public final Item getSelectedItem() {return getItem(selectedIndex);}
	
	public final Item getItem(final int index) {
		// Any out-of-range index, including -1, yields null.
		try {return items.get(index);}
		catch(IndexOutOfBoundsException ex) {return null;}
	}
	
	/**
	 * For example, a 3 by 2 grid on page 1 maps cell (1,1) to 6 + 1 + 3 = 10.
	 */
	private int cellToIndex(int x, int y) {return page * getGridNumElements() + cellOffset(x, y);}
	private int cellOffset(int x, int y) {return x + y * getGridWidth();}
	public final boolean isStandardView() {return viewMode == ViewMode.SINGLE;}
	public final boolean isGalleryView() {return viewMode == ViewMode.GALLERY;}
	private boolean isStandardViewHidden() {return ! standardViewButton.isVisible();}
	
	/**
	 * In select mode, switches to the gallery view and hides the standard view button.
	 */
	public final void setSelectMode(boolean selectMode) {
		if(selectMode)
			setViewMode(ViewMode.GALLERY);
		// Turning select mode off only shows the button again and keeps the current mode.
		standardViewButton.setVisible(! selectMode);
	}
	
	public final void setViewMode(ViewMode viewMode) {
		if(this.viewMode != viewMode)
			setViewMode_(viewMode);
	}
	
	/**
	 * Returns false when the mode is unchanged; otherwise it returns whether the grid size
	 * changed.
	 */
	public final boolean setViewMode_(ViewMode viewMode) {
		if(this.viewMode == viewMode)
			return false;
		
		this.viewMode = viewMode;
		return updateGridLayout();
	}
	
	final void toggleViewMode() {
		// In select mode a toggle selects the provider's current item instead of switching views.
		if(isStandardViewHidden())
			selectItem(provider.getCurrentItem());
		else
			if(isGalleryView())
				setViewMode(ViewMode.SINGLE);
			else
				setViewMode(ViewMode.GALLERY);
	}
	
	private void checkListener() {
		if(listener == null) return;
	}
	
	private void notifySelectionChanged() {
		releaseCells();
		
		// A failing listener is logged so that the selection change still completes.
		if(listener != null) try {
			listener.onSelectionChanged();
		} catch (Exception ex) {
			Log.printStack(ex);
		}
	}
	
	@Override
	protected final void notifyEvent(final UI ui, final NotifyEvent ev) {
		super.notifyEvent(ui, ev);
		
		// Only the gallery grid depends on the panel's aspect ratio, so only it is laid out again
		// on resize.
		if(isGalleryView() && ev == NotifyEvent.resized)
			updateGridLayout();
	}
	
	@Override
	public final boolean keyPressed(final KeyEvent ev) {
		boolean result = false;
		
		switch(ev.getKeyCode()) {
		case 10: // Enter
			getSelectedGridWidget();
			toggleViewMode();
			result = true;
			break;
			
		case 37: // Left
			// selectIndex clamps at both ends of the list and changes page when the selection
			// crosses one.
			selectIndex(selectedIndex - 1);
			result = true;
			break;
			
		case 39: // Right
			selectIndex(selectedIndex + 1);
			result = true;
			break;
			
		case 38: // Up
			// Up and Down move by one grid row.
			selectIndex(selectedIndex - getGridWidth());
			result = true;
			break;
			
		case 40: // Down
			selectIndex(selectedIndex + getGridWidth());
			result = true;
			break;
			
		case 33: // Page up
			setPage(page - 1);
			result = true;
			break;
			
		case 34: // Page down
			setPage(page + 1);
			result = true;
			break;
		}
		
		return result;
	}
	
	@Override
	public final void destroy(IGLApi api) {
		// resetWidgets moves the current widgets to oldWidgets, and clearOldWidgets then drops
		// them.
		resetWidgets();
		clearOldWidgets();
	}
	
	private void resetWidgets() {
		// Earlier old widgets are dropped first so only the latest set is kept for reuse.
		clearOldWidgets();
		oldWidgets = gridWidgets;
		galleryPanel.removeAll();
		gridWidgets = new Object[items.size()];
	}
	
	private void clearOldWidgets() {
		for(int i=0; i<oldWidgets.length; i++)
			if(oldWidgets[i] != null) {
				oldWidgets[i] = null;
			}
		oldWidgets = new Object[0];
	}
	
	public final BrowserListener<Item> getListener() {return listener;}
	public final void setListener(BrowserListener<Item> listener) {this.listener = listener;}
	public final List<Item> getAllItems() {return allItems;}
	public final List<Item> getItems() {return items;}
	public final Predicate<Item> getItemFilter() {return itemFilter;}
	public final int getPage() {return page;}
}
