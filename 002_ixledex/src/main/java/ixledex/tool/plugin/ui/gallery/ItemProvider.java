package ixledex.tool.plugin.ui.gallery;

import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Widget;

/**
 * Supplies the widgets, labels and UI for a BrowserItemPreview; it is set through init.
 */
public interface ItemProvider<ItemWidget extends Widget, Item> {
	
	/** Returns the column size of the gallery view. */
	int getColumnCount();
	
	ItemWidget createItemWidget();
	
	void invalidate();
	
	/** Returns the current item. */
	Item getCurrentItem();
	
	void release();
	
	default boolean isLoading() {return false;}
	
	/** Returns the text object shown as a page tip for the item. Null hides the tip. */
	Object getItemLabel(Item item);
	
	/** Returns the UI instance used by this browser. */
	UI getUI();
}
