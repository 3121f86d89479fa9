/*
 * Shows a filtered list of items as a paged grid of widgets made by a GalleryItemAdapter, with a
 * one-cell SINGLE view and a GALLERY view whose grid shape follows the panel's aspect ratio. Items
 * pass through itemFilter into filteredItems. Paging, selection and the gridWidgets slots all
 * index that filtered list, and cells of other pages are emptied. When items change, the current
 * widgets move into spareWidgets so cells can reuse a widget whose item matches, and widgets
 * nobody reused are destroyed afterwards. Keys, the prev/next labels and mouse presses all route
 * through selectIndex or setPage, which rebuild the grid when the page changes.
 */
package ixledex.tool.plugin.ui.gallery;

import app.Strings;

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
import com.ixledex.ui.layout.Constraint;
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

@WidgetXml(value="/ixledex/tool/plugin/ui/gallery/browser-item-preview.xml")
public final class BrowserItemPreview<ItemWidget extends Widget, Item> extends Panel implements KeyListener, IDestroyable {
	
	/*########################################################
	##
	##    .......... Members ....................
	##
	########################################################*/
	
	private BrowserListener<Item> listener;
	
	/**
	 * The unfiltered list as passed in; paging and selection never use it, only the toolbar and
	 * empty-state checks do.
	 */
	private List<Item> allItems			=new Array();
	private List<Item> filteredItems	=new Array();
	/**
	 * Accepts every item until setItemFilter installs another predicate.
	 */
	private Predicate<Item> itemFilter	=i -> true;
	
	GalleryItemAdapter<ItemWidget, Item> adapter;
	
	private int page		=-1;
	private int selectedIndex		=0;
	private ViewMode viewMode		=ViewMode.GALLERY;
	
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
	
	/**
	 * Indexed [x][y]; its dimensions are the grid size that getGridWidth and getGridHeight report,
	 * so replacing the array is how the grid is resized.
	 */
	private Panel[][] gridPanels		=new Panel[0][0];
	/**
	 * The previous gridWidgets after recycleWidgets, kept so updateCell can reuse them; an entry
	 * set to null has been claimed.
	 */
	private Object[] spareWidgets=new Object[0];
	/**
	 * One slot per filtered item, indexed by filtered position rather than by cell; recycleWidgets
	 * sizes it.
	 */
	private Object[] gridWidgets		=new Object[0];
	
	/*########################################################
	##
	##    .......... Init ....................
	##
	########################################################*/
	
	public final void init(GalleryItemAdapter<ItemWidget, Item> adapter){
		this.adapter=adapter;
		// viewMode starts as GALLERY, so on a fresh instance this call changes nothing.
		this.setViewMode(ViewMode.GALLERY);
	}
	
	/*########################################################
	##
	##    .......... Set Items ....................
	##
	########################################################*/
	
	public final void setItems(List<Item> items){
		setItems(items, this.viewMode);
	}
	
	public final void setItems(List<Item> items, ViewMode viewMode){
		// Items are applied first so the grid for the requested mode is sized against the new
		// filtered list.
		this.applyItems(items);
		this.setViewMode(viewMode);
	}
	
	public final void setItemFilter(Predicate<Item> filter){
		this.itemFilter	=filter==null ? i->true : filter;
		// Refilters the same list, which recycles all current widgets.
		this.applyItems(this.allItems);
	}
	
	private void applyItems(List<Item> items){
		this.allItems		=items;
		this.filteredItems	=items.stream().filter(this.itemFilter).collect(Collectors.toList());
		
		// This must run before any cell is updated, because it parks the current widgets as spares
		// and sizes gridWidgets for the new filtered count.
		this.recycleWidgets(null);
		// Uses the unfiltered count, so the toolbar hides for zero or one item even when a filter
		// is active.
		this.toolbar.setVisible(items.size()>1);
		
		// Passing the current mode makes setViewMode_ return false, so this comes down to
		// updateGridLayout. That method resets the page itself when the grid size changes;
		// otherwise resetPage runs here, so the page is rebuilt once either way.
		if(!this.setViewMode_(this.viewMode) && !this.updateGridLayout()){
			this.resetPage();
		}
		// Spares that no cell claimed during the rebuild are destroyed now.
		this.destroySpareWidgets(null);
	}
	
	@BindAutoInit
	public final void widgetAutoInit(){
		// Fills the @BindToName fields, which every later line here uses.
		this.bindTo(this);
		
		this.prevLabel.setText("<");
		this.nextLabel.setText(">");
		
		// setPage clamps, so pressing "<" on page 0 leaves the page unchanged.
		this.prevLabel.addActionListener(e->this.setPage(this.page-1));
		this.nextLabel.addActionListener(e->this.setPage(this.page+1));
		
		this.standardViewTip.setTextObject(Strings.standardViewTip);
		this.galleryViewTip.setTextObject(Strings.galleryViewTip);
		
		this.standardViewButton.addActionListener(e->this.setViewMode(ViewMode.SINGLE));
		this.galleryViewButton.addActionListener(e->this.setViewMode(ViewMode.GALLERY));
		
		this.setAccurateMouseOver(false);
		this.addKeyListener(this);
	}
	
	/*########################################################
	##
	##    .......... Grid ....................
	##
	########################################################*/
	
	private void clearOutsidePage(){
		// On page 1 of a 3x3 grid this keeps items 9..17 and clears every other slot.
		int topPaging		=this.page * this.getGridNumElements();
		int bottomPaging	=topPaging + this.getGridNumElements();
		for(int i=0;i<this.filteredItems.size();i++){
			if(i<topPaging || i>=bottomPaging){
				// setWidgetAt destroys whatever widget held that slot.
				this.setWidgetAt(i, null);
			}
		}
	}
	
	private boolean updateGridLayout(){
		this.getSelectedItem();
		
		int gridWidth	=0;
		int gridHeight	=0;
		// With no filtered items the grid stays 0x0, which rebuildGrid shows as a message label.
		if(!this.filteredItems.isEmpty()){
			
			switch(this.viewMode){
			case SINGLE:
				// SINGLE is only valid while the standard view button is visible, which select
				// mode prevents.
				Check.checkState(!this.isStandardViewHidden());
				gridWidth	=1;
				gridHeight	=1;
				
				this.galleryViewButton.setEnabled(true);
				this.standardViewButton.setEnabled(false);
				break;
			case GALLERY:
				float aspect=1;
				// A zero height would divide by zero, so the aspect stays 1 until the panel has a
				// size.
				if(getHeightOnScreen()>0){
					aspect=(this.getWidthOnScreen() / (float)this.getHeightOnScreen());
				}
				int initRes=MathFunc.max(1,3);
				gridHeight=initRes;
				// A 600x300 panel gives aspect 2, so a 6x3 grid of 18 cells.
				gridWidth=MathFunc.max(1, (int)(gridHeight*aspect));
				
				//shrink the grid while the smaller one still holds all items
				while( gridWidth * gridHeight > this.filteredItems.size()){
					// With aspect 2 and 5 items: 18 > 5, so try height 2 and width 4; 8 ≥ 5 is
					// kept. Then 8 > 5, so try height 1 and width 2; 2 < 5 stops, leaving 4x2.
					int tempHeight=gridHeight-1;
					int tempWidth=MathFunc.max(1, (int)(tempHeight*aspect));
					//no additional saved space
					if(tempWidth*tempHeight<this.filteredItems.size()){
						break;
					}
					gridHeight=tempHeight;
					gridWidth=tempWidth;
				}
				
				this.galleryViewButton.setEnabled(false);
				this.standardViewButton.setEnabled(true);
				break;
			}
		}
		
		// Compares against the dimensions of the current gridPanels.
		final boolean changed=gridWidth!=this.getGridWidth() || gridHeight!=this.getGridHeight();
		if(changed){
			this.galleryPanel.removeAll();
			// The new panels stay null until rebuildGrid fills them through setPage.
			this.gridPanels	=new Panel[gridWidth][gridHeight];
			this.resetPage();
		}
		
		return changed;
	}
	
	private void resetPage(){
		this.page=-1; //forces a rebuild on the next page change
		this.selectItem(getSelectedItem());
	}
	
	private void rebuildGrid(){
		this.galleryPanel.removeAll();
		// No items at all shows emptyDir. Items that are all filtered out show noMatch instead.
		if(this.allItems.isEmpty()){
			Label label=new Label();
			label.getConstraint().setAnchor(Anchor.Center).setWeight(1, 1);
			label.setTextObject(Strings.emptyDir);
			this.galleryPanel.add(label);
		}else if(this.filteredItems.isEmpty()){
			Label label=new Label();
			label.getConstraint().setAnchor(Anchor.Center).setWeight(1, 1);
			label.setTextObject(Strings.noMatch);
			this.galleryPanel.add(label);
		}else{
			final int gridWidth	=this.getGridWidth();
			final int gridHeight	=this.getGridHeight();
			for(int y=0;y<gridHeight;y++){
				for(int x=0;x<gridWidth;x++){
					Panel panel=new Panel();
					panel.setInsets(0, 0, 0, 0);
					panel.setAccurateMouseOver(false);
					panel.setLayout(new GridLayout());
					Constraint constraint=panel.getConstraint();
					constraint.setGrid(x, -y);
					constraint.setFill(true, true);
					constraint.setWeight(1, 1);
					this.galleryPanel.add(panel);
					
					this.gridPanels[x][y]	=panel;
					// With fromScratch false, the cell keeps its slot's widget or takes a matching
					// spare before creating one.
					this.updateCell(x, y, false);
				}
			}
		}
		// Runs after the page is built so widgets for off-page items are destroyed.
		this.clearOutsidePage();
	}
	
	/**
	 * Picks a widget for the cell in this order: the slot's current widget, then a spare whose
	 * adapter item is the same reference, then a new one from the adapter. fromScratch skips both
	 * reuse steps, and setWidgetAt then destroys the replaced widget.
	 */
	private void updateCell(int x, int y, boolean fromScratch){
		Panel panel					=this.gridPanels[x][y];
		panel.removeAll();
		int index				=this.itemIndexAt(x, y);
		Item item				=this.getItem(index);
		GalleryItemAdapter<ItemWidget, Item> adapter	=this.adapter;
		ItemWidget widget		=null;
		if(!fromScratch){
			widget				=this.getWidgetAt(index);
		}
		if(!fromScratch && widget == null && item!=null){
			for(int i=0;i<this.spareWidgets.length;i++){
				@SuppressWarnings("unchecked")
				ItemWidget entryWidget		=(ItemWidget) this.spareWidgets[i];
				// Matches by reference, so an equal but distinct item object does not reuse the
				// widget.
				if(entryWidget != null && adapter.getItemOf(entryWidget) == item){
					widget				=entryWidget;
					this.spareWidgets[i]	=null;
					break;
				}
			}
		}
		if(widget == null && item!=null){
			try{
				widget	=adapter.createWidget(item);
			}catch(Exception e){
				Log.printStack(e);
			}
		}
		if(widget != null){
			widget.getConstraint().setFill(true, true).setWeight(1, 1);
			panel.add(widget);
			
			{
				// The glass panel is added after the widget, over the same cell, and takes presses
				// for selection and double clicks for activation.
				Panel glass=new Panel();
				glass.setAccurateMouseOver(false);
				glass.getConstraint().setFill(true, true).setWeight(1, 1);
				final ItemWidget clicked=widget;
				glass.addMouseListener(new MouseListener(){
					@Override
					public final boolean mousePressed(MouseEvent event){
						BrowserItemPreview.this.selectItem(BrowserItemPreview.this.adapter.getItemOf(clicked));
						if(clicked.isFocusable()){
							BrowserItemPreview.this.adapter.getUi().setFocus(clicked);
						}
						return false;
					}
					@Override
					public final boolean mouseClicked(MouseEvent event){
						// A double click with button 1 switches between views, or in select mode
						// picks the item.
						if(event.getButton()==1 && event.getClickCount() >= 2){
							BrowserItemPreview.this.onWidgetActivated(clicked);
							return true;
						}
						return false;
					}
				});
				panel.add(glass);
			}
			
			try {
				adapter.setWidgetSelected(widget, this.selectedIndex==index);
			}catch(Exception e){
				Log.printStack(e);
			}
		}
		// Cells past the end of the filtered list give an index that setWidgetAt ignores.
		this.setWidgetAt(index, widget);
	}
	
	private void attachClickHandler(Panel glass, ItemWidget clicked){
		glass.addMouseListener(new MouseListener(){
			@Override
			public final boolean mousePressed(MouseEvent event){
				BrowserItemPreview.this.selectItem(adapter.getItemOf(clicked));
				if(clicked.isFocusable()){
					adapter.getUi().setFocus(clicked);
				}
				return false;
			}
			@Override
			public final boolean mouseClicked(MouseEvent event){
				if(event.getButton()==1 && event.getClickCount() >= 2){
					BrowserItemPreview.this.onWidgetActivated(clicked);
					return true;
				}
				return false;
			}
		});
	}
	
	public final int getGridWidth(){
		return this.gridPanels.length;
	}
	
	public final int getGridHeight(){
		// The height is read from the first column; an empty grid reports 0.
		return this.gridPanels.length>0 ? this.gridPanels[0].length : 0;
	}
	
	public final int getGridNumElements(){
		return this.getGridWidth()*this.getGridHeight();
	}
	
	private void setNextEnabled(boolean enabled){
		this.nextLabel.setEnabled(enabled);
	}
	
	private void setPrevEnabled(boolean enabled){
		this.prevLabel.setEnabled(enabled);
	}
	
	/**
	 * The last page is (numItems - 1) / gridNumItems, so with 9 items on a 3x3 grid it stops at
	 * page 0.
	 */
	private synchronized void setPage(int index){
		final int numItems		=this.filteredItems.size();
		final int gridNumItems	=this.getGridNumElements();
		// With 20 items on a 3x3 grid the last page is 19 / 9 = 2. With no items or no grid it is
		// 0.
		int page				=MathFunc.clamp(index, 0, MathFunc.max(0, numItems - 1) / MathFunc.max(1, gridNumItems));
		// An unchanged page returns without rebuilding, which is why resetPage sets page to -1.
		if(this.page == page){
			return;
		}
		this.page=page;
		
		int topPaging			=this.page * this.getGridNumElements();
		
		final int previousIndex	=this.selectedIndex;
		// The upper bound topPaging + gridNumItems - 1 is the last cell of the page. With 20 items
		// on a 3x3 grid, page 1 gives the range 9..17.
		this.selectedIndex=MathFunc.clamp(this.selectedIndex, topPaging, MathFunc.min(topPaging + gridNumItems - 1, numItems - 1));
		// Runs after selectedIndex is clamped, so updateCell highlights the right cell.
		this.rebuildGrid();
		this.updateNavigation(numItems, gridNumItems, topPaging);
		if(previousIndex != this.selectedIndex){
			this.notifySelectionChanged();
		}
	}
	
	/**
	 * Matches items by reference and rebuilds matching cells from scratch, so their widgets are
	 * recreated.
	 */
	public final synchronized void refreshItem(Item item){
		final int gridWidth	=this.getGridWidth();
		final int gridHeight	=this.getGridHeight();
		for(int y=0;y<gridHeight;y++){
			for(int x=0;x<gridWidth;x++){
				if(this.getItem(this.itemIndexAt(x, y))==item){
					this.updateCell(x, y, true);
				}
			}
		}
	}
	
	private void updateNavigation(int numItems, int gridNumElements, int topPaging){
		boolean prevVisible		=this.page != 0;
		// Page 1 of a 3x3 grid with 20 items: 18 < 20, so next is shown.
		boolean nextVisible		=(this.page + 1) * gridNumElements < numItems;
		boolean enable			=this.page != 0;
		
		this.setPrevEnabled(enable);
		this.setNextEnabled(nextVisible);
		
		// The prev tip names the last item of the previous page; the next tip names the first item
		// of the next page.
		Object prev				=prevVisible ? this.adapter.getLabelText(this.filteredItems.get(topPaging - 1)) : null;
		this.prevLabelTip.setTextObject(prev);
		this.prevLabelTip.setVisible(prev!=null);
		Object next				=nextVisible ? this.adapter.getLabelText(this.filteredItems.get(topPaging + gridNumElements)) : null;
		this.nextLabelTip.setTextObject(next);
		this.nextLabelTip.setVisible(next!=null);
	}
	
	private void refreshSelectionStates(){
		final int gridWidth	=this.getGridWidth();
		final int gridHeight	=this.getGridHeight();
		for(int y=0;y<gridHeight;y++){
			for(int x=0;x<gridWidth;x++){
				ItemWidget widget=this.getWidgetAt(x, y);
				if(widget != null){
					// Only on-page cells hold widgets, so only they are updated.
					this.adapter.setWidgetSelected(widget, this.selectedIndex == this.itemIndexAt(x, y));
				}
			}
		}
	}
	
	public final List<ItemWidget> getGridWidgets(){
		List<ItemWidget> list=new Array();
		for(Object widget:this.gridWidgets){
			if(widget!=null){
				list.add((ItemWidget)widget);
			}
		}
		return list;
	}
	
	public final ItemWidget getSelectedGridWidget(){
		final int i=this.selectedIndex;
		// selectedIndex is an item index, which is also how gridWidgets is indexed.
		if(i<0 || i>=this.gridWidgets.length){
			return null;
		}
		return (ItemWidget) this.gridWidgets[i];
	}
	
	private ItemWidget getWidgetAt(int x, int y){
		return this.getWidgetAt(this.itemIndexAt(x, y));
	}
	
	private ItemWidget getWidgetAt(int i){
		if(i<0 || i>=this.gridWidgets.length){
			return null;
		}
		return (ItemWidget) this.gridWidgets[i];
	}
	
	/**
	 * A slot owns its widget: replacing it with a different one destroys the old widget with a
	 * null gl.
	 */
	private void setWidgetAt(int i, ItemWidget widget){
		if(i<0 || i>=this.gridWidgets.length){
			return;
		}
		final ItemWidget previous	=(ItemWidget) this.gridWidgets[i];
		this.gridWidgets[i]		=widget;
		if(previous != widget && previous != null){
			this.adapter.destroyWidget(previous, null);
		}
	}
	
	private void selectItem(Item item){
		// indexOf compares with equals; an item not in the list gives -1, which selectIndex clamps
		// to 0.
		this.selectIndex(this.filteredItems.indexOf(item));
	}
	
	private void selectIndex(int i){
		int lastSelected	=this.selectedIndex;
		// Index 13 on a 3x3 grid lands on page 13 / 9 = 1.
		this.selectedIndex	=MathFunc.clamp(i, 0, this.filteredItems.size()-1);
		this.setPage(this.selectedIndex / MathFunc.max(1, this.getGridNumElements()));
		if(lastSelected != this.selectedIndex){
			this.notifySelectionChanged();
		}
	}
	
	public final Item getSelectedItem(){
		return this.getItem(this.selectedIndex);
	}
	
	public final Item getItem(int i){
		// Any out-of-range index, including -1, yields null instead of throwing.
		try{
			return this.filteredItems.get(i);
		}catch(IndexOutOfBoundsException e){
			return null;
		}
	}
	
	private int itemIndexAt(int x, int y){
		// On page 1 of a 3x3 grid, cell (2,1) maps to 9 + 2 + 1*3 = 14.
		return this.page * this.getGridNumElements() + this.cellIndex(x, y);
	}
	
	private int cellIndex(int x, int y){
		return x + y * this.getGridWidth();
	}
	
	public final boolean isStandardView(){
		return this.viewMode==ViewMode.SINGLE;
	}
	
	public final boolean isGalleryView(){
		return this.viewMode==ViewMode.GALLERY;
	}
	
	private boolean isStandardViewHidden(){
		return !this.standardViewButton.isVisible();
	}
	
	/**
	 * Hiding the standard view button is what isStandardViewHidden and onWidgetActivated use to
	 * detect select mode.
	 */
	public final void setSelectMode(boolean enable){
		if(enable){
			this.setViewMode(ViewMode.GALLERY);
		}
		this.standardViewButton.setVisible(!enable);
	}
	
	public final void setViewMode(ViewMode viewMode){
		if(this.viewMode!=viewMode){
			this.setViewMode_(viewMode);
		}
	}
	
	/**
	 * Returns whether the grid dimensions changed, which applyItems relies on to avoid a second
	 * page reset.
	 */
	public final boolean setViewMode_(ViewMode viewMode){
		if(this.viewMode==viewMode){
			return false;
		}
		this.viewMode=viewMode;
		return this.updateGridLayout();
	}
	
	private void onWidgetActivated(ItemWidget widget){
		// In select mode the standard view button is hidden, so activation selects the item, tells
		// the listener the pick is made, and never switches to SINGLE.
		if(this.isStandardViewHidden()){
			this.selectItem(this.adapter.getItemOf(widget));
			if(this.listener!=null){
				this.listener.onSelectionChanged();
			}
		}else if(this.isGalleryView()){
			this.setViewMode(ViewMode.SINGLE);
		}else{
			this.setViewMode(ViewMode.GALLERY);
		}
	}
	
	private void checkListener(){
		if(this.listener != null){
			return;
		}
	}

	/**
	 * Refreshes the selection highlight on every cell currently shown.
	 */
	private void notifySelectionChanged(){
		this.refreshSelectionStates();
		final BrowserListener<Item> listener	=this.getListener();
		if(listener!=null){
			try{
				this.getSelectedItem();
			}catch(Exception e){
				Log.printStack(e);
			}
		}
	}
	
	@Override
	protected final void notifyEvent(UI ui, NotifyEvent event){
		super.notifyEvent(ui, event);
		// Only the gallery grid depends on the aspect ratio; SINGLE stays 1x1.
		if(this.isGalleryView()){
			switch(event){
			case resized:
				this.updateGridLayout();
				break;
			default:
				break;
			}
			
		}
	}
	
	@Override
	public final boolean keyPressed(KeyEvent event){
		boolean handled=false;
		switch(event.getKeyCode()){
		case 38: //up
			// Up and down move by one row. selectIndex clamps at the list ends and switches page
			// when the new index leaves the current one.
			this.selectIndex(this.selectedIndex-this.getGridWidth());
			handled=true;
			break;
		case 40: //down
			this.selectIndex(this.selectedIndex+this.getGridWidth());
			handled=true;
			break;
		case 37: //left
			this.selectIndex(this.selectedIndex-1);
			handled=true;
			break;
		case 39: //right
			this.selectIndex(this.selectedIndex+1);
			handled=true;
			break;
		case 10: //enter
			this.onWidgetActivated(this.getSelectedGridWidget());
			handled=true;
			break;
		case 33: //page up
			this.setPage(this.page-1);
			handled=true;
			break;
		case 34: //page down
			this.setPage(this.page+1);
			handled=true;
			break;
		default:
			break;
		}
		return handled;
	}
	
	/*########################################################
	##
	##    .......... Dispose ....................
	##
	########################################################*/
	
	@Override
	public final void destroy(IGLApi gl){
		// Recycling first moves the live widgets into the spare pool, so the next call destroys
		// all of them with the given gl.
		this.recycleWidgets(gl);
		this.destroySpareWidgets(gl);
	}
	
	private void recycleWidgets(IGLApi gl){
		// The old pool is destroyed first, since it is about to be replaced.
		this.destroySpareWidgets(gl);
		this.spareWidgets=this.gridWidgets;
		this.galleryPanel.removeAll();
		this.gridWidgets=new Object[this.filteredItems.size()];
	}
	
	private void destroySpareWidgets(IGLApi gl){
		for(int i=0;i<this.spareWidgets.length;i++)if(this.spareWidgets[i]!=null){
			@SuppressWarnings("unchecked")
			ItemWidget widget=(ItemWidget) this.spareWidgets[i];
			this.adapter.destroyWidget(widget, gl);
			this.spareWidgets[i]=null;
		}
		this.spareWidgets=new Object[0];
	}
	
	/*########################################################
	##
	##    .......... Getters&&Setters ....................
	##
	########################################################*/
	
	public final BrowserListener<Item> getListener(){
		return this.listener;
	}
	
	public final void setListener(BrowserListener<Item> listener){
		this.listener=listener;
	}
	
	public final List<Item> getAllItems(){
		return this.allItems;
	}
	
	public final List<Item> getItems(){
		return this.filteredItems;
	}
	
	public final Predicate<Item> getItemFilter(){
		return this.itemFilter;
	}
	
	public final int getPage(){
		return this.page;
	}
	
}
